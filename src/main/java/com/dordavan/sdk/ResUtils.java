package com.dordavan.sdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * The SDK's close-button images. The SDK kept them as encoded strings; none is kept or decoded
 * here: each constant names its image, and stringtoBitmap draws a plain placeholder for it (a
 * solid circle: light grey for the pop-up ad's close button, white for the landing page's).
 */
public class ResUtils {
    public static final String popADCloseString = "popADClose";
    public static final String closeBtnImgString = "closeBtnImg";

    public static Bitmap stringtoBitmap(String string) {
        int size = 48;
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(popADCloseString.equals(string) ? Color.LTGRAY : Color.WHITE);
        new Canvas(bitmap).drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return bitmap;
    }
}
