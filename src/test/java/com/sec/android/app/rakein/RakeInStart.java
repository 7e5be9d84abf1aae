/*
 * The start command (README): starts RakeInService in Robolectric as Android does, lets the main
 * looper run, writes a PNG of the service's window to target/ and prints which layout shows.
 * mvn -B test -Dtest=RakeInStart -Dmultiwindow=true|false
 */
package com.sec.android.app.rakein;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class RakeInStart {
    @Test
    public void start() throws Exception {
        // Boolean.getBoolean reads the JVM system property, so -Dmultiwindow=true selects the
        // pen-window start; any other value, or no property at all, selects the scrapbook start.
        boolean multiwindow = Boolean.getBoolean("multiwindow");
        ServiceController<RakeInService> controller = Robolectric.buildService(RakeInService.class,
                new Intent().putExtra("multiwindow", multiwindow));
        // create followed by startCommand(0, 1) is the same order Rig.start uses. Idling the main
        // looper afterwards runs posted work such as layout before the window is drawn.
        RakeInService service = controller.create().get();
        controller.startCommand(0, 1);
        ShadowLooper.idleMainLooper();

        View decor = service.getWindow().getDecorView();
        // The decor's size comes from the layout done while idling; a width or height of 0 would
        // make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new android.graphics.Canvas(bitmap));
        // The file goes under target/, which must already exist, because FileOutputStream does not
        // create directories.
        File png = new File("target", multiwindow ? "rakein-pen-window.png" : "rakein-scrapbook.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The pin-mode guide is checked first, then the pen-window guide. If neither is shown, the
        // drawing layout is reported.
        String shown = service.findViewById(R.id.help_pinmode_view).isShown() ? "help_pinmode_view (pin-mode guide)"
                : service.findViewById(R.id.help_pen_window_view).isShown() ? "help_pen_window_view (pen-window guide)"
                : "main_layout (drawing surface)";
        System.out.println("RakeInService window: " + png.getAbsolutePath() + ", showing " + shown);
    }
}
