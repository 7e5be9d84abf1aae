/*
 * Runs the face-detection engine over a flat gray 64x48 bitmap in a fixed order: init, one run, a
 * region lookup for index 0, then release. Each call must return 0, and the lookup must give no
 * region because the image holds nothing but one color.
 */
package com.sec.android.app.rakein;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.welrelio.android.face.alwaysFDEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The face-detection engine loads its native library and each call answers. */
@RunWith(RobolectricTestRunner.class)
public class FaceEngineTest {
    @Test
    public void engineLoadsAndAnswersEachCall() {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GRAY);

        assertEquals(0, alwaysFDEngine.FDInit());
        assertEquals(0, alwaysFDEngine.FDRun(bitmap, 1, 0));
        assertNull(alwaysFDEngine.getFaceROI(0));
        assertEquals(0, alwaysFDEngine.FDRelease());
    }
}
