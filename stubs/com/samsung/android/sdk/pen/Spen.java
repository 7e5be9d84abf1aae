/*
 * Stand-in for the pen SDK's entry point (the SDK is a renderer, not rebuilt here). This stand-in
 * needs no device check, so initialize succeeds.
 */
package com.samsung.android.sdk.pen;

import android.content.Context;

public class Spen {
    public void initialize(Context context) throws Exception {
    }
}
