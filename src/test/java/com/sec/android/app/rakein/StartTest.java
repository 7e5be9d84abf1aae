/*
 * Checks what a first start sets up in each mode: the overlay window, the pen view inside
 * main_layout, which guide shows, and the rotation and gesture state recorded at start. The
 * rotation and do-not-show settings are written before Rig.start, because the service reads them
 * while it starts.
 */
package com.sec.android.app.rakein;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;

import com.samsung.android.sdk.pen.engine.SpenView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starting in scrapbook (pin) mode and in pen-window mode. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void scrapbookStartShowsOverlayWithPinGuideFreezesRotationAndTakesGestureIndex() {
        Settings.System.putInt(Rig.resolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        RakeInService service = Rig.start(false).get();

        assertEquals(2100, service.getAttributes().type);
        // The decor view must be among the window manager's views, which shows that the start
        // added the window.
        assertTrue(WindowManagerGlobal.getInstance().getWindowViews().contains(service.getWindow().getDecorView()));
        assertTrue(((ViewGroup) service.findViewById(R.id.main_layout)).getChildAt(0) instanceof SpenView);
        assertTrue(Rig.shown(service, R.id.help_pinmode_view));
        assertFalse(Rig.shown(service, R.id.help_pen_window_view));
        assertFalse(Rig.shown(service, R.id.main_layout));
        // Auto-rotation is on before start, so the service records true.
        assertEquals(true, Rig.field(service, "mAutoRotation"));
        // Start sets the gesture manager's app index to 1.
        assertEquals(1, Rig.field(service.getSystemService("spengestureservice"), "mDisableGlobalAirButtonAppIndex"));

        // With the pin-guide setting already at 1, a new start goes straight to the drawing
        // layout.
        Settings.System.putInt(Rig.resolver(), "do_not_show_guidepopup", 1);
        RakeInService second = Rig.start(false).get();
        assertTrue(Rig.shown(second, R.id.main_layout));
        assertFalse(Rig.shown(second, R.id.help_pinmode_view));
    }

    @Test
    public void penWindowStartShowsPenWindowGuideWithoutHighlight() {
        RakeInService service = Rig.start(true).get();

        assertTrue(Rig.shown(service, R.id.help_pen_window_view));
        assertFalse(Rig.shown(service, R.id.help_pinmode_view));
        assertFalse(Rig.shown(service, R.id.main_layout));
        // Pen-window mode starts with the draw-animation flag off and records false for
        // auto-rotation; this test sets no rotation value beforehand.
        assertEquals(false, Rig.field(service, "USING_DRAW_ANIMATION"));
        assertEquals(false, Rig.field(service, "mAutoRotation"));
    }
}
