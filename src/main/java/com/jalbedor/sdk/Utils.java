package com.jalbedor.sdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.webkit.WebSettings;

import java.io.File;
import java.security.MessageDigest;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The SDK's device, app and config helpers.
 */
public class Utils {
	/** The publisher id the host app is registered under (sent as publisherID). */
	public static String APP_KEY;
	/** Extra data the host app may attach to every log. */
	public static String expandDataOne;
	public static String expandDataTwo;

	/**
	 * Manifest meta-data that points the SDK's servers elsewhere: the URL-list address and the
	 * base of the app-check and API-report addresses. Without them the built-in addresses stay.
	 */
	public static final String META_URL_LIST = "com.jalbedor.sdk.URL_LIST";
	public static final String META_ENABLER = "com.jalbedor.sdk.ENABLER";

	private static Context appContext;

	/**
	 * The manifest meta-data value of name, or defaultValue. A null context uses the last one the
	 * SDK was given.
	 */
	static String getMetaData(Context context, String name, String defaultValue) {
		try {
			if (context != null) appContext = context.getApplicationContext();
			if (appContext == null) return defaultValue;
			ApplicationInfo info = appContext.getPackageManager().getApplicationInfo(
					appContext.getPackageName(), PackageManager.GET_META_DATA);
			Bundle meta = info.metaData;
			if (meta != null && meta.getString(name) != null) return meta.getString(name);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return defaultValue;
	}

	public static String getDefaultUserAgentString(Context context) {
		try {
			return WebSettings.getDefaultUserAgent(context);
		} catch (Throwable e) {
			return System.getProperty("http.agent");
		}
	}

	public static String getPackageName(Context context) {
		return context.getPackageName();
	}

	private static PackageInfo getPackageInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (Exception e) {
			return null;
		}
	}

	public static int getClientVersionCode(Context context) {
		PackageInfo info = getPackageInfo(context);
		return info == null ? 0 : info.versionCode;
	}

	public static String getClientVersionDescription(Context context) {
		PackageInfo info = getPackageInfo(context);
		return info == null ? "" : info.versionName;
	}

	/** The host app's version name. */
	public static String getVersion(Context context) {
		return getClientVersionDescription(context);
	}

	public static String getMACAddress(Context context) {
		try {
			WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			String mac = wifi.getConnectionInfo().getMacAddress();
			return mac == null ? "" : mac;
		} catch (Exception e) {
			return "";
		}
	}

	/** The device id, or "" where the system refuses it. */
	@SuppressWarnings("deprecation")
	public static String getIMEI(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String imei = tm.getDeviceId();
			return imei == null ? "" : imei;
		} catch (Exception e) {
			return "";
		}
	}

	/** The subscriber id, or "" where the system refuses it. */
	public static String getIMSI(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String imsi = tm.getSubscriberId();
			return imsi == null ? "" : imsi;
		} catch (Exception e) {
			return "";
		}
	}

	public static String getDeviceBrand() {
		return Build.BRAND;
	}

	public static String getDeviceModel() {
		return Build.MODEL;
	}

	public static String getDeviceManufacturer() {
		return Build.MANUFACTURER;
	}

	public static String getVersionString() {
		return Build.VERSION.RELEASE;
	}

	public static String getClientLanguage() {
		return Locale.getDefault().getLanguage();
	}

	/** "width*height" in pixels. */
	public static String getClientResolution(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return dm.widthPixels + "*" + dm.heightPixels;
	}

	public static String getClientDensity(Context context) {
		return String.valueOf(context.getResources().getDisplayMetrics().densityDpi);
	}

	/** "WIFI", "MOBILE" (the active network's type name), or "NONE". */
	@SuppressWarnings("deprecation")
	public static String getConnectionType(Context context) {
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			if (info != null && info.isConnected()) return info.getTypeName().toUpperCase(Locale.US);
		} catch (Exception e) {
		}
		return "NONE";
	}

	public static String getAndroidId(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return id == null ? "" : id;
	}

	/** Lower-case hex of the bytes. */
	public static String toHexString(byte[] bytes) {
		StringBuilder builder = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) builder.append(String.format("%02x", b & 0xff));
		return builder.toString();
	}

	/** AES (ECB, PKCS5 padding) of data under the MD5 of key. */
	public static byte[] encryptInternal(String key, byte[] data) throws Exception {
		byte[] keyBytes = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"));
		return cipher.doFinal(data);
	}

	/**
	 * The folder the SDK downloads APKs into, ending in a separator: the app's external downloads
	 * folder, or with external false (or none mounted) one under the app's files.
	 */
	public static String getDownloadFolder(Context context, boolean external) {
		File dir = external ? context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) : null;
		if (dir == null) dir = new File(context.getFilesDir(), "download");
		dir.mkdirs();
		return dir.getAbsolutePath() + File.separator;
	}
}
