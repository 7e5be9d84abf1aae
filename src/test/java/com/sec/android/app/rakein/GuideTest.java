/*
 * Checks the two first-run guides the service shows over its drawing layout: the pin-mode guide
 * for a start without multiwindow and the pen-window guide for a start with it. When a guide
 * button is pressed, the state of the guide's do-not-show checkbox is written to a system setting.
 * OK then swaps the guide for main_layout, and a later start reads the setting to skip the guide.
 * Settings keep their values across Rig.start calls within one test, so each step depends on the
 * ones before it.
 */
package com.sec.android.app.rakein;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The pin-mode guide and the pen-window guide. */
@RunWith(RobolectricTestRunner.class)
public class GuideTest {
    /**
     * Searches only inside the given guide, because both guides hold views with the same ids: the
     * OK button, the checkbox and its label.
     */
    private static View in(RakeInService service, int guide, int id) {
        return service.findViewById(guide).findViewById(id);
    }

    @Test
    public void pinGuideOkStoresChoiceAndShowsDrawingLayout() throws Exception {
        RakeInService service = Rig.start(false).get();
        // The setting is preset to 1 after the guide is already up, so the assertion shows that OK
        // writes the unchecked box as 0 rather than keeping the stored value.
        Settings.System.putInt(Rig.resolver(), "do_not_show_guidepopup", 1);
        in(service, R.id.help_pinmode_view, R.id.help_popup_ok_btn).performClick();
        assertEquals(0, Settings.System.getInt(Rig.resolver(), "do_not_show_guidepopup"));
        assertTrue(Rig.shown(service, R.id.main_layout));
        assertFalse(Rig.shown(service, R.id.help_pinmode_view));
        assertFalse(Rig.shown(service, R.id.help_pen_window_view));

        // The setting is 0 again, so this start shows the pin guide; checking the box before OK
        // must store 1.
        RakeInService next = Rig.start(false).get();
        ((CheckBox) in(next, R.id.help_pinmode_view, R.id.scrapbook_guide_do_not_show_again)).setChecked(true);
        in(next, R.id.help_pinmode_view, R.id.help_popup_ok_btn).performClick();
        assertEquals(1, Settings.System.getInt(Rig.resolver(), "do_not_show_guidepopup"));
        // A third start, now with the setting at 1, goes straight past the pin guide.
        assertFalse(Rig.shown(Rig.start(false).get(), R.id.help_pinmode_view));
    }

    @Test
    public void pinGuideHelpStoresChoiceStartsHelpAndStops() throws Exception {
        RakeInService service = Rig.start(false).get();
        ((CheckBox) in(service, R.id.help_pinmode_view, R.id.scrapbook_guide_do_not_show_again)).setChecked(true);
        // The help button stores the checkbox state just as OK does, before it leaves.
        in(service, R.id.help_pinmode_view, R.id.help_popup_help_btn).performClick();

        assertEquals(1, Settings.System.getInt(Rig.resolver(), "do_not_show_guidepopup"));
        // Robolectric records started activities. FLAG_ACTIVITY_NEW_TASK is required when a
        // service rather than an activity starts one.
        Intent help = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.samsung.android.app.Pinboard.Help.PinMode", help.getAction());
        assertTrue((help.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // After starting help, the service stops itself instead of going on to the drawing layout.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void penWindowGuideLabelTogglesBoxAndOkStoresChoice() throws Exception {
        RakeInService service = Rig.start(true).get();
        CheckBox box = (CheckBox) in(service, R.id.help_pen_window_view, R.id.scrapbook_guide_do_not_show_again);
        View label = in(service, R.id.help_pen_window_view, R.id.scrapbook_checkbox_text);
        // A click on the label toggles the checkbox, as a tap on the box itself would.
        label.performClick();
        assertTrue(box.isChecked());
        in(service, R.id.help_pen_window_view, R.id.help_popup_ok_btn).performClick();
        assertEquals(1, Settings.System.getInt(Rig.resolver(), "do_not_show_guidepopup_pen"));
        assertTrue(Rig.shown(service, R.id.main_layout));
        assertFalse(Rig.shown(service, R.id.help_pen_window_view));
        // Once 1 is stored, a new pen-window start no longer shows this guide.
        assertFalse(Rig.shown(Rig.start(true).get(), R.id.help_pen_window_view));

        // Reset to 0 so that the next start shows the pen-window guide again.
        Settings.System.putInt(Rig.resolver(), "do_not_show_guidepopup_pen", 0);
        RakeInService next = Rig.start(true).get();
        in(next, R.id.help_pen_window_view, R.id.scrapbook_checkbox_text).performClick();
        // Two label clicks leave the box unchecked.
        in(next, R.id.help_pen_window_view, R.id.scrapbook_checkbox_text).performClick();
        // Setting 1 behind the guide shows that OK writes the box's current state, which is 0,
        // over whatever is stored.
        Settings.System.putInt(Rig.resolver(), "do_not_show_guidepopup_pen", 1);
        in(next, R.id.help_pen_window_view, R.id.help_popup_ok_btn).performClick();
        assertEquals(0, Settings.System.getInt(Rig.resolver(), "do_not_show_guidepopup_pen"));
    }
}
