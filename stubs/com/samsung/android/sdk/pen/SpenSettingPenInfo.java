/*
 * Stand-in for the pen SDK's pen settings: the pen's name, colour and stroke width.
 */
package com.samsung.android.sdk.pen;

import android.graphics.Color;

public class SpenSettingPenInfo {
    public String name;
    public int color = Color.BLACK;
    public float size = 10;
}
