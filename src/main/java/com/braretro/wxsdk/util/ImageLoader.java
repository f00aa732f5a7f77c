package com.braretro.wxsdk.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads an image from a URL on its own thread: new ImageLoader().load(url).into(callback). The
 * callback is only called with a decoded image; an empty URL or a failed load calls nothing.
 */
public class ImageLoader {
	private String url;

	public ImageLoader load(String url) {
		this.url = url;
		return this;
	}

	public void into(final ImageLoadCallback callback) {
		final String src = url;
		if (src == null || src.length() == 0 || callback == null) {
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection conn = null;
				try {
					conn = (HttpURLConnection) new URL(src).openConnection();
					conn.setConnectTimeout(5000);
					conn.setReadTimeout(10000);
					InputStream in = conn.getInputStream();
					Bitmap bitmap = BitmapFactory.decodeStream(in);
					in.close();
					if (bitmap != null) {
						callback.onImageLoaded(bitmap);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
		}, "wx-image").start();
	}

	public static int dpToPx(Context context, float dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * A 24 dp close button: a dark grey disc with a white cross.
	 */
	public static Bitmap getCloseBitmap(Context context) {
		int size = dpToPx(context, 24.0f);
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.argb(0xB0, 0x33, 0x33, 0x33));
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		paint.setColor(Color.WHITE);
		paint.setStrokeWidth(size / 10f);
		float a = size * 0.3f;
		float b = size * 0.7f;
		canvas.drawLine(a, a, b, b, paint);
		canvas.drawLine(a, b, b, a, paint);
		return bitmap;
	}
}
