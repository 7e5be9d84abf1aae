/*
 * Gives the tests one way to start the service, run the main looper, send stylus or finger touches
 * to its window and reach private fields. Each start builds a new service with the multiwindow
 * extra and runs create, then a first start command. Touches go through the window's decor view,
 * so they pass through the same view dispatch as real input.
 */
package com.sec.android.app.rakein;

import android.content.ContentResolver;
import android.content.Intent;
import android.view.InputDevice;
import android.view.MotionEvent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.concurrent.TimeUnit;

/** Starts RakeInService as Android does, and drives its window, for the tests. */
final class Rig {
    private Rig() {
    }

    static ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    static ServiceController<RakeInService> start(boolean multiwindow) {
        ServiceController<RakeInService> controller = Robolectric.buildService(RakeInService.class,
                new Intent().putExtra("multiwindow", multiwindow));
        // create followed by startCommand(0, 1) matches a first startService. Idling afterwards
        // runs what the start posted, so callers find the guide or the layout already in place.
        controller.create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        return controller;
    }

    /**
     * Advances the main looper's clock by millis and runs every task due by then; 0 runs only the
     * tasks that are already due.
     */
    static void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    /** Sends one touch of the given tool type to the service's window. */
    static void touch(RakeInService service, int toolType, int action, float x, float y) {
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        properties.toolType = toolType;
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.x = x;
        coords.y = y;
        coords.pressure = 1;
        // Each event carries a single pointer, down and event times of 0 and a stylus source, so
        // only the tool type tells a finger from a pen.
        MotionEvent event = MotionEvent.obtain(0, 0, action, 1, new MotionEvent.PointerProperties[] {properties},
                new MotionEvent.PointerCoords[] {coords}, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_STYLUS, 0);
        service.getWindow().getDecorView().dispatchTouchEvent(event);
        event.recycle();
    }

    /** A stylus stroke from (x0, y0) to (x1, y1) through one move, not lifted. */
    static void stroke(RakeInService service, float x0, float y0, float x1, float y1) {
        touch(service, MotionEvent.TOOL_TYPE_STYLUS, MotionEvent.ACTION_DOWN, x0, y0);
        // The stroke moves once at its start point and once at its end point, so the service sees
        // both corners of the box before any lift.
        touch(service, MotionEvent.TOOL_TYPE_STYLUS, MotionEvent.ACTION_MOVE, x0, y0);
        touch(service, MotionEvent.TOOL_TYPE_STYLUS, MotionEvent.ACTION_MOVE, x1, y1);
    }

    static void lift(RakeInService service, float x, float y) {
        touch(service, MotionEvent.TOOL_TYPE_STYLUS, MotionEvent.ACTION_UP, x, y);
    }

    static boolean shown(RakeInService service, int id) {
        return service.findViewById(id).isShown();
    }

    /** A save task of the service's own kind, not started. */
    static Object saveTask(RakeInService service) {
        try {
            // Loads the nested SaveAsyncTask class by its binary name and calls its constructor
            // with the service as the only argument. If the class is renamed, the failure shows up
            // here as an AssertionError.
            return ReflectionHelpers.callConstructor(Class.forName(RakeInService.class.getName() + "$SaveAsyncTask"),
                    ClassParameter.from(RakeInService.class, service));
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Reads a declared field by name through Robolectric's reflection helper, whether private or
     * not; a wrong name fails only at run time.
     */
    static Object field(Object owner, String name) {
        return ReflectionHelpers.getField(owner, name);
    }

    static void setField(Object owner, String name, Object value) {
        ReflectionHelpers.setField(owner, name, value);
    }
}
