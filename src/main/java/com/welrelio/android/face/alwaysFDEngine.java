/*
 * Static calls into a native library, loaded at class initialization: init, run on a bitmap, read
 * regions by index, release.
 */
package com.welrelio.android.face;

import android.graphics.Bitmap;

public class alwaysFDEngine {

	static {
		System.loadLibrary("dmcAlwaysFD");
	}

	static public native int FDInit();
	static public native int FDRun(Bitmap bmp, int times, int outres);
	static public native int FDRelease();
	static public native FaceROI getFaceROI(int i);
	
	public class FaceROI {
		public int Left;
		public int Top;
		public int Right;
		public int Bottom;
	} 

}
