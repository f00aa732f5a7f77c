/*
 * Static helpers that read device identifiers, network state, operator, screen size, MAC address
 * and app version from a Context or the platform. getImei builds on the DeviceId singleton and
 * falls back to TelephonyManager. getUuid and getImsi return null for a null context. getAndroidId
 * and getWifiMac return "" when the lookup throws, and getAppVersion returns "1.0". Each method
 * fetches the system service it needs on every call; none caches state here.
 */
package com.braretro.wxsdk.device;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class DeviceUtils
{
    /**
     * Returns the string form of whatever UuidGenerator.generate() produces for this context.
     */
    public static String getUuid(Context context)
    {
        if (context == null)
        {
            return null;
        }
        return new UuidGenerator(context).generate().toString();
    }

    /**
     * Picks the first 15-character identifier: slot one, then slot two. With a null context it
     * falls back to "", otherwise to TelephonyManager.getDeviceId(), which is returned as it is
     * even if it is not 15 characters.
     */
    public static String getImei(Context context)
    {

        DeviceId did = DeviceId.getInstance(context);
        String imei = did.getImei();
        String imei2 = did.getImei2();

        // Only the length is tested. For example, imei "12345" fails this check, and a
        // 15-character imei2 is then used instead.
        if (!(imei != null && imei.length() == 15))
        {
            if (imei2 != null && imei2.length() == 15)
            {
                imei = imei2;
            } else if (context == null)
            {
                imei = "";
            } else
            {
                TelephonyManager telephonyManager = (TelephonyManager) context
                        .getSystemService(Context.TELEPHONY_SERVICE);
                imei = telephonyManager.getDeviceId();
            }
        }
        return imei;
    }

    public static String getImsi(Context context)
    {
        if (context == null)
        {
            return null;
        } else
        {
            TelephonyManager telephonyManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            return telephonyManager.getSubscriberId();
        }
    }

    /**
     * Starts as "" so that a thrown exception, such as a null context, still yields a non-null
     * string.
     */
    public static String getAndroidId(Context context)
    {
        String androidId = "";
        try
        {
            androidId = Settings.Secure.getString(
                    context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        } catch (Exception e)
        {
        }
        return androidId;
    }

    public static String getWifiMac(Context context)
    {
        String macAddress = "";
        try
        {
            WifiManager wifiManager = (WifiManager) context
                    .getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            macAddress = wifiInfo.getMacAddress();
            // A null MAC becomes "", so every return path gives a non-null string.
            if (macAddress == null)
            {
                macAddress = "";
            }
        } catch (Exception e)
        {
        }
        return macAddress;

    }

    public static String getNetworkType(Context context)
    {
        // Kept when there is no active network, and also for active types that are neither Wi-Fi
        // nor mobile.
        String netType = "nono_connect";
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info != null)
        {
            int type = info.getType();
            if (type == ConnectivityManager.TYPE_WIFI)
            {
                netType = "wifi";
            } else if (type == ConnectivityManager.TYPE_MOBILE)
            {
                int networkType = info.getSubtype();
                TelephonyManager mTelephony = (TelephonyManager) context
                        .getSystemService(Context.TELEPHONY_SERVICE);
                // LTE counts as 4G only when not roaming. A roaming LTE connection matches none of
                // the branches and ends in the final else as "2G".
                if (networkType == TelephonyManager.NETWORK_TYPE_LTE
                        && !mTelephony.isNetworkRoaming())
                { // 4G
                    netType = "4G";
                } else if (networkType == TelephonyManager.NETWORK_TYPE_UMTS
                        || networkType == TelephonyManager.NETWORK_TYPE_HSDPA
                        || (networkType == TelephonyManager.NETWORK_TYPE_EVDO_0 && !(mTelephony
                                .isNetworkRoaming())))
                { // 3G
                    netType = "3G";
                } else if (networkType == TelephonyManager.NETWORK_TYPE_GPRS
                        || networkType == TelephonyManager.NETWORK_TYPE_EDGE
                        || (networkType == TelephonyManager.NETWORK_TYPE_CDMA && !mTelephony
                                .isNetworkRoaming()))
                { // 2G
                    netType = "2G";
                } else
                {
                    // Every mobile subtype not listed above, including HSPA or HSUPA, is reported
                    // as "2G", so "2G" also means unclassified.
                    netType = "2G";
                }
            }
        }
        return netType;
    }

    /**
     * Maps the SIM operator code to "1" (46000, 46002), "2" (46003),
     * "3" (46001) or "0" for anything else or no operator.
     */
    public static String getOperatorCode(Context context)
    {
        String code = "0";
        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        String operator = telephonyManager.getSimOperator();
        // A non-null operator that matches none of the codes, including "", keeps the default "0".
        if (operator != null)
        {
            if (operator.equals("46000") || operator.equals("46002"))
            {
                code = "1";
            } else if (operator.equals("46003"))
            {
                code = "2";
            } else if (operator.equals("46001"))
            {
                code = "3";
            }
            return code;
        } else
        {
            return "0";
        }
    }

    /**
     * Index 0 is width and index 1 is height, both in pixels from the current display metrics.
     */
    public static int[] getScreenSize(Context context)
    {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int[] size = new int[2];
        size[0] = dm.widthPixels;
        size[1] = dm.heightPixels;
        return size;
    }
    
    
    /**
     * 通过网络接口取得MAC (wlan0).
     * 
     * @throws SocketException
     */
    public static String getWlanMac()
            throws SocketException
    {
    	
	    	 // Scans every interface and formats each non-empty hardware address as uppercase hex
	    	 // pairs joined by colons. For example, bytes 0x0A and 0xFF give "0A:FF". It returns
	    	 // the address of the last interface named "wlan0", or null if there is none.
	    	 String name = "wlan0";
             String macString = null;
             Enumeration<NetworkInterface> interfaces = NetworkInterface
                     .getNetworkInterfaces();
             while (interfaces.hasMoreElements())
             {
                 NetworkInterface networkInterface = interfaces.nextElement();
                 byte[] mac = networkInterface.getHardwareAddress();
                 if (mac == null || mac.length == 0)
                 {
                     continue;
                 }
                 StringBuilder builder = new StringBuilder();
                 for (byte b : mac)
                 {
                     builder.append(String.format("%02X:", b));
                 }
                 if (builder.length() > 0)
                 {
                     // Removes the trailing colon left by the loop's "%02X:" pattern.
                     builder.deleteCharAt(builder.length() - 1);
                 }
                 String this_mac = builder.toString();
                 Log.d("TEST_BUG", "interfaceName=" + networkInterface.getName() + ", mac="
                         + this_mac);
                 if (networkInterface.getName().equals(name))
                 {
                	 Log.d("TEST_BUG", " interfaceName ="+networkInterface.getName() + ", mac="
                             + this_mac);
                     macString = this_mac;
                 }
             }
             return macString;

    
    }

	/**
	 * Reads versionName for this package; any exception, such as the package not being found,
	 * yields "1.0" instead.
	 */
	public static String getAppVersion(Context context)
	{
		String versionName = null;  
		try
		{
			PackageInfo pi=context.getPackageManager().getPackageInfo(context.getPackageName(), 0);  
			versionName = pi.versionName;  
		} catch (Exception e)
		{
			e.printStackTrace();
			versionName = "1.0";
		}
		return versionName;
	}
	
}
