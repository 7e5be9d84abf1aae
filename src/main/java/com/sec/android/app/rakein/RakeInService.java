/*
 * Puts a transparent pen drawing surface over the screen, tracks the bounding box of the stylus
 * stroke, and on lift either hands that box to a multi-window service or captures, crops and saves
 * the matching screen area before launching a scrapbook activity with the smart-clip data for it.
 * onStartCommand builds everything in a fixed order (initValues, initSpenSDK, initLayout), and
 * touchProcess then grows mDrawRect on every move. While the stroke grows, three Handlers animate
 * a highlight rectangle toward the content rect reported by SpenGestureManager. On lift,
 * SaveAsyncTask crops and saves the image. Auto-rotation is frozen while the service runs and
 * restored in stopService, and broadcasts or an orientation change end the service through
 * terminate.
 */
package com.sec.android.app.rakein;

import android.app.ActivityManagerNative;
import android.app.IActivityManager;
import android.app.SallyService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.IWindowManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.samsung.android.sdk.pen.Spen;
import com.samsung.android.sdk.pen.SpenSettingPenInfo;
import com.samsung.android.sdk.pen.SpenSettingRemoverInfo;
import com.samsung.android.sdk.pen.document.SpenNoteDoc;
import com.samsung.android.sdk.pen.document.SpenPageDoc;
import com.samsung.android.sdk.pen.engine.SpenTouchListener;
import com.samsung.android.sdk.pen.engine.SpenView;
import com.samsung.android.smartclip.SmartClipDataRepositoryImpl;
import com.samsung.android.smartclip.SpenGestureManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Relies on SallyService for its window attributes, setContentView, findViewById, getWindow,
 * stopService and mCurrentOrientation, all of which this class calls or overrides.
 */
public class RakeInService extends SallyService {
    private static final String TAG = "RakeInService";

    private static final int HOVER_POINTER_COORDINATE_X = 50;
    private static final int HOVER_POINTER_COORDINATE_Y = 70;
    private static final String IMAGE_STORAGE_PATH_URI = "content://com.samsung.android.SmartClip/providerinfo";
    /**
     * Together these build "<storage dir>/Screenshot_<yyyy-MM-dd-HH-mm-ss>.png" in saveImageFile.
     */
    private static final String SCREENSHOT_FILE_PATH_TEMPLATE = "%s/%s";
    private static final String SCREENSHOT_FILE_NAME_TEMPLATE = "Screenshot_%s.png";
    /**
     * The receiver built in onCreate handles these actions. KEEP_SCREEN_ROTATION is only ever sent
     * from here, never received.
     */
    private static final String GLOBAL_AIR_COMMAND_SELECTED = "com.android.server.smartclip.GAC_RAKEINSERVICE";
    private static final String SMART_CLIP_SERVICE_LAUNCHED = "com.sec.android.app.SmartClipService.LAUNCHED";
    private static final String KEEP_SCREEN_ROTATION = "com.sec.android.app.rakein.KEEP_ROTATION";
    private static final String SPEN_INSERT = "com.samsung.pen.INSERT";
    private static final String KEEP_SMART_CLIP_SERVICE_SCREEN_ROTATION = "com.sec.android.app.SmartClipService.KEEP_ROTATION";
    /**
     * Page size limits for the pen SDK. initValues swaps them in portrait, so the limits are
     * 1920x1080 in landscape and 1080x1920 in portrait.
     */
    private static final int SPEN_SDK_HEIGHT_MAX = 1080;
    private static final int SPEN_SDK_WIDTH_MAX = 1920;

    /**
     * Bounding box of the stroke in raw screen pixels. It starts inverted as (screenWidth,
     * screenHeight, 0, 0), so the first move event sets all four edges.
     */
    private Rect mDrawRect = null;
    /**
     * Static, so every instance shares them. initPage replaces them, and destroySpenSurfaceView
     * closes the note doc and clears it.
     */
    private static SpenNoteDoc mNoteDoc;
    private static SpenPageDoc mPageDoc;

    private final static boolean FEATURE_SCALE = true;

    private SpenView mSpenSurfaceView;
    private Context mContext = null;

    private ImageView mSelectRectView;

    /**
     * Highlight position now and the position it is moving toward. null means no highlight is
     * being tracked, and the next non-empty content rect places the view directly.
     */
    private RectF mNowAreaRect = null;
    private RectF mTargetAreaRect = null;
    /**
     * Animation frames still to run. Zero or less means idle, which the hide handler and its
     * delayed invisibility step both check.
     */
    private int mAnimationFrame = 0;

    /**
     * Per-frame deltas for the highlight's left/top edges and its width/height, computed in
     * drawAnimationSelectRect.
     */
    private float mMoveX = 0;
    private float mMoveY = 0;
    private float mSizeX = 0;
    private float mSizeY = 0;
    /**
     * Compared against the smart-clip content rect to detect that nothing was found under the
     * stroke.
     */
    private RectF mEmptyRect = new RectF(0, 0, 0, 0);

    /**
     * mRunAnimationFlag throttles highlight updates during a move. mRunHideAnimationFlag stops a
     * second fade-out from starting while one is pending.
     */
    private boolean mRunAnimationFlag = false;
    private boolean mRunHideAnimationFlag = false;
    private final int ANIMATION_DELAY = 100;
    private final int ANIMATION_HIDE_DELAY = 500;
    private final int HIDING_ANIMATION_TIME = 200;
    /**
     * Five frames at 10 ms each, so a highlight move takes about 50 ms.
     */
    private final int DEFAULT_FRAME = 5;

    private FrameLayout mLoadingAniLayout = null;
    private ImageView mLoadingAniImgView = null;
    private ImageView mFinishAnimationView = null;

    /**
     * Not final: onStartCommand turns it off in pen window mode and back on for index 1.
     */
    private boolean USING_DRAW_ANIMATION = true;
    private final int HOVER_EXIT_EVENT = 1;
    /**
     * A selection passes when either side reaches 150 px. It is rejected only when both width and
     * height fall below this.
     */
    private final int RECOGNIZE_MIN_AREA_BOOKER = 150;
    private final int RECOGNIZE_MIN_AREA_PEN_WINDOW = 150;

    /**
     * Crop owned by the service. The task constructor and onDestroy recycle it.
     */
    private Bitmap mCroppedImage = null;
    private SaveAsyncTask mSaveAsyncTask = null;

    /**
     * Chooses what happens on pen lift: launch the multi-window service (true) or crop and save
     * (false).
     */
    private boolean mPenWindowMode = false;
    private int mSelectedIndex = -1;

    private SpenGestureManager mSpenGestureManager;

    /**
     * mAutoRotation records that this service froze an auto-rotating screen and must thaw it.
     * mKeepCurrentRotation suppresses that thaw once the rotation state has been handed to another
     * service.
     */
    private boolean mAutoRotation = false;
    private boolean mKeepCurrentRotation = false;
    private Display mDisplay;
    /**
     * View scale factors above 1 are set only when the screen exceeds the SDK limits in both
     * dimensions.
     */
    private float mScaleX = 1.f;
    private float mScaleY = 1.f;
    private int mSpenSDKMaxWidth, mSpenSDKMaxHeight;

