/*
 * Stand-in for the pen SDK's drawing view (the SDK's renderer is not rebuilt here). Each touch
 * goes first to the touch listener; where that returns false, the point joins the page's stroke,
 * drawn in the pen settings' colour and width.
 */
package com.samsung.android.sdk.pen.engine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;

import com.samsung.android.sdk.pen.SpenSettingPenInfo;
import com.samsung.android.sdk.pen.SpenSettingRemoverInfo;
import com.samsung.android.sdk.pen.document.SpenPageDoc;

/**
 * In this stub, setToolTypeAction, setZoomable and setToolTipEnabled only store their values, and
 * the remover settings are never read, so every tool type draws a stroke in the pen settings'
 * colour and width and nothing zooms or erases; in the pen SDK, these settings choose what each
 * tool does.
 */
public class SpenView extends View {
    private SpenPageDoc mPageDoc;
    private SpenTouchListener mTouchListener;
    private SpenSettingPenInfo mPenSettingInfo = new SpenSettingPenInfo();
    private SpenSettingRemoverInfo mRemoverSettingInfo = new SpenSettingRemoverInfo();
    private final SparseIntArray mToolTypeActions = new SparseIntArray();
    private boolean mZoomable = true;
    private boolean mToolTipEnabled = false;
    private Path mStroke;

    public SpenView(Context context) {
        super(context);
    }

    public void setToolTypeAction(int toolType, int action) {
        mToolTypeActions.put(toolType, action);
    }

    public void setZoomable(boolean zoomable) {
        mZoomable = zoomable;
    }

    public void setToolTipEnabled(boolean enabled) {
        mToolTipEnabled = enabled;
    }

    public void setPageDoc(SpenPageDoc pageDoc, boolean update) {
        mPageDoc = pageDoc;
        if (update) {
            update();
        }
    }

    public void setTouchListener(SpenTouchListener listener) {
        mTouchListener = listener;
    }

    public SpenSettingPenInfo getPenSettingInfo() {
        return mPenSettingInfo;
    }

    public void setPenSettingInfo(SpenSettingPenInfo info) {
        mPenSettingInfo = info;
    }

    public SpenSettingRemoverInfo getRemoverSettingInfo() {
        return mRemoverSettingInfo;
    }

    public void setRemoverSettingInfo(SpenSettingRemoverInfo info) {
        mRemoverSettingInfo = info;
    }

    public void update() {
        invalidate();
    }

    public void close() {
        mPageDoc = null;
        mTouchListener = null;
        mStroke = null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mTouchListener != null && mTouchListener.onTouch(this, event)) {
            return true;
        }
        if (mPageDoc == null) {
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN || mStroke == null) {
            mStroke = mPageDoc.appendStroke(mPenSettingInfo.color, mPenSettingInfo.size);
            mStroke.moveTo(event.getX(), event.getY());
        } else {
            mStroke.lineTo(event.getX(), event.getY());
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            mStroke = null;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mPageDoc != null) {
            mPageDoc.draw(canvas);
        }
    }
}
