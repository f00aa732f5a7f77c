package com.braretro.wxsdk.util;

import android.graphics.Bitmap;

/**
 * Gets the loaded image; called on the loader's thread, not the UI thread.
 */
public interface ImageLoadCallback {
	void onImageLoaded(Bitmap bitmap);
}
