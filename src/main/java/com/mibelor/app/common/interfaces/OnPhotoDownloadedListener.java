/*
 * Callback that receives a Bitmap once a photo download delivers it.
 */
package com.mibelor.app.common.interfaces;

import android.graphics.Bitmap;

public interface OnPhotoDownloadedListener {
    public void onPhotoDownloaded(Bitmap image);
}