    private RelativeLayout mMainLayout = null;

    private RakeInHelpView mRakeInHelpView = null;
    private LinearLayout mRakeInHelpLayout = null;

    private PenWindowHelpView mPenWindowHelpView = null;
    private LinearLayout mPenWindowHelpLayout = null;

    BroadcastReceiver mBroadcastReceiver = null;
    /**
     * The same Binder identity is passed when the process is marked foreground in onStartCommand
     * and when it is cleared in stopService.
     */
    final IBinder mForegroundToken = new Binder();
    IActivityManager mAm = ActivityManagerNative.getDefault();

    public RakeInService() {
        super();
    }

    /**
     * Registers the receiver once per instance. The null check keeps a repeated onCreate from
     * registering a second receiver.
     */
    public void onCreate() {
        super.onCreate();

        getAttributes().type = 2100;

        if (mBroadcastReceiver == null) {
            mBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    Log.i(TAG, "BroadcastReceiver"+ action);

                    if (GLOBAL_AIR_COMMAND_SELECTED.equals(action)) {
                        int gacIndex = intent.getIntExtra("selectIndex", -1);
                        Log.i(TAG, " action is " + GLOBAL_AIR_COMMAND_SELECTED + " gacIndex : " + gacIndex);

                        // mSpenSurfaceView is non-null only after a start has fully initialised
                        // the service, so selections that arrive before that are ignored.
                        if (getApplicationContext() != null && mSpenSurfaceView != null) {
                            mSelectedIndex = intent.getIntExtra("selectIndex", -1);

                            // Indices 0, 2 and 3 close this service. Indices 1 and 4 are left to
                            // onStartCommand, which switches mode instead.
                            if (mSelectedIndex == 0 || mSelectedIndex == 2 || mSelectedIndex == 3) {
                                terminate();
                            }
                        }
                    } else if (SMART_CLIP_SERVICE_LAUNCHED.equals(action)) {
                        Log.i(TAG, " action is " + SMART_CLIP_SERVICE_LAUNCHED);
                        // Set before terminate so stopService skips the thaw. The current
                        // auto-rotation flag goes to the other service through
                        // KEEP_SCREEN_ROTATION instead.
                        mKeepCurrentRotation = true;
                        // Switch screen rotation setting
                        Intent intentForScreenRotation = new Intent(KEEP_SCREEN_ROTATION);
                        intentForScreenRotation.putExtra("AutoRotation", mAutoRotation);
                        mContext.sendBroadcast(intentForScreenRotation);

                        terminate();
                    } else if (SPEN_INSERT.equals(action)) {
                        // Ignores the sticky value replayed when the receiver registers, so only a
                        // real pen-state change after start is acted on.
                        if (isInitialStickyBroadcast()) {
                            return;
                        }

                        // Both extras default to true, so a broadcast without "isBoot" never
                        // terminates the service.
                        boolean penInsert = intent.getBooleanExtra("penInsert", true);
                        boolean isBoot = intent.getBooleanExtra("isBoot", true);
                        Log.i(TAG, " action is " + SPEN_INSERT + " penInsert : " + penInsert + " isBoot : " + isBoot);

                        if (penInsert && !isBoot) {
                            terminate();
                        }
                    } else if (KEEP_SMART_CLIP_SERVICE_SCREEN_ROTATION.equals(action)) {
                        Log.i(TAG, " action is " + KEEP_SMART_CLIP_SERVICE_SCREEN_ROTATION);

                        // Adopts the auto-rotation state handed over by the other service, so this
                        // service's stopService will thaw rotation if the flag is true.
                        mAutoRotation = intent.getBooleanExtra("AutoRotation", false);
                    }
                }
            };

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(GLOBAL_AIR_COMMAND_SELECTED);
            intentFilter.addAction(SMART_CLIP_SERVICE_LAUNCHED);
            intentFilter.addAction(SPEN_INSERT);
            intentFilter.addAction(KEEP_SMART_CLIP_SERVICE_SCREEN_ROTATION);

