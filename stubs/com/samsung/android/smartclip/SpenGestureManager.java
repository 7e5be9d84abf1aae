/*
 * Stand-in for the vendor framework's gesture system service (not rebuilt here). It keeps the app
 * index that disables the air-command button, and answers smart-clip lookups from the views that
 * the other windows on screen show.
 */
package com.samsung.android.smartclip;

import android.graphics.Rect;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;

public class SpenGestureManager {
    private int mDisableGlobalAirButtonAppIndex = -1;

    public void setDisableGlobalAirBottonAppindex(int index) {
        mDisableGlobalAirButtonAppIndex = index;
    }

    /**
     * Returns a repository whose content rect is the union of the on-screen rects of the visible
     * leaf views that screenRect meets, in every window but the one with skipWindowToken, or null
     * when it meets none.
     */
    public SmartClipDataRepositoryImpl getSmartClipDataByScreenRect(Rect screenRect, IBinder skipWindowToken,
            int extractionMode) {
        Rect contentRect = null;
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (root.getWindowToken() != skipWindowToken) {
                contentRect = addLeafRects(root, screenRect, contentRect);
            }
        }
        return contentRect == null ? null : new SmartClipDataRepositoryImpl(contentRect);
    }

    private Rect addLeafRects(View view, Rect screenRect, Rect contentRect) {
        if (view.getVisibility() != View.VISIBLE) {
            return contentRect;
        }
        if (view instanceof ViewGroup && ((ViewGroup) view).getChildCount() > 0) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                contentRect = addLeafRects(group.getChildAt(i), screenRect, contentRect);
            }
            return contentRect;
        }
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        Rect viewRect = new Rect(location[0], location[1], location[0] + view.getWidth(),
                location[1] + view.getHeight());
        if (!Rect.intersects(viewRect, screenRect)) {
            return contentRect;
        }
        if (contentRect == null) {
            return viewRect;
        }
        contentRect.union(viewRect);
        return contentRect;
    }
}
