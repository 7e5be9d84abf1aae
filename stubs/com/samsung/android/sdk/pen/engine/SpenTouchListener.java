/*
 * Stand-in for the pen SDK's touch listener: it sees each touch on a SpenView first, and returns
 * true to keep the touch from the page.
 */
package com.samsung.android.sdk.pen.engine;

import android.view.MotionEvent;
import android.view.View;

public interface SpenTouchListener {
    boolean onTouch(View view, MotionEvent event);
}
