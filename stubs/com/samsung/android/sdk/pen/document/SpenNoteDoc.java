/*
 * Stand-in for the pen SDK's note document: the pages of one note, all of one size.
 */
package com.samsung.android.sdk.pen.document;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SpenNoteDoc {
    private final int mWidth;
    private final int mHeight;
    private final List<SpenPageDoc> mPages = new ArrayList<>();

    public SpenNoteDoc(Context context, int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public SpenPageDoc appendPage() {
        SpenPageDoc page = new SpenPageDoc(mWidth, mHeight);
        mPages.add(page);
        return page;
    }

    public void close() throws IOException {
        for (SpenPageDoc page : mPages) {
            page.removeAllObject();
        }
        mPages.clear();
    }
}
