package com.dordavan.sdk;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * The SDK's own images. The SDK ships them encoded as strings; those strings are not in this
 * tree and none is decoded here: each name stands for its image, and every image is a plain
 * placeholder, a solid dark-grey square.
 */
public class ResUtils {
	public static final String popADCloseString = "popADClose";
	public static final String closeBtnImgString = "closeBtnImg";

	/** The placeholder image for an image name. */
	public static Bitmap stringtoBitmap(String name) {
		Bitmap bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.DKGRAY);
		return bitmap;
	}
}
