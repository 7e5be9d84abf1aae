/*
 * Stand-in for the pen SDK's page: a background colour and the strokes drawn on it. This stand-in
 * keeps no undo history, so stopping the record and clearing the history change nothing.
 */
package com.samsung.android.sdk.pen.document;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.ArrayList;
import java.util.List;

public class SpenPageDoc {
    private final int mWidth;
    private final int mHeight;
    private int mBackgroundColor = Color.WHITE;
    private final List<Path> mStrokes = new ArrayList<>();
    private final List<Paint> mStrokePaints = new ArrayList<>();

    SpenPageDoc(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public void stopRecord() {
    }

    public void clearHistory() {
    }

    public void setBackgroundColor(int color) {
        mBackgroundColor = color;
    }

    public void removeAllObject() {
        mStrokes.clear();
        mStrokePaints.clear();
    }

    /** Starts a stroke in the given colour and width; the caller adds its points to the path. */
    public Path appendStroke(int color, float width) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(color);
        paint.setStrokeWidth(width);
        Path stroke = new Path();
        mStrokes.add(stroke);
        mStrokePaints.add(paint);
        return stroke;
    }

    public void draw(Canvas canvas) {
        canvas.save();
        canvas.clipRect(0, 0, mWidth, mHeight);
        canvas.drawColor(mBackgroundColor);
        for (int i = 0; i < mStrokes.size(); i++) {
            canvas.drawPath(mStrokes.get(i), mStrokePaints.get(i));
        }
        canvas.restore();
    }
}
