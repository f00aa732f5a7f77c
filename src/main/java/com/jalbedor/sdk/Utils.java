package com.jalbedor.sdk;

import android.annotation.SuppressLint;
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
 * The SDK's settings and device facts for its logs. The host app may point the URL list at
 * another server with the manifest meta-data {@link #META_URL_LIST}, and the app check and API
 * report (LogUtils) with {@link #META_ENABLER}; without them the built-in addresses stay.
 */
public class Utils {
	public static final String META_URL_LIST = "com.jalbedor.sdk.URL_LIST";
	public static final String META_ENABLER = "com.jalbedor.sdk.ENABLER";

	/** The last context the SDK read its settings with, for the calls that take none. */
	private static Context appContext;

	/** The publisher key the host app was given (publisherID of the URL-list request). */
	public static String APP_KEY;
	/** Extra values the host app may add to every log. */
	public static String expandDataOne;
	public static String expandDataTwo;

	/** The URL-list address: the manifest meta-data, else URLUtils.URL_LIST_REQUEST_URL. */
	static String getURLListRequestURL(Context context) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle meta = info.metaData;
			if (meta != null && meta.getString(META_URL_LIST) != null) {
				return meta.getString(META_URL_LIST);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return URLUtils.URL_LIST_REQUEST_URL;
	}

	/**
	 * The address of an app-check or API-report request: with the meta-data META_ENABLER set, that
	 * base followed by the request's name (the last part of fixedUrl), else fixedUrl. A null
	 * context uses the last one given.
	 */
	static String getEnablerURL(Context context, String fixedUrl) {
		try {
			if (context != null) appContext = context.getApplicationContext();
			if (appContext == null) return fixedUrl;
			ApplicationInfo info = appContext.getPackageManager().getApplicationInfo(
					appContext.getPackageName(), PackageManager.GET_META_DATA);
			Bundle meta = info.metaData;
			if (meta != null && meta.getString(META_ENABLER) != null) {
				return meta.getString(META_ENABLER) + fixedUrl.substring(fixedUrl.lastIndexOf('/') + 1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return fixedUrl;
	}

	public static String getDefaultUserAgentString(Context context) {
		try {
			return WebSettings.getDefaultUserAgent(context);
		} catch (Throwable e) {
			return System.getProperty("http.agent", "");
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
		return info == null || info.versionName == null ? "" : info.versionName;
	}

	/** The app's version as "name(code)". */
	public static String getVersion(Context context) {
		return getClientVersionDescription(context) + "(" + getClientVersionCode(context) + ")";
	}

	@SuppressLint({"HardwareIds", "MissingPermission"})
	public static String getMACAddress(Context context) {
		try {
			WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			String mac = wifi.getConnectionInfo().getMacAddress();
			return mac == null ? "" : mac;
		} catch (Exception e) {
			return "";
		}
	}

	/** "" where the system refuses the id (always from Android 10 on). */
	@SuppressLint({"HardwareIds", "MissingPermission"})
	public static String getIMEI(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String imei = tm.getDeviceId();
			return imei == null ? "" : imei;
		} catch (Exception e) {
			return "";
		}
	}

	@SuppressLint({"HardwareIds", "MissingPermission"})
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

	/** The screen as "widthxheight" in pixels. */
	public static String getClientResolution(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return dm.widthPixels + "x" + dm.heightPixels;
	}

	public static String getClientDensity(Context context) {
		return String.valueOf(context.getResources().getDisplayMetrics().densityDpi);
	}

	/** "wifi", "mobile", another network's type name, or "none". */
	@SuppressLint("MissingPermission")
	public static String getConnectionType(Context context) {
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			if (info == null || !info.isConnected()) return "none";
			return info.getTypeName().toLowerCase(Locale.US);
		} catch (Exception e) {
			return "none";
		}
	}

	@SuppressLint("HardwareIds")
	public static String getAndroidId(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return id == null ? "" : id;
	}

	/** Lowercase hex of the bytes. */
	public static String toHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	/** AES (ECB, PKCS5 padding) of data under the MD5 of key. */
	public static byte[] encryptInternal(String key, byte[] data) throws Exception {
		byte[] k = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "AES"));
		return cipher.doFinal(data);
	}

	/**
	 * The folder the SDK downloads APKs to, ending in "/": the external Download folder when
	 * external is true and storage is mounted, else "download" in the app's files.
	 */
	public static String getDownloadFolder(Context context, boolean external) {
		File dir = null;
		if (external && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		}
		if (dir == null) {
			dir = new File(context.getFilesDir(), "download");
		}
		dir.mkdirs();
		return dir.getAbsolutePath() + "/";
	}
}
