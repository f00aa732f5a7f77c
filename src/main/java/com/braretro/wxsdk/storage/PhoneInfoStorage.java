/*
 * Gathers a UUID, IMEI and IMSI through DeviceUtils and saves them with the current time in the
 * private "phoneMessage" preferences. logMessage has an empty body.
 */
package com.braretro.wxsdk.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.braretro.wxsdk.device.DeviceUtils;

public class PhoneInfoStorage {
	public static void saveDeviceInfo(Context context) {
		String uuid = DeviceUtils.getUuid(context);
		String imei = DeviceUtils.getImei(context);
		String imsi = DeviceUtils.getImsi(context);
		long currentTimeMillis = System.currentTimeMillis();
		SharedPreferences sharedPreferences = context.getSharedPreferences("phoneMessage", 
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		// Null values from DeviceUtils, such as a missing IMSI, are stored as they are.
		editor.putString("UUID", uuid);
		editor.putString("IMEI", imei);
		editor.putString("IMSI", imsi);
		editor.putLong("TIME", currentTimeMillis);
		// commit() writes synchronously on the calling thread; its boolean result is ignored.
		editor.commit();
	}

	public static void logMessage(String msg) {
	}
}
