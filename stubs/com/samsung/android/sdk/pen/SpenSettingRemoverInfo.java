/*
 * Stand-in for the pen SDK's eraser settings: its width and kind.
 */
package com.samsung.android.sdk.pen;

public class SpenSettingRemoverInfo {
    public float size;
    public int type;
}
