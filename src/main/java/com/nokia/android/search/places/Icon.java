/*
 * An icon whose bitmap is requested with a listener typed for Bitmap; the call returns an
 * ErrorCode.
 */
package com.nokia.android.search.places;

import android.graphics.Bitmap;

import com.nokia.android.search.ErrorCode;
import com.nokia.android.search.ResultListener;

public interface Icon {
    public ErrorCode getBitmap(ResultListener<Bitmap> listener);
}
