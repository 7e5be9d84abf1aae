/*
 * Stand-in for the vendor framework's SallyService (host framework, not rebuilt here): a Service
 * that owns one window. onCreate makes the window, onStartCommand puts it on screen once and
 * stopService takes it down and stops the service. Key events on the window come back to the
 * service's onKeyDown/onKeyUp; back released ends the service, as closing a window does.
 */
package android.app;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.IBinder;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import com.android.internal.policy.PhoneWindow;
import com.samsung.android.smartclip.SpenGestureManager;

public class SallyService extends Service implements Window.Callback, KeyEvent.Callback {
    /** The process's one gesture manager; on a device the framework registers it. */
    private static SpenGestureManager sSpenGestureManager;

    /** The orientation the window was built in. */
    protected int mCurrentOrientation;

    private Window mWindow;
    private boolean mWindowAdded = false;

    @Override
    public void onCreate() {
        super.onCreate();
        mWindow = new PhoneWindow(this);
        mWindow.requestFeature(Window.FEATURE_NO_TITLE);
        mWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mWindow.setCallback(this);
        mCurrentOrientation = getResources().getConfiguration().orientation;
    }

    public WindowManager.LayoutParams getAttributes() {
        return mWindow.getAttributes();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!mWindowAdded) {
            getSystemService(WindowManager.class).addView(mWindow.getDecorView(), getAttributes());
            mWindowAdded = true;
        }
        return START_NOT_STICKY;
    }

    public void setContentView(int layoutResID) {
        mWindow.setContentView(layoutResID);
    }

    public View findViewById(int id) {
        return mWindow.findViewById(id);
    }

    public Window getWindow() {
        return mWindow;
    }

    public void stopService() {
        if (mWindowAdded) {
            getSystemService(WindowManager.class).removeViewImmediate(mWindow.getDecorView());
            mWindowAdded = false;
        }
        stopSelf();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mCurrentOrientation = newConfig.orientation;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public Object getSystemService(String name) {
        if ("spengestureservice".equals(name)) {
            synchronized (SallyService.class) {
                if (sSpenGestureManager == null) {
                    sSpenGestureManager = new SpenGestureManager();
                }
                return sSpenGestureManager;
            }
        }
        return super.getSystemService(name);
    }

    // KeyEvent.Callback

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        return false;
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            stopService();
            return true;
        }
        return false;
    }

    public boolean onKeyMultiple(int keyCode, int count, KeyEvent event) {
        return false;
    }

    // Window.Callback: input goes to the window's views first, then to this service.

    public boolean dispatchKeyEvent(KeyEvent event) {
        if (mWindow.superDispatchKeyEvent(event)) {
            return true;
        }
        return event.dispatch(this, mWindow.getDecorView().getKeyDispatcherState(), this);
    }

    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        return mWindow.superDispatchKeyShortcutEvent(event);
    }

    public boolean dispatchTouchEvent(MotionEvent event) {
        return mWindow.superDispatchTouchEvent(event);
    }

    public boolean dispatchTrackballEvent(MotionEvent event) {
        return mWindow.superDispatchTrackballEvent(event);
    }

    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        return mWindow.superDispatchGenericMotionEvent(event);
    }

    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        return false;
    }

    public View onCreatePanelView(int featureId) {
        return null;
    }

    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        return false;
    }

    public boolean onPreparePanel(int featureId, View view, Menu menu) {
        return false;
    }

    public boolean onMenuOpened(int featureId, Menu menu) {
        return false;
    }

    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        return false;
    }

    public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
    }

    public void onContentChanged() {
    }

    public void onWindowFocusChanged(boolean hasFocus) {
    }

    public void onAttachedToWindow() {
    }

    public void onDetachedFromWindow() {
    }

    public void onPanelClosed(int featureId, Menu menu) {
    }

    public boolean onSearchRequested() {
        return false;
    }

    public boolean onSearchRequested(SearchEvent searchEvent) {
        return false;
    }

    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
        return null;
    }

    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
        return null;
    }

    public void onActionModeStarted(ActionMode mode) {
    }

    public void onActionModeFinished(ActionMode mode) {
    }
}