            // Registered on the application context. onDestroy unregisters through mContext, which
            // initValues sets to that same application context.
            getApplicationContext().registerReceiver(mBroadcastReceiver, intentFilter);
        }
    }

    /**
     * mContext is set only in initValues, so it distinguishes a first start, which builds the
     * window, from a repeated start, which may only switch between the two modes.
     */
    public int onStartCommand(Intent intent, int flags, int startId ) {

        try {
            // Marks the process as foreground under mForegroundToken. A RemoteException is logged
            // and start-up continues.
            mAm.setProcessImportant(mForegroundToken, android.os.Process.myPid(), true, TAG);
        } catch (RemoteException e) {
            Log.d(TAG, "setProcessForeground : " + e);
        }

        if (intent != null) {
            mSelectedIndex = intent.getIntExtra("selectIndex", -1);
        }

        // A repeated start with index 1 or 4 changes only mPenWindowMode and USING_DRAW_ANIMATION
        // and returns without rebuilding. Any other index falls through and rebuilds the window,
        // pen view and layout.
        if (mContext != null) {
            if (mPenWindowMode == false && mSelectedIndex == 1) {  //Booker -> Booker
                mPenWindowMode = false;
                USING_DRAW_ANIMATION = true;
                return START_NOT_STICKY;
            } else if (mPenWindowMode == false && mSelectedIndex == 4) { //Booker -> PW
                mPenWindowMode = true;
                USING_DRAW_ANIMATION = false;
                return START_NOT_STICKY;
            } else if (mPenWindowMode == true && mSelectedIndex == 1) { //PW -> Booker
                mPenWindowMode = false;
                USING_DRAW_ANIMATION = true;
                return START_NOT_STICKY;
            } else if (mPenWindowMode == true && mSelectedIndex == 4) { //PW -> PW
                mPenWindowMode = true;
                USING_DRAW_ANIMATION = false;
                return START_NOT_STICKY;
            }
        }

        super.onStartCommand(intent, flags, startId );

        // On a full start the mode comes from the "multiwindow" extra, not from selectIndex.
        mPenWindowMode = intent.getBooleanExtra("multiwindow", false);

        // The order matters. initValues sets mContext and the SDK limits that initPage reads.
        // initSpenSDK computes mScaleX/mScaleY and creates the surface view that initLayout sizes
        // and adds. Both look up views inflated here.
        setContentView(R.layout.activity_rake_in);

        initValues();
        initSpenSDK();
        initLayout();

        // Shows the help popup for the current mode in place of the drawing layout unless its "do
        // not show" system setting is non-zero. showSpenView later swaps the drawing layout back
        // in.
        if (mPenWindowMode) {
            if (Settings.System.getInt(mContext.getContentResolver(), "do_not_show_guidepopup_pen", 0) == 0) {
                mMainLayout.setVisibility(View.GONE);
                mRakeInHelpLayout.setVisibility(View.GONE);
                mPenWindowHelpLayout.setVisibility(View.VISIBLE);
            }
        } else {
            if (Settings.System.getInt(mContext.getContentResolver(), "do_not_show_guidepopup", 0) == 0) {
                mMainLayout.setVisibility(View.GONE);
                mRakeInHelpLayout.setVisibility(View.VISIBLE);
                mPenWindowHelpLayout.setVisibility(View.GONE);
            }
        }

        // Pen window mode never runs the highlight animation.
        if (mPenWindowMode) {
            USING_DRAW_ANIMATION = false;
        }

        // Sets app index 1 on the gesture manager for the service's lifetime. onDestroy resets it
        // to -1.
        mSpenGestureManager = (SpenGestureManager) getSystemService("spengestureservice");

        if (mSpenGestureManager != null) {
            mSpenGestureManager.setDisableGlobalAirBottonAppindex(1);
        }

        // Remembers that auto-rotation was on and freezes rotation, so an orientation change does
        // not happen while the user draws.
        if (getAutoRotation()) {
            mAutoRotation = true;
            setAutoRotation(false);
        }

        return START_NOT_STICKY;
    }

    /**
     * Hides both help layouts and reveals the drawing layout they replaced.
     */
    public void showSpenView() {

        mMainLayout.setVisibility(View.VISIBLE);
        mRakeInHelpLayout.setVisibility(View.GONE);
        mPenWindowHelpLayout.setVisibility(View.GONE);
    }

    /**
     * Thaws rotation only if this service froze it and has not handed the state to the smart-clip
     * service. Either way it then drops foreground status.
     */
    @Override
    public void stopService() {
        Log.i(TAG, " mAutoRotation " + mAutoRotation + " mKeepCurrentRotation " + mKeepCurrentRotation );
        if (mAutoRotation && !mKeepCurrentRotation) {
            setAutoRotation(true);
            mAutoRotation = false;
        }
        // Reset so that a later stop without a handover thaws rotation again.
        mKeepCurrentRotation = false;

        try {
            mAm.setProcessImportant(mForegroundToken, android.os.Process.myPid(), false, TAG);
        } catch (RemoteException e) {
            Log.d(TAG, "setProcessForeground : " + e);
        }
        super.stopService();
    }

    /**
     * A missing setting reads as 0, meaning auto-rotation is off. Any non-zero value counts as on.
     */
    private boolean getAutoRotation() {
        return !(Settings.System.getInt(mContext.getContentResolver(),
                Settings.System.ACCELEROMETER_ROTATION, 0) == 0);
    }

    /**
     * Runs the window manager call on an AsyncTask background thread. A RemoteException is only
     * logged, so rotation may stay frozen.
     */
    private void setAutoRotation(final boolean autorotate) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    IWindowManager wm = IWindowManager.Stub.asInterface(ServiceManager.getService(Context.WINDOW_SERVICE));
                    if (autorotate) {
                        wm.thawRotation(TAG);
                    } else {
                        wm.freezeRotation(-1, TAG);
                    }
                } catch (RemoteException e) {
                    Log.w(TAG, "Unable to save auto-rotate setting");
                }
            }
        });
    }

    private void initValues() {
        mContext = getApplicationContext();
        Point screenSize = getScreenSize();
        // Inverted on purpose: left/top start at the screen's far edges and right/bottom at 0, so
        // the min/max updates in touchProcess take the first point for all edges.
        mDrawRect = new Rect(screenSize.x, screenSize.y, 0, 0);

        boolean bLandscape = false;
        WindowManager windowManager = (WindowManager) mContext.getSystemService(mContext.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        if (display.getWidth() > display.getHeight()) {
            bLandscape = true;
        }

        // For example, a 1080x1920 portrait display gets limits 1080 wide and 1920 high.
        mSpenSDKMaxWidth = bLandscape ? SPEN_SDK_WIDTH_MAX : SPEN_SDK_HEIGHT_MAX;
        mSpenSDKMaxHeight = bLandscape ? SPEN_SDK_HEIGHT_MAX : SPEN_SDK_WIDTH_MAX;
    }

    /**
     * Size reported by Display.getSize. Touch-rect resets and crop clamping both use it.
     */
    private Point getScreenSize() {
        WindowManager windowManager = (WindowManager) mContext.getSystemService(mContext.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        return size;
    }

    /**
     * Creates the pen view and its page. An SDK initialise failure is only logged, and view
     * creation goes ahead regardless.
     */
    private void initSpenSDK() {
        Spen spenSdk = new Spen();
        try {
            spenSdk.initialize(mContext);
            Log.i(TAG, "spenSdk.initialize(this);");
        } catch ( Exception e1) {
            e1.printStackTrace();
            Log.i(TAG, "Exception;");
        }

        // A repeated full start closes the earlier pen view and note doc before replacing them.
        destroySpenSurfaceView(false);
        mSpenSurfaceView = new SpenView(mContext);

        mSpenSurfaceView.setToolTypeAction(2, 2);
        mSpenSurfaceView.setToolTypeAction(5, 0);

        // Zoom is off so page coordinates stay one to one with the view, apart from the scale set
        // below.
        mSpenSurfaceView.setZoomable(false);
        mSpenSurfaceView.setToolTipEnabled(true);

        initPage();
        initSettingInfo();

        // Stretches the SDK-limited page back up to the full screen. View scaling pivots on the
        // view's centre, which initLayout places at the screen centre.
        if (mScaleX > 1.0f) {
            mSpenSurfaceView.setScaleX(mScaleX);
        }

        if (mScaleY > 1.0f) {
            mSpenSurfaceView.setScaleY(mScaleY);
        }
    }

    /**
     * Builds a transparent, recording-free page sized to the screen, or to the SDK limits when the
     * screen is larger in both dimensions.
     */
    public void initPage() {
        try {
            WindowManager windowManager = (WindowManager) mContext.getSystemService(mContext.WINDOW_SERVICE);
            mDisplay = windowManager.getDefaultDisplay();
            int screenWidth = mDisplay.getWidth();
            int screenHeight = mDisplay.getHeight();
            int width = screenWidth, height = screenHeight;

            if (FEATURE_SCALE) {
                // Both dimensions must exceed the limits. For example, 2560x1440 landscape against
                // 1920x1080 gives mScaleX = mScaleY ≈ 1.333 and a 1920x1080 page. A screen larger
                // in only one dimension keeps its full size and a scale of 1.
                if (width > mSpenSDKMaxWidth && height > mSpenSDKMaxHeight) {
                    mScaleX = (float) width / mSpenSDKMaxWidth;
                    width = mSpenSDKMaxWidth;
                    Log.w(TAG, "initPage: The screen is too big. [scaleX=" + mScaleX + ", width="
                            + width);
                    mScaleY = (float) height / mSpenSDKMaxHeight;
                    height = mSpenSDKMaxHeight;
                    Log.w(TAG, "initPage: The screen is too big. [scaleY=" + mScaleY + ", height="
                            + height);
                }
            }

            mNoteDoc = new SpenNoteDoc(mContext, width, height);
            mPageDoc =  mNoteDoc.appendPage();
            // With recording stopped, a transparent background and cleared history, the page
            // starts empty and shows what lies under the service window.
            mPageDoc.stopRecord();
            mPageDoc.setBackgroundColor(Color.TRANSPARENT);
            mPageDoc.clearHistory();
            mSpenSurfaceView.setPageDoc(mPageDoc, true);

            // Every pen event on the surface goes through touchProcess, which decides whether the
            // SDK still draws it.
            mSpenSurfaceView.setTouchListener(new SpenTouchListener() {
                public boolean onTouch(View view, MotionEvent event) {
                    return touchProcess(view, event);
                }
            });
        } catch( Exception e ) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the eraser (size 20) and a blue pencil of size 30, which draws the lasso stroke.
     */
    public void initSettingInfo() {
        SpenSettingRemoverInfo removerInfo = mSpenSurfaceView.getRemoverSettingInfo();
        removerInfo.size = 20;
        removerInfo.type = 1;
        mSpenSurfaceView.setRemoverSettingInfo(removerInfo);

        SpenSettingPenInfo penInfo = mSpenSurfaceView.getPenSettingInfo();
        penInfo.name="com.samsung.android.sdk.pen.pen.preload.Pencil";
        penInfo.color = Color.rgb(56, 168, 255);
        penInfo.size = 30;
        mSpenSurfaceView.setPenSettingInfo(penInfo);
        Log.d(TAG, "spenSetComplete");
    }

    private void initLayout() {
        mMainLayout = (RelativeLayout)findViewById(R.id.main_layout);

        mSelectRectView = new ImageView(mContext);
        mSelectRectView.setBackgroundResource(R.drawable.select_area);
        mSelectRectView.setScaleType(ImageView.ScaleType.FIT_XY);
        mSelectRectView.setVisibility(View.INVISIBLE);

        // Centres the SDK-limited view. For 2560x1440 against 1920x1080 the margins are
        // (2560-1920)/2 = 320 and (1440-1080)/2 = 180, and the scale around the view's centre then
        // fills the screen.
        if (FEATURE_SCALE && (mScaleX > 1.0f || mScaleY > 1.0f)) {
            int width = ViewGroup.LayoutParams.WRAP_CONTENT, height = ViewGroup.LayoutParams.WRAP_CONTENT;
            int leftMargin = 0;
            int topMargin = 0;
            Point ptScreenSize = getScreenSize();

            if (mScaleX > 1.0f) {
                leftMargin = (ptScreenSize.x - mSpenSDKMaxWidth) / 2;
                width = mSpenSDKMaxWidth;
            }

            if (mScaleY > 1.0f) {
                topMargin = (ptScreenSize.y - mSpenSDKMaxHeight) / 2;
                height = mSpenSDKMaxHeight;
            }

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
            lp.leftMargin = leftMargin;
            lp.topMargin = topMargin;

            mMainLayout.addView(mSpenSurfaceView, lp);
        } else {
            mMainLayout.addView(mSpenSurfaceView);
        }

        // Added after the surface view, so the highlight rectangle draws above the pen strokes.
        mMainLayout.addView(mSelectRectView);

        mLoadingAniLayout = (FrameLayout)findViewById(R.id.loading_view);
        mLoadingAniImgView = (ImageView)findViewById(R.id.loading_image);
        mFinishAnimationView = (ImageView)findViewById(R.id.animation_view);

        // Removes help views left from an earlier full start before creating new ones, because a
        // repeated full start runs initLayout again.
        if (mRakeInHelpLayout != null) {
            mRakeInHelpLayout.removeView(mRakeInHelpView);
        }

        mRakeInHelpView = new RakeInHelpView(this);
        mRakeInHelpLayout = (LinearLayout)findViewById(R.id.help_pinmode_view);
        mRakeInHelpLayout.addView(mRakeInHelpView);

        if (mPenWindowHelpLayout != null) {
            mPenWindowHelpLayout.removeView(mPenWindowHelpView);
        }

        mPenWindowHelpView = new PenWindowHelpView(this);
        mPenWindowHelpLayout = (LinearLayout)findViewById(R.id.help_pen_window_view);
        mPenWindowHelpLayout.addView(mPenWindowHelpView);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Any orientation change ends the session, since mDrawRect and the page were built for the
        // old screen size.
        if (super.mCurrentOrientation != newConfig.orientation) {
            Log.d(TAG, "onConfigurationChanged : Screen rotated. Stop the service");
            terminate();
        }

        super.onConfigurationChanged(newConfig);
    }

    /**
     * Every exit path goes through here. It stops the service via SallyService.stopService, which
     * restores rotation and foreground state first.
     */
    private void terminate() {
        stopService();
        Log.e(TAG,"terminate : RakeInService terminated.");
    }

    @Override
    public void onDestroy() {
        // Restores the gesture manager's app index to -1, undoing the value set at start.
        mSpenGestureManager.setDisableGlobalAirBottonAppindex(-1);
        Log.e(TAG, "onDestroy()");

        if (mBroadcastReceiver != null) {
            mContext.unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiver = null;
        }

        //destroy before image view
        if (mFinishAnimationView != null) {
            setImageBitmap(mFinishAnimationView, null);
        }

        // Runs after the finish view has released its bitmap, which setImageBitmap recycles
        // itself, so each bitmap is recycled through one path.
        if (mCroppedImage != null) {
            mCroppedImage.recycle();
        }

        mCroppedImage = null;

        // Closes the pen view and note doc without detaching it. If SaveAsyncTask already
        // destroyed the view, this call does nothing.
        destroySpenSurfaceView(false);
        super.onDestroy();

        System.gc();
    }

    /**
     * Idempotent: after the first call mSpenSurfaceView is null and later calls return at once.
     * The parent is detached only on request, and the note doc is always closed.
     */
    private void destroySpenSurfaceView(boolean detatchFromParentView) {
        if (mSpenSurfaceView != null) {
            if (detatchFromParentView) {
                ViewGroup parent = (ViewGroup)mSpenSurfaceView.getParent();
                if (parent != null) {
                    parent.removeView(mSpenSurfaceView);
                }
            }

            mSpenSurfaceView.close();
            try {
                mNoteDoc.close();
                mNoteDoc = null;
            } catch (IOException e) {
                e.printStackTrace();
            }

            mSpenSurfaceView = null;
        }
    }

    /**
     * Returns the "storage_path" of the first row, or null when the query gives no cursor or no
     * rows.
     */
    private String getImageStoragePath(Context context) {
        String imageStorageBasePath = null;

        /* To get the screen shot storage path
         * 1. Query to this URI : IMAGE_STORAGE_PATH_URI("content://com.samsung.android.SmartClip/providerinfo").
         * 2. In return cursor, the "storage_path" column holds the screen shot storage path
         * */
        Cursor cursor = context.getContentResolver().query(Uri.parse(IMAGE_STORAGE_PATH_URI), null, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToNext();
                imageStorageBasePath = cursor.getString(cursor.getColumnIndex("storage_path"));
            }

            cursor.close();
        }

        return imageStorageBasePath;
    }

    /**
     * Clamps cropRect in place, so the caller's rect is changed too. It returns null for an empty
     * area without capturing, or after showing a toast and terminating when the capture fails.
     */
    private Bitmap cropScreen(Rect cropRect) {
        Point screenSize = getScreenSize();
        // Clamp to the screen bounds.
        if (cropRect.left < 0) cropRect.left = 0;
        if (cropRect.top < 0) cropRect.top = 0;
        if (cropRect.right > screenSize.x) cropRect.right = screenSize.x;
        if (cropRect.bottom > screenSize.y) cropRect.bottom = screenSize.y;

        Bitmap croppedBitmap = null;
        if (cropRect.width() > 0 && cropRect.height() > 0) {

            Log.d(TAG, "cropScreen : Crope rect : " + cropRect);

            Bitmap fullscreenBitmap = getFullScreenShotBitmap();
            if (fullscreenBitmap == null) {
                Log.e(TAG, "cropScreen : Cannot capture the screen!");
                Toast.makeText(new ContextThemeWrapper(mContext, R.style.ToastTheme), R.string.unable_to_capture_screen_drm_proteced_image, Toast.LENGTH_SHORT).show();
                terminate();
                return null;
            }

            // Copies only the clamped area into a new ARGB bitmap of exactly that size, then
            // recycles the full screenshot.
            croppedBitmap = Bitmap.createBitmap(cropRect.width(), cropRect.height(), Bitmap.Config.ARGB_8888);
            Canvas canvasForCrop = new Canvas(croppedBitmap);

            canvasForCrop.drawBitmap(fullscreenBitmap, cropRect, new Rect(0, 0, cropRect.width(), cropRect.height()), null);
            fullscreenBitmap.recycle();
        } else {
            Log.e(TAG, "cropScreen : incorrect area : " + cropRect);
        }

        return croppedBitmap;
    }

    /**
     * Writes a full-quality PNG and returns its path, or null when any step throws. A null storage
     * path, a failed mkdirs or a write error all end in the catch.
     */
    private String saveImageFile(Bitmap bitmapToSave) {

        long imageTime = System.currentTimeMillis();
        // File names have one-second resolution, so two saves in the same second share a path.
        // createNewFile then returns false and the stream overwrites the existing file.
        String imageDate = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(new Date(imageTime));
        String imageDir = getImageStoragePath(mContext);
        String imageFileName = String.format(SCREENSHOT_FILE_NAME_TEMPLATE, imageDate);
        String imageFilePath = String.format(SCREENSHOT_FILE_PATH_TEMPLATE, imageDir, imageFileName);

        try {
            long savingStartTime = System.currentTimeMillis();
            Log.d(TAG, "saveImageFile : Saving the image file to " + imageFilePath);

            File dir = new File(imageDir);
            if (!dir.exists()) {
                dir.mkdirs();
            }

            File file = new File(imageFilePath);
            file.createNewFile();

            FileOutputStream out = new FileOutputStream(file);
            try {
                bitmapToSave.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
            } finally {
                out.close();
            }

            Log.d(TAG, "saveImageFile : Encoding and file save finished. elapsed time = " + (System.currentTimeMillis() - savingStartTime) + "ms");
        } catch (Exception e) {
            Log.e(TAG, "saveImageFile : File saving failed : " + e);
            e.printStackTrace();
            imageFilePath = null;
        }

        return imageFilePath;
    }

    /**
     * Captures the whole display through a reflective screenshot call and rotates the result to
     * match the current orientation. It returns null when the method is missing or returns
     * nothing.
     */
    private Bitmap getFullScreenShotBitmap() {

        DisplayMetrics displayMetrics = new DisplayMetrics();
        Display display = ((WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        display.getRealMetrics(displayMetrics);
        int screenWidth = Math.abs(displayMetrics.widthPixels);
        int screenHeight = Math.abs(displayMetrics.heightPixels);
        // The screenshot call takes the panel's natural orientation, so width and height are
        // swapped at 90 and 270 degrees.
        int lcdWidth = screenWidth, lcdHeight = screenHeight;

        int currentRotation = display.getRotation();
        switch (currentRotation) {
        case Surface.ROTATION_90:
        case Surface.ROTATION_270:
            lcdWidth = screenHeight;
            lcdHeight = screenWidth;
            break;
        case Surface.ROTATION_0:
        case Surface.ROTATION_180:
            break;
        }

        Method screenShotMethod = null;
        Bitmap screenBitmap  = null;
        // Window layer range passed to the screenshot call
        int minLayer = 20000;
        int maxLayer = 17*10000;

        try {
            // Looks up Surface.screenshot first and falls back to SurfaceControl.screenshot. If
            // both are missing the method stays null, and the invoke below throws into its catch,
            // leaving the bitmap null.
            screenShotMethod = Surface.class.getMethod("screenshot", int.class, int.class, int.class, int.class);
        } catch (NoSuchMethodException e) {
            try {
                Class<?> c = Class.forName("android.view.SurfaceControl");
                screenShotMethod = c.getMethod("screenshot", int.class, int.class, int.class, int.class);

            } catch (Exception e1) {
                Log.e(TAG, "getFullScreenShotBitmap : exception throwed during access android.view.SurfaceControl.screenshot() e=" + e);
            }
        }

        try {
            Log.d(TAG, "getFullScreenShotBitmap : screenShotMethod=" + screenShotMethod);
            screenBitmap = (Bitmap)screenShotMethod.invoke(null, lcdWidth, lcdHeight, minLayer, maxLayer);
        } catch (Exception e) {
            Log.e(TAG, "getFullScreenShotBitmap : failed to invoke screenshot() method : " + e);
        }

        if (screenBitmap == null) {
            Log.e(TAG, "getFullScreenShotBitmap : Could not capture the screen! lcdWidth=" + lcdWidth + " lcdHeight=" + lcdHeight + " rotation=" + currentRotation);
        } else {
            // For ROTATION_90 on a 1920x1080 screen, the capture is 1080x1920. The canvas turns
            // 270 degrees about (960, 540), and the source is drawn at (960-540, 540-960) = (420,
            // -420), so its centre lands on the target's centre.
            if (currentRotation != Surface.ROTATION_0){

                float rotationDegrees = getDegreesForRotation(currentRotation);
                Bitmap rotatedBitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);

                Canvas c = new Canvas(rotatedBitmap);
                Point srcBmpCenter = new Point(screenBitmap.getWidth()/2, screenBitmap.getHeight()/2);
                Point dstBmpCenter = new Point(rotatedBitmap.getWidth()/2, rotatedBitmap.getHeight()/2);

                c.rotate(rotationDegrees, dstBmpCenter.x, dstBmpCenter.y);
                c.drawBitmap(screenBitmap, dstBmpCenter.x - srcBmpCenter.x, dstBmpCenter.y - srcBmpCenter.y, null);
                // Detaches the canvas from the rotated bitmap once drawing is done, then recycles
                // the unrotated capture.
                c.setBitmap(null);
                screenBitmap.recycle();

                // replace baseImage for rotated screenshot
                screenBitmap = rotatedBitmap;
            }

            Log.d(TAG, "getFullScreenShotBitmap : finished successfully");
        }
        return screenBitmap;
    }

    /**
     * Returns the canvas turn that undoes the display rotation: 90 gives 270, 180 gives 180, and
     * 270 gives 90.
     */
    private float getDegreesForRotation(int value) {
        switch (value) {
            case Surface.ROTATION_90:
                return 360f - 90f;
            case Surface.ROTATION_180:
                return 360f - 180f;
            case Surface.ROTATION_270:
                return 360f - 270f;
            default:
                return 0;
        }
    }

    /**
     * Asks the gesture manager which content lies under the stroke's box and steers the highlight
     * rectangle toward that content rect. It places the highlight at once, animates it, or
     * schedules a fade.
     */
    private void drawAnimationSelectRect(Rect penDrawRect) {

        SpenGestureManager spenGestureManager = (SpenGestureManager)getSystemService("spengestureservice");
        SmartClipDataRepositoryImpl repository = spenGestureManager.getSmartClipDataByScreenRect(
                penDrawRect, getWindow().getDecorView().getWindowToken(), 0);

        if (repository == null) {
            Log.e(TAG, "captureAndLaunchContentActivity : repository is null! Creating empty repository...");
            repository = new SmartClipDataRepositoryImpl(null);
        } else {
            Log.d(TAG, "captureAndLaunchContentActivity : content rect from repository : " + repository.getContentRect());
        }

        RectF metaAreaRect = new RectF(repository.getContentRect());

        // When nothing is found, the fade is only scheduled 500 ms ahead, and the next non-empty
        // result cancels it. Brief gaps while the stroke moves therefore do not hide the
        // highlight.
        if (metaAreaRect.equals(mEmptyRect)) {
            /*
             * Avoid flickering animation view
             */

            mHidePreviewHandler.sendEmptyMessageDelayed(0, ANIMATION_HIDE_DELAY);
            return;
        } else {
            mHidePreviewHandler.removeMessages(0);
        }

        // The first rect after a hide places and shows the highlight at once, without animating.
        if (mNowAreaRect == null) {
            mNowAreaRect = new RectF(metaAreaRect);
            RelativeLayout.LayoutParams layoutParams =
                    new RelativeLayout.LayoutParams(
                            (int)(mNowAreaRect.right - mNowAreaRect.left),
                            (int)(mNowAreaRect.bottom - mNowAreaRect.top));

            layoutParams.setMargins(
                    (int)mNowAreaRect.left,
                    (int)mNowAreaRect.top,
                    0, 0);

            mSelectRectView.setLayoutParams(layoutParams);
            mSelectRectView.setVisibility(View.VISIBLE);
            mRunHideAnimationFlag = false;
        }

        if (mTargetAreaRect == null) {
            mTargetAreaRect = new RectF(metaAreaRect);
        }

        // Matching the current position only keeps the view visible. A new target restarts the
        // five-frame move from the current position. A repeat of the same target changes nothing.
        if (mNowAreaRect.equals(metaAreaRect)) {
            mSelectRectView.setVisibility(View.VISIBLE);
        } else if (!mTargetAreaRect.equals(metaAreaRect)) {

            // The handler loop starts only when idle. A loop already running picks up the new
            // deltas and frame count on its next tick.
            if (mAnimationFrame == 0) {
                mAnimationHandler.sendEmptyMessage(0);
                Log.d(TAG, "mAnimationHandler : send message");
            }

            mAnimationFrame = DEFAULT_FRAME;
            mTargetAreaRect = new RectF(metaAreaRect);

            // For example, moving left from 100 to 200 while the width grows from 100 to 150 gives
            // mMoveX = 20 and mSizeX = 10. The right edge therefore grows by 30 each frame.
            mMoveX = (mTargetAreaRect.left - mNowAreaRect.left) / DEFAULT_FRAME;
            mMoveY = (mTargetAreaRect.top - mNowAreaRect.top) / DEFAULT_FRAME;
            mSizeX = ((mTargetAreaRect.right - mTargetAreaRect.left) - (mNowAreaRect.right - mNowAreaRect.left)) / DEFAULT_FRAME;
            mSizeY = ((mTargetAreaRect.bottom - mTargetAreaRect.top) - (mNowAreaRect.bottom - mNowAreaRect.top)) / DEFAULT_FRAME;

            Log.d(TAG, "drawAnimationSelectRect : mMoveX " + mMoveX + ", mMoveY " + mMoveY + ", mSizeX " + mSizeX + ", mSizeY " + mSizeY);
        }
    }

    /**
     * Fades the highlight out over 200 ms. It is triggered by the delayed message 0 from
     * drawAnimationSelectRect, or by message 1, which skips the idle checks.
     */
    private Handler mHidePreviewHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            // Only acts while the highlight is visible. Message 0 also needs no fade pending, no
            // move running, and both rects set.
            if (View.INVISIBLE != mSelectRectView.getVisibility() &&
                    (1 == msg.what || (!mRunHideAnimationFlag &&
                    mAnimationFrame <= 0 && mNowAreaRect != null && mTargetAreaRect != null))) {
                // Clearing both rects makes the next non-empty content rect place the highlight
                // afresh instead of animating from the old spot.
                mNowAreaRect = null;
                mTargetAreaRect = null;
                mRunHideAnimationFlag = true;
                Animation hideAnimation = new AlphaAnimation(1.0f, 0.0f);

                hideAnimation.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                        /*
                         *  Avoid flickering set Invisible process called by MessageQueue
                         */

                        new Handler() {
                            @Override
                            public void dispatchMessage(Message msg) {
                                // Skips hiding when a new move started during the fade, so a
                                // highlight in motion is not blanked.
                                if (mAnimationFrame <= 0) {
                                    mSelectRectView.setVisibility(View.INVISIBLE);
                                }
                            }
                        }.sendEmptyMessage(0);
                    }
                });

                hideAnimation.setDuration(HIDING_ANIMATION_TIME);
                hideAnimation.reset();

                mSelectRectView.startAnimation(hideAnimation);
            }
        }
    };
    /**
     * Clears the throttle 100 ms after touchProcess sets it, so drawAnimationSelectRect runs at
     * most about once per 100 ms during a drag.
     */
    private Handler mDelayAnimationHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            mRunAnimationFlag = false;
        }
    };
    /**
     * Runs one frame per message, 10 ms apart, moving mNowAreaRect by the deltas and resizing the
     * highlight's layout params. It stops early if a fade cleared either rect.
     */
    private Handler mAnimationHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            if (mNowAreaRect == null || mTargetAreaRect == null) {
                mAnimationFrame = 0;
                return;
            }

            mNowAreaRect.left += mMoveX;
            mNowAreaRect.right += (mMoveX + mSizeX);
            mNowAreaRect.top += mMoveY;
            mNowAreaRect.bottom += (mMoveY + mSizeY);

            mAnimationFrame--;

            if (mAnimationFrame > 0) {
                mAnimationHandler.sendEmptyMessageDelayed(0, 10);
            } else {
                // Snaps to the exact target on the last frame, which removes rounding drift from
                // the float deltas. Both fields then refer to the same RectF until a new target is
                // set.
                mNowAreaRect = mTargetAreaRect;
            }

            RelativeLayout.LayoutParams layoutParams =
                    new RelativeLayout.LayoutParams(
                            (int)(mNowAreaRect.right - mNowAreaRect.left),
                            (int)(mNowAreaRect.bottom - mNowAreaRect.top));

            layoutParams.setMargins(
                    (int)mNowAreaRect.left,
                    (int)mNowAreaRect.top,
                    0,
                    0);

            mSelectRectView.setLayoutParams(layoutParams);
        }
    };

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        /*
         * Back key must be blocked when save task running
         */

        if(keyCode == KeyEvent.KEYCODE_BACK
                && mSaveAsyncTask != null
                && mSaveAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * Always returns false. Finger input is rejected before any tracking, and pen input is tracked
     * here while still being passed on.
     */
    private boolean touchProcess(View view, MotionEvent event) {
        if (event.getToolType(event.getActionIndex()) == MotionEvent.TOOL_TYPE_FINGER) {
            return false;
        }

        int[] location = new int[2];
        // Filled by getLocationOnScreen but not read below.
        view.getLocationOnScreen(location);

        // Only move events grow the box. There is no ACTION_DOWN branch, so the touch-down point
        // counts only once the pen moves.
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            /*
             * Raw screen coordinates are used, because the drawn area is
             * passed on as a screen rect. Don't change to getX/Y.
             */

            if (mDrawRect.left >= (int)event.getRawX()) {
                mDrawRect.left = (int)event.getRawX();
            }

            if (mDrawRect.top >= (int)event.getRawY()) {
                mDrawRect.top = (int)event.getRawY();
            }

            if (mDrawRect.right <= (int)event.getRawX()) {
                mDrawRect.right = (int)event.getRawX();
            }

            if (mDrawRect.bottom <= (int) event.getRawY()) {
                mDrawRect.bottom = (int) event.getRawY();
            }

            // Tracks the content under the stroke once either side passes 150 px, and not in pen
            // window mode. The 100 ms throttle limits how often the gesture manager is queried.
            if (USING_DRAW_ANIMATION &&
                    (mDrawRect.width() > RECOGNIZE_MIN_AREA_BOOKER || mDrawRect.height() > RECOGNIZE_MIN_AREA_BOOKER)
                    && !mRunAnimationFlag) {
                mRunAnimationFlag = true;
                mDelayAnimationHandler.sendEmptyMessageDelayed(0, ANIMATION_DELAY);
                drawAnimationSelectRect(mDrawRect);
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP ||
                event.getAction() == MotionEvent.ACTION_CANCEL) {

            Log.d(TAG, "onTouchPen : MotionEvent.ACTION_UP");
            // Hides the highlight on lift whatever the outcome. A pending fade or move may still
            // run afterwards.
            mSelectRectView.setVisibility(View.INVISIBLE);

            if (mPenWindowMode == true) {
                // Too small only when both sides are under 150 px. For example, 200x40 is accepted
                // and 120x140 is rejected.
                if ((mDrawRect.width() < RECOGNIZE_MIN_AREA_PEN_WINDOW) && (mDrawRect.height() < RECOGNIZE_MIN_AREA_PEN_WINDOW)) {
                    Toast.makeText(new ContextThemeWrapper(mContext, R.style.ToastTheme), R.string.toast_min_area, Toast.LENGTH_SHORT).show();
                    Point screenSize = getScreenSize();
                    // Resets the box to its inverted start and clears the page, so the user can
                    // draw again in the same session.
                    mDrawRect.set(screenSize.x, screenSize.y, 0, 0);
                    mPageDoc.removeAllObject();
                    mSpenSurfaceView.update();
                } else {
                    // Passes the screen-space box to the multi-window tray service as "cropRect",
                    // then ends this service.
                    Intent penPopupIntent = new Intent("com.sec.android.action.MULTIWINDOW_SMART_WINDOW_LAUNCH");
                    penPopupIntent.setClassName("com.sec.android.app.FlashBarService", "com.sec.android.app.FlashBarService.MultiWindowTrayService");
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("cropRect", mDrawRect);
                    penPopupIntent.putExtras(bundle);
                    startService(penPopupIntent);
                    terminate();
                }
            } else {
                if ((mDrawRect.width() < RECOGNIZE_MIN_AREA_BOOKER) && (mDrawRect.height() < RECOGNIZE_MIN_AREA_BOOKER)) {
                    Toast.makeText(new ContextThemeWrapper(mContext, R.style.ToastTheme), R.string.toast_min_area, Toast.LENGTH_SHORT).show();
                    Point screenSize = getScreenSize();
                    mDrawRect.set(screenSize.x, screenSize.y, 0, 0);
                    mPageDoc.removeAllObject();
                    mSpenSurfaceView.update();
                } else {
                    // Hides the pen view first and starts the save task 100 ms later on the main
                    // thread. The capture in onPreExecute therefore runs after the view is hidden.
                    mSpenSurfaceView.setVisibility(View.INVISIBLE);

                    Handler cropImgSaveHandler = new Handler();
                    cropImgSaveHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            // Crop Image from previous screen
                            mSaveAsyncTask = (SaveAsyncTask)new SaveAsyncTask().execute();
                        }

                    }, 100);
                }
            }
        }

        return false;
    }

    /**
     * Draws the rotate icon into a new ARGB bitmap and spins it around its centre in a continuous
     * loop.
     */
    private void startAniForLoading() {
        BitmapDrawable tempDrawable;
        Bitmap tempBitmap, bitmapForAnimation;
        Rect rectForAnimation;
        Canvas drawCanvas;
        Animation ani;

        mLoadingAniImgView.clearAnimation();

        tempDrawable = ((BitmapDrawable)getResources().getDrawable(R.drawable.hover_g_ic_rotate));
        tempBitmap = tempDrawable.getBitmap();

        rectForAnimation = new Rect(0 , 0, tempDrawable.getIntrinsicWidth(), tempDrawable.getIntrinsicHeight());

        bitmapForAnimation = Bitmap.createBitmap(tempDrawable.getIntrinsicWidth(), tempDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        drawCanvas = new Canvas(bitmapForAnimation);

        drawCanvas.drawBitmap(tempBitmap, rectForAnimation, rectForAnimation, null);

        ani = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        ani.setDuration(500);
        ani.setInterpolator(new LinearInterpolator());
        ani.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Restarting the 500 ms rotation on each end gives an unbroken spin until
                // stopAniForLoading clears the animation.
                mLoadingAniImgView.startAnimation(animation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        mLoadingAniImgView.setImageBitmap(bitmapForAnimation);
        mLoadingAniLayout.setVisibility(View.VISIBLE);

        mLoadingAniImgView.startAnimation(ani);
    }

    private void stopAniForLoading() {
        // Clears the animation first, so the onAnimationEnd restart loop stops before the image
        // and layout are hidden.
        mLoadingAniImgView.clearAnimation();
        mLoadingAniImgView.setImageBitmap(null);

        mLoadingAniLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Shows a copy of the crop at the area's top-left and fades it while halving its size toward
     * the screen centre over 800 ms. It then clears the view and terminates.
     */
    private void startAniForFinish(Bitmap bitmap, Rect viewRect) {
        mFinishAnimationView.clearAnimation();

        Rect rectForAnimation;
        Bitmap bitmapForAnimation;
        Canvas drawCanvas;

        rectForAnimation = new Rect(0 , 0, bitmap.getWidth(), bitmap.getHeight());

        bitmapForAnimation = Bitmap.createBitmap(bitmap);

        drawCanvas = new Canvas(bitmapForAnimation);
        drawCanvas.drawBitmap(bitmap, rectForAnimation, rectForAnimation, null);

        Point screenPt = getScreenSize();

        AnimationSet aniSet = new AnimationSet(false);
        Animation aniAlpha = new AlphaAnimation(1.0f, 0.0f);
        mFinishAnimationView.setX(viewRect.left);
        mFinishAnimationView.setY(viewRect.top);
        // The pivot is given in absolute pixels, so the shrink heads toward the screen centre
        // rather than the view's own centre.
        Animation aniScale = new ScaleAnimation(1.0f, 0.5f, 1.0f, 0.5f, (screenPt.x / 2), (screenPt.y / 2));
        aniSet.setDuration(800);
        aniSet.addAnimation(aniAlpha);
        aniSet.addAnimation(aniScale);
        aniSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                stopAniForFinish();
                terminate();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        setImageBitmap(mFinishAnimationView, bitmapForAnimation);
        mFinishAnimationView.setVisibility(View.VISIBLE);

        mFinishAnimationView.startAnimation(aniSet);
    }

    private void stopAniForFinish() {
        mFinishAnimationView.clearAnimation();
        setImageBitmap(mFinishAnimationView, null);
        mFinishAnimationView.setVisibility(View.INVISIBLE);
    }

    public void finishAnimationAndRakeInService() {
        startAniForFinish(mCroppedImage, mSaveAsyncTask.mFinalAreaRect);
    }

    private void startRakeInContentActivity(Intent intent) {
        startActivity(intent);
    }

    /**
     * Recycles the bitmap the view currently shows before setting the new one. Callers must not
     * pass a bitmap that is still needed after it is replaced.
     */
    private void setImageBitmap(ImageView imageView, Bitmap bitmap) {

        BitmapDrawable tempBitmapDrawable = (BitmapDrawable)imageView.getDrawable();

        if (tempBitmapDrawable != null) {
            Bitmap b = tempBitmapDrawable.getBitmap();
            if (b != null) {
                b.recycle();
            }
        }

        imageView.setImageBitmap(bitmap);
    }

    /**
     * Capture and smart-clip lookup run on the main thread in onPreExecute. Only the PNG encode
     * and file write run in doInBackground, and onPostExecute launches the scrapbook activity when
     * a crop exists and always terminates.
     */
    private class SaveAsyncTask extends AsyncTask<Void, Void, String> {
        SmartClipDataRepositoryImpl mRepository;
        Rect mFinalAreaRect = new Rect();

        /**
         * Recycles any crop left from an earlier task before this one makes its own.
         */
        public SaveAsyncTask() {
            if (mCroppedImage != null) {
                mCroppedImage.recycle();
            }

            mCroppedImage = null;
        }

        @Override
        protected void onPreExecute() {
            startAniForLoading();

            Log.d(TAG, "captureAndLaunchContentActivity : Target cropping area : " + mDrawRect);

            // Detaches and closes the pen view before capturing, so mSpenSurfaceView is null from
            // here on and later destroy calls do nothing.
            destroySpenSurfaceView(true);

            SpenGestureManager spenGestureManager = (SpenGestureManager)getSystemService("spengestureservice");
            // Queries the gesture manager with the raw stroke box. A null result becomes an empty
            // repository, so the launch below always has one.
            mRepository = spenGestureManager.getSmartClipDataByScreenRect(
                    mDrawRect, getWindow().getDecorView().getWindowToken(), 0);

            if (mRepository == null) {
                Log.e(TAG, "captureAndLaunchContentActivity : repository is null! Creating empty repository...");
                mRepository = new SmartClipDataRepositoryImpl(null);
            } else {
                Log.d(TAG, "captureAndLaunchContentActivity : content rect from repository : " + mRepository.getContentRect());
            }

            Point screenSize = getScreenSize();
            Rect metaAreaRect = mRepository.getContentRect();

            // Fall back to the drawn area when there is no content rect.
            if (metaAreaRect == null || ((metaAreaRect.width() == 0) || (metaAreaRect.height() == 0))) {
                metaAreaRect = new Rect(mDrawRect);
            } else {
                // Clamp to the screen bounds.
                if (metaAreaRect.left < 0) metaAreaRect.left = 0;
                if (metaAreaRect.top < 0) metaAreaRect.top = 0;
                if (metaAreaRect.right > screenSize.x) metaAreaRect.right = screenSize.x;
                if (metaAreaRect.bottom > screenSize.y) metaAreaRect.bottom = screenSize.y;
            }

            Log.d(TAG, "captureAndLaunchContentActivity : final crop rect : " + metaAreaRect);

            // May return null on an empty area or a capture failure. In the capture-failure case
            // cropScreen has already started termination.
            mCroppedImage = cropScreen(metaAreaRect);

            if (mCroppedImage == null) {
                Log.e(TAG, "captureAndLaunchContentActivity : croppedImage is null!");
            }

            // Kept as the area of the final crop, where finishAnimationAndRakeInService shows it.
            mFinalAreaRect = metaAreaRect;

            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            // Runs off the main thread. No crop means nothing is saved and the result is null.
            return mCroppedImage == null ? null : saveImageFile(mCroppedImage);
        }

        @Override
        protected void onPostExecute(String result) {
            stopAniForLoading();

            if (isCancelled() == false) {
                // Without a crop the task skips the launch and ends the service here, as the pen
                // view is already gone.
                if (mCroppedImage == null) {
                    Log.d(TAG, "mCroppedImage is null");
                    terminate();
                    return;
                } else {
                    // A null path means the save failed. The activity is still launched, just
                    // without a captured image attached.
                    if (result != null) {
                        mRepository.setCapturedImage(result, 3);
                    }

                    Log.d(TAG, "captureAndLaunchContentActivity : launching RakeInContentActivity..");

                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.ADD_TO_SCRAPBOOK");
                    // Starting from a service needs NEW_TASK. MULTIPLE_TASK lets each capture open
                    // its own task.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

                    Bundle suggestionInfo = new Bundle();
                    suggestionInfo.putParcelable("repository", mRepository);
                    intent.putExtras(suggestionInfo);

                    startRakeInContentActivity(intent);
                }
            }

            super.onPostExecute(result);
            // Ends the service after the launch, so the scrapbook activity carries on alone.
            terminate();
        }
    }
}
