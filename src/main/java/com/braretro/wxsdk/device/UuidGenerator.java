package com.braretro.wxsdk.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import java.nio.charset.Charset;
import java.util.UUID;

/**
 * The device's UUID: derived from the Android id, or, without one, a random UUID kept in the
 * preferences "wxsdk_uuid" so it stays the same.
 */
public class UuidGenerator {
	private final Context context;

	public UuidGenerator(Context context) {
		this.context = context;
	}

	public UUID generate() {
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (!TextUtils.isEmpty(androidId)) {
			return UUID.nameUUIDFromBytes(androidId.getBytes(Charset.forName("UTF-8")));
		}
		SharedPreferences prefs = context.getSharedPreferences("wxsdk_uuid", Context.MODE_PRIVATE);
		String saved = prefs.getString("GENERATED_UUID", null);
		if (saved == null) {
			saved = UUID.randomUUID().toString();
			prefs.edit().putString("GENERATED_UUID", saved).commit();
		}
		return UUID.fromString(saved);
	}
}
