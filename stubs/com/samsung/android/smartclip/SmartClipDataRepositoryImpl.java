/*
 * Stand-in for the vendor framework's smart-clip data repository (not rebuilt here): the screen
 * rect of the content found under a selection, and the captured image attached to it.
 */
package com.samsung.android.smartclip;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

public class SmartClipDataRepositoryImpl implements Parcelable {
    private final Rect mContentRect;
    private String mCapturedImagePath;
    private int mCapturedImageStyle;

    /** A null rect makes an empty repository. */
    public SmartClipDataRepositoryImpl(Rect contentRect) {
        mContentRect = contentRect == null ? new Rect() : contentRect;
    }

    public Rect getContentRect() {
        return mContentRect;
    }

    public void setCapturedImage(String filePath, int style) {
        mCapturedImagePath = filePath;
        mCapturedImageStyle = style;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        mContentRect.writeToParcel(dest, flags);
        dest.writeString(mCapturedImagePath);
        dest.writeInt(mCapturedImageStyle);
    }

    public static final Creator<SmartClipDataRepositoryImpl> CREATOR = new Creator<SmartClipDataRepositoryImpl>() {
        @Override
        public SmartClipDataRepositoryImpl createFromParcel(Parcel in) {
            SmartClipDataRepositoryImpl repository = new SmartClipDataRepositoryImpl(Rect.CREATOR.createFromParcel(in));
            repository.setCapturedImage(in.readString(), in.readInt());
            return repository;
        }

        @Override
        public SmartClipDataRepositoryImpl[] newArray(int size) {
            return new SmartClipDataRepositoryImpl[size];
        }
    };
}
