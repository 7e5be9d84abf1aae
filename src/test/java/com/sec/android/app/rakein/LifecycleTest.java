/*
 * Takes the service through the rest of its life: repeated start commands carrying a selectIndex
 * extra, the broadcasts it listens for, configuration changes, the back key, stopService and
 * destroy. Most cases start a fresh service and read private fields by reflection through Rig, so
 * the field names here must match the service class. Whether the service ended is read from
 * Robolectric's record of stopSelf.
 */
package com.sec.android.app.rakein;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IActivityManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Repeated start, broadcasts, orientation change, back key, stop and destroy. */
@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {
    /**
     * Broadcasts are sent through this context, and its shadow records the services started and
     * the broadcasts sent during a test.
     */
    private static final Application APP = RuntimeEnvironment.getApplication();

    /**
     * The pen view is the first child of main_layout, so comparing the identity of this child
     * shows whether the drawing surface was rebuilt.
     */
    private static View penView(RakeInService service) {
        return ((ViewGroup) service.findViewById(R.id.main_layout)).getChildAt(0);
    }

    private static void restart(ServiceController<RakeInService> controller, int selectIndex) {
        // Start id 2 delivers a further command to the already created service, as a repeated
        // startService would; idling then runs whatever that command posted.
        controller.withIntent(new Intent().putExtra("selectIndex", selectIndex)).startCommand(0, 2);
        Rig.idle(0);
    }

    /**
     * Starts a non-multiwindow service, sends one broadcast and reports whether the service
     * stopped itself. The destroy afterwards removes its receiver, as the last test shows, so it
     * cannot react to the next case's broadcast.
     */
    private static boolean broadcastEnds(String action, Intent extras) {
        ServiceController<RakeInService> controller = Rig.start(false);
        APP.sendBroadcast(new Intent(action).putExtras(extras));
        Rig.idle(0);
        boolean stopped = shadowOf(controller.get()).isStoppedBySelf();
        controller.destroy();
        return stopped;
    }

    @Test
    public void repeatedStartSwitchesModeWithIndexOneOrFourAndRebuildsOtherwise() {
        ServiceController<RakeInService> controller = Rig.start(false);
        RakeInService service = controller.get();
        // showSpenView leaves the guide for the drawing layout so that strokes reach the pen view.
        service.showSpenView();
        View pen = penView(service);

        // Index 4 keeps the same pen view but switches to pen-window handling: the 180x40 stroke
        // that follows launches the multiwindow tray service, as in the pen-window lift case in
        // StrokeTest.
        restart(controller, 4);
        assertSame(pen, penView(service));
        Rig.stroke(service, 20, 20, 200, 60);
        Rig.lift(service, 200, 60);
        assertEquals("com.sec.android.action.MULTIWINDOW_SMART_WINDOW_LAUNCH",
                shadowOf(APP).getNextStartedService().getAction());

        controller = Rig.start(false);
        service = controller.get();
        service.showSpenView();
        restart(controller, 4);
        // Index 4 followed by 1 switches back: the draw-animation flag is on again and pen-window
        // mode is off.
        restart(controller, 1);
        assertEquals(true, Rig.field(service, "USING_DRAW_ANIMATION"));
        assertEquals(false, Rig.field(service, "mPenWindowMode"));

        pen = penView(service);
        // Index 2 rebuilds the pen view. The decor view still appears exactly once among the
        // window manager's views, so the rebuild does not add the window a second time.
        restart(controller, 2);
        assertNotSame(pen, penView(service));
        assertEquals(1, Collections.frequency(WindowManagerGlobal.getInstance().getWindowViews(),
                service.getWindow().getDecorView()));
    }

    @Test
    public void broadcastsEndServiceOrHandOverRotation() {
        // With this broadcast, indexes 0, 2 and 3 end the service, while 1 and 4 leave it running.
        for (int index : new int[] {0, 2, 3}) {
            assertTrue(broadcastEnds("com.android.server.smartclip.GAC_RAKEINSERVICE", new Intent().putExtra("selectIndex", index)));
        }
        for (int index : new int[] {1, 4}) {
            assertFalse(broadcastEnds("com.android.server.smartclip.GAC_RAKEINSERVICE", new Intent().putExtra("selectIndex", index)));
        }
        // A pen-insert broadcast with penInsert true ends the service when isBoot is given as
        // false; with isBoot absent the service keeps running.
        assertTrue(broadcastEnds("com.samsung.pen.INSERT", new Intent().putExtra("penInsert", true).putExtra("isBoot", false)));
        assertFalse(broadcastEnds("com.samsung.pen.INSERT", new Intent().putExtra("penInsert", true)));

        // The sticky pen-insert broadcast exists before the service registers, yet the service
        // does not end. It is removed afterwards so that it cannot reach any later start in this
        // test.
        APP.sendStickyBroadcast(new Intent("com.samsung.pen.INSERT").putExtra("penInsert", true).putExtra("isBoot", false));
        ServiceController<RakeInService> sticky = Rig.start(false);
        assertFalse(shadowOf(sticky.get()).isStoppedBySelf());
        sticky.destroy();
        APP.removeStickyBroadcast(new Intent("com.samsung.pen.INSERT"));

        // With auto-rotation on, the launched broadcast makes the service send its own
        // KEEP_ROTATION broadcast carrying AutoRotation true and then end.
        Settings.System.putInt(Rig.resolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        ServiceController<RakeInService> launched = Rig.start(false);
        APP.sendBroadcast(new Intent("com.sec.android.app.SmartClipService.LAUNCHED"));
        Rig.idle(0);
        Intent keep = null;
        // The loop keeps the last KEEP_ROTATION broadcast among all those sent; if none was sent,
        // keep stays null and the next line throws.
        for (Intent sent : shadowOf(APP).getBroadcastIntents()) {
            if ("com.sec.android.app.rakein.KEEP_ROTATION".equals(sent.getAction())) {
                keep = sent;
            }
        }
        assertTrue(keep.getBooleanExtra("AutoRotation", false));
        assertTrue(shadowOf(launched.get()).isStoppedBySelf());
        // After this way of ending, the flag is still true, whereas stopService sets it to false,
        // as the last step of this test shows.
        assertEquals(true, Rig.field(launched.get(), "mAutoRotation"));
        launched.destroy();

        Settings.System.putInt(Rig.resolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        // Rotation is off at this start, so the service records false. The incoming
        // SmartClipService KEEP_ROTATION broadcast, a different action from the one the service
        // sends, sets the flag true, and stopService clears it.
        ServiceController<RakeInService> adopted = Rig.start(false);
        APP.sendBroadcast(new Intent("com.sec.android.app.SmartClipService.KEEP_ROTATION").putExtra("AutoRotation", true));
        Rig.idle(0);
        assertEquals(true, Rig.field(adopted.get(), "mAutoRotation"));
        adopted.get().stopService();
        assertEquals(false, Rig.field(adopted.get(), "mAutoRotation"));
    }

    @Test
    public void orientationChangeEndsServiceAndSameOrientationDoesNot() {
        ServiceController<RakeInService> controller = Rig.start(false);
        // The configuration is passed once as a copy of the current one, which must not stop the
        // service, and once with only the orientation flipped, which must.
        Configuration config = new Configuration(APP.getResources().getConfiguration());
        controller.get().onConfigurationChanged(config);
        assertFalse(shadowOf(controller.get()).isStoppedBySelf());
        config.orientation = config.orientation == Configuration.ORIENTATION_PORTRAIT
                ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
        controller.get().onConfigurationChanged(config);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void backKeyIsSwallowedWhileSaveTaskRunsAndEndsServiceOtherwise() {
        RakeInService service = Rig.start(false).get();
        // Builds a save task by reflection without executing it, then forces its status to RUNNING
        // through AsyncTask's private mStatus field, so the service sees a save in progress.
        Object task = Rig.saveTask(service);
        Rig.setField(task, "mStatus", AsyncTask.Status.RUNNING);
        Rig.setField(service, "mSaveAsyncTask", task);
        KeyEvent backUp = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);

        // The back release is consumed in both states: while the task runs, the service keeps
        // going; once the task is FINISHED, the same key ends the service.
        assertTrue(service.getWindow().getDecorView().dispatchKeyEvent(backUp));
        assertFalse(shadowOf(service).isStoppedBySelf());

        Rig.setField(task, "mStatus", AsyncTask.Status.FINISHED);
        assertTrue(service.getWindow().getDecorView().dispatchKeyEvent(backUp));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void stopThawsRotationAndClearsImportanceAndDestroyReleasesEverything() {
        Settings.System.putInt(Rig.resolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        List<Object> importance = new ArrayList<>();
        // The service is created first so that mAm can be replaced before startCommand, because
        // start is where the first setProcessImportant call is made.
        ServiceController<RakeInService> controller = Robolectric.buildService(RakeInService.class,
                new Intent().putExtra("multiwindow", false)).create();
        RakeInService service = controller.get();
        service.mAm = (IActivityManager) Proxy.newProxyInstance(IActivityManager.class.getClassLoader(),
                new Class<?>[] {IActivityManager.class}, (proxy, method, args) -> {
                    if (method.getName().equals("setProcessImportant")) {
                        importance.add(args[0]);
                        importance.add(args[2]);
                    }
                    return null;
                });
        controller.startCommand(0, 1);
        Rig.idle(0);
        // Start makes one call, passing the service's foreground token and true.
        assertEquals(List.of(service.mForegroundToken, true), importance);
        assertEquals(true, Rig.field(service, "mAutoRotation"));

        service.stopService();
        // stopService makes a second call with the same token and false, resets mAutoRotation and
        // stops the service.
        assertEquals(List.of(service.mForegroundToken, true, service.mForegroundToken, false), importance);
        assertEquals(false, Rig.field(service, "mAutoRotation"));
        assertTrue(shadowOf(service).isStoppedBySelf());

        // The gesture manager is fetched before destroy. Destroy sets its app index to -1, where
        // start had set it to 1, as StartTest shows.
        Object gestures = service.getSystemService("spengestureservice");
        controller.destroy();
        assertEquals(-1, Rig.field(gestures, "mDisableGlobalAirButtonAppIndex"));
        // After destroy no receiver is left for the pen-insert action, and the pen surface and
        // note document fields are null.
        assertTrue(shadowOf(APP).getReceiversForIntent(new Intent("com.samsung.pen.INSERT")).isEmpty());
        assertNull(Rig.field(service, "mSpenSurfaceView"));
        assertNull(Rig.field(service, "mNoteDoc"));
    }
}
