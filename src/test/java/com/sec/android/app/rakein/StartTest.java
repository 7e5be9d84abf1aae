package com.sec.android.app.rakein;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;



import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void scrapbookStartShowsPinGuide() {
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), "do_not_show_guidepopup", 0);
        ServiceController<RakeInService> c = Robolectric.buildService(RakeInService.class, new Intent().putExtra("multiwindow", false));
        RakeInService s = c.create().get();
        c.startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        assertEquals(2100, s.getAttributes().type);
        assertEquals(View.VISIBLE, s.findViewById(R.id.help_pinmode_view).getVisibility());
        assertEquals(View.GONE, s.findViewById(R.id.main_layout).getVisibility());
    }
}
