/*
 * Drives strokes across the drawing surface and checks what the service does with them. An
 * activity under the overlay provides real views at known screen places, so the highlight and the
 * saved area can be compared with the views' rectangles. A lift either rejects a small box and
 * resets, saves the area and ends in scrapbook mode, or hands the box to the multiwindow tray in
 * pen-window mode. A last case runs the closing animation on a crop that is set by hand.
 */
package com.sec.android.app.rakein;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Stroke tracking and highlight, lift in each mode, finish animation. */
@RunWith(RobolectricTestRunner.class)
public class StrokeTest {
    /** An activity beneath the overlay showing one 100x100 view at (left, top) of its content. */
    private static View showContent(int left, int top) {
        // setup() takes the activity through create, start and resume, so its views get laid out
        // and have screen positions.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        View content = new View(activity);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(100, 100);
        params.leftMargin = left;
        params.topMargin = top;
        root.addView(content, params);
        activity.setContentView(root);
        Rig.idle(0);
        return content;
    }

    /**
     * Gives screen coordinates, the same space in which the test gives stroke points.
     */
    private static Rect screenRect(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
    }

    /**
     * Reads the highlight's place from its layout parameters, which the service sets, rather than
     * from a drawn position.
     */
    private static Rect placed(ImageView highlight) {
        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) highlight.getLayoutParams();
        return new Rect(p.leftMargin, p.topMargin, p.leftMargin + p.width, p.topMargin + p.height);
    }

    @Test
    public void stylusMovesGrowBoxAndHighlightFollowsContent() {
        View content = showContent(40, 100);
        Rect contentRect = screenRect(content);
        RakeInService service = drawingService(false);
        ImageView highlight = (ImageView) Rig.field(service, "mSelectRectView");

        // Finger touches are not tracked: the box stays at its reset value (320, 470, 0, 0), an
        // inverted rectangle whose right and bottom lie below its left and top.
        Rig.touch(service, MotionEvent.TOOL_TYPE_FINGER, MotionEvent.ACTION_DOWN, 10, 10);
        Rig.touch(service, MotionEvent.TOOL_TYPE_FINGER, MotionEvent.ACTION_MOVE, 300, 400);
        assertEquals(new Rect(320, 470, 0, 0), Rig.field(service, "mDrawRect"));

        // The stylus stroke runs from 10 px inside the view's top-left corner to 170 px right and
        // 50 px down. The box becomes exactly those two points, and the highlight takes the
        // rectangle of the view under it, not the box.
        Rig.stroke(service, contentRect.left + 10, contentRect.top + 10, contentRect.left + 170, contentRect.top + 50);
        assertEquals(new Rect(contentRect.left + 10, contentRect.top + 10, contentRect.left + 170, contentRect.top + 50),
                Rig.field(service, "mDrawRect"));
        assertEquals(View.VISIBLE, highlight.getVisibility());
        assertEquals(contentRect, placed(highlight));

        // A second view under the box: within 100 ms nothing is asked, after it the highlight moves in five frames.
        View more = new View(content.getContext());
        ((FrameLayout) content.getParent()).addView(more, new FrameLayout.LayoutParams(20, 20));
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) more.getLayoutParams();
        params.leftMargin = 150;
        params.topMargin = 120;
        // Idling lays out the new 20x20 view at (150, 120) in the content frame before any lookup
        // can find it.
        Rig.idle(0);
        Rect union = new Rect(contentRect);
        union.union(screenRect(more));
        Rig.touch(service, MotionEvent.TOOL_TYPE_STYLUS, MotionEvent.ACTION_MOVE, contentRect.left + 180, contentRect.top + 60);
        Rig.idle(60);
        assertEquals(contentRect, placed(highlight));
        // With 110 ms gone, the next move does a lookup that finds both views. Right after the
        // move the highlight is unchanged, and one looper task later its right edge lies between
        // the old rectangle and the union.
        Rig.idle(50);
        Rig.touch(service, MotionEvent.TOOL_TYPE_STYLUS, MotionEvent.ACTION_MOVE, contentRect.left + 180, contentRect.top + 60);
        assertEquals(contentRect, placed(highlight));
        shadowOf(Looper.getMainLooper()).runOneTask();
        Rect step = placed(highlight);
        assertTrue(step.right > contentRect.right && step.right < union.right);
        // 100 ms more lets every frame run, ending exactly on the union of the two views.
        Rig.idle(100);
        assertEquals(union, placed(highlight));

        // Nothing under the box any more: the highlight fades 500 ms after the lookup.
        content.setVisibility(View.GONE);
        more.setVisibility(View.GONE);
        // 110 ms passes the lookup gap, so the next move looks up and finds nothing. The highlight
        // is still visible 400 ms later and hidden by 800 ms.
        Rig.idle(110);
        Rig.touch(service, MotionEvent.TOOL_TYPE_STYLUS, MotionEvent.ACTION_MOVE, contentRect.left + 180, contentRect.top + 60);
        Rig.idle(400);
        assertEquals(View.VISIBLE, highlight.getVisibility());
        Rig.idle(400);
        assertEquals(View.INVISIBLE, highlight.getVisibility());
    }

    /**
     * Starts a service and leaves the guide for the drawing layout, so that strokes draw on the
     * pen view.
     */
    private static RakeInService drawingService(boolean multiwindow) {
        RakeInService service = Rig.start(multiwindow).get();
        service.showSpenView();
        Rig.idle(0);
        return service;
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Draws the view into a transparent bitmap and samples every fourth pixel in both directions;
     * any nonzero alpha counts as ink.
     */
    private static boolean blank(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        for (int y = 0; y < bitmap.getHeight(); y += 4) {
            for (int x = 0; x < bitmap.getWidth(); x += 4) {
                if (Color.alpha(bitmap.getPixel(x, y)) != 0) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The save runs on a background thread. The helper idles 100 ms, then polls up to 200 times at
     * 10 ms apart, about 2 s, idling the looper each time so the task's main-thread step can run,
     * until the task reports FINISHED.
     */
    private static void finishSaveTask(RakeInService service) throws InterruptedException {
        Rig.idle(100);
        AsyncTask<?, ?, ?> task = (AsyncTask<?, ?, ?>) Rig.field(service, "mSaveAsyncTask");
        for (int i = 0; i < 200 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
            Thread.sleep(10);
            Rig.idle(0);
        }
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
    }

    @Test
    public void scrapbookLiftTooSmallResetsElseSavesContentRectAndEndsWithoutCapture() throws Exception {
        View content = showContent(250, 100);
        Rect contentRect = screenRect(content);
        RakeInService service = drawingService(false);
        View pen = ((ViewGroup) service.findViewById(R.id.main_layout)).getChildAt(0);

        // The 140x140 px box from 20,300 to 160,440 is refused with the minimum-area toast. The
        // ink is cleared, the box resets and the service keeps running.
        Rig.stroke(service, 20, 300, 160, 440);
        assertFalse(blank(pen));
        Rig.lift(service, 160, 440);
        assertEquals(text(R.string.toast_min_area), ShadowToast.getTextOfLatestToast());
        assertEquals(new Rect(320, 470, 0, 0), Rig.field(service, "mDrawRect"));
        assertTrue(blank(pen));
        assertFalse(shadowOf(service).isStoppedBySelf());

        // The content view spans x 250 to 350 in its frame, which runs past the right edge of
        // Robolectric's default 320 px wide display. The stroke covers part of it, and the saved
        // area is the view's rectangle cut at 320.
        Rig.stroke(service, 140, contentRect.top + 10, 300, contentRect.top + 50);
        Rig.lift(service, 300, contentRect.top + 50);
        // On lift the pen view is hidden at once, but the service ends only after the background
        // save finishes.
        assertEquals(View.INVISIBLE, pen.getVisibility());
        assertFalse(shadowOf(service).isStoppedBySelf());
        finishSaveTask(service);
        Object task = Rig.field(service, "mSaveAsyncTask");
        assertEquals(new Rect(contentRect.left, contentRect.top, 320, contentRect.bottom), Rig.field(task, "mFinalAreaRect"));
        // The capture fails here with the DRM-protected toast, yet the service still ends and its
        // window is removed.
        assertEquals(text(R.string.unable_to_capture_screen_drm_proteced_image), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(WindowManagerGlobal.getInstance().getWindowViews().contains(service.getWindow().getDecorView()));

        RakeInService other = drawingService(false);
        // No view lies under this 180x100 box, so the saved area is the drawn box itself.
        Rig.stroke(other, 20, 300, 200, 400);
        Rig.lift(other, 200, 400);
        finishSaveTask(other);
        assertEquals(new Rect(20, 300, 200, 400), Rig.field(Rig.field(other, "mSaveAsyncTask"), "mFinalAreaRect"));

        // A straight stroke over nothing leaves no area to crop: nothing is captured and the service still ends.
        RakeInService flat = drawingService(false);
        Rig.stroke(flat, 20, 300, 220, 300);
        Rig.lift(flat, 220, 300);
        finishSaveTask(flat);
        assertNull(Rig.field(flat, "mCroppedImage"));
        assertTrue(shadowOf(flat).isStoppedBySelf());
    }

    @Test
    public void penWindowLiftTooSmallResetsElseHandsBoxToMultiWindowTray() {
        // In pen-window mode a 100x100 px box is refused in the same way, and no service is
        // started.
        RakeInService service = drawingService(true);
        Rig.stroke(service, 20, 20, 120, 120);
        Rig.lift(service, 120, 120);
        assertEquals(text(R.string.toast_min_area), ShadowToast.getTextOfLatestToast());
        assertEquals(new Rect(320, 470, 0, 0), Rig.field(service, "mDrawRect"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        // A 180x40 box is accepted: the tray service gets a launch intent with the box as its
        // cropRect extra, and this service ends.
        Rig.stroke(service, 20, 20, 200, 60);
        Rig.lift(service, 200, 60);
        Intent tray = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.sec.android.action.MULTIWINDOW_SMART_WINDOW_LAUNCH", tray.getAction());
        assertEquals("com.sec.android.app.FlashBarService.MultiWindowTrayService", tray.getComponent().getClassName());
        assertEquals(new Rect(20, 20, 200, 60), tray.getParcelableExtra("cropRect"));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void finishAnimationShowsLastCropAtItsAreaThenEndsService() {
        RakeInService service = drawingService(false);
        // The task and the crop are set by hand, so the animation runs without a real save;
        // mFinalAreaRect gives the place where the crop is shown.
        Object task = Rig.saveTask(service);
        Rig.setField(task, "mFinalAreaRect", new Rect(40, 60, 140, 160));
        Rig.setField(service, "mSaveAsyncTask", task);
        Bitmap crop = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        crop.eraseColor(Color.RED);
        Rig.setField(service, "mCroppedImage", crop);

        service.finishAnimationAndRakeInService();
        ImageView view = (ImageView) service.findViewById(R.id.animation_view);
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(40f, view.getX(), 0f);
        assertEquals(60f, view.getY(), 0f);
        assertEquals(Color.RED, ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(50, 50));
        assertFalse(shadowOf(service).isStoppedBySelf());
        // After 1000 ms the animation has ended: the view is hidden, its drawable no longer holds
        // a bitmap and the service has stopped.
        Rig.idle(1000);
        assertEquals(View.INVISIBLE, view.getVisibility());
        assertNull(((BitmapDrawable) view.getDrawable()).getBitmap());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
