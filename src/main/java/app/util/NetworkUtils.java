/*
 * Answers questions about the active network through ConnectivityManager: whether one is
 * available, a short name for it, a numeric class for its type and subtype, and the size of a
 * remote file. Every method logs failures and returns a default ("" , 0, false or -1) instead of
 * throwing.
 */
package app.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import app.net.http.HttpUtils;
import app.util.log.Logger;

import java.net.HttpURLConnection;
import java.net.URL;

public class NetworkUtils {

    public static boolean isNetworkAvailable(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A null active network, meaning no connection, gives false.
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isAvailable()) {
                return true;
            }
        } catch (Throwable e) {
            Logger.logError(e);
        }
        return false;
    }

    public static String getNetworkName(Context context) {
        String networkName = "";
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isAvailable()) {
                int type = networkInfo.getType();
                switch (type) {
                    case ConnectivityManager.TYPE_MOBILE:
                        // For mobile networks, the name is the network's extra info, trimmed and
                        // in lower case; if that is null, the result stays "".
                        String name = networkInfo.getExtraInfo();
                        if (name != null) {
                            name = name.trim().toLowerCase();
                            // Names are cut to 25 characters; for example, a 30-character name
                            // keeps its first 25.
                            if (name.length() > 25) {
                                name = name.substring(0, 25);
                            }
                            networkName = name;
                        }
                        break;
                    // Types other than mobile and Wi-Fi leave the name as "".
                    case ConnectivityManager.TYPE_WIFI:
                        networkName = "wifi";
                        break;
                }
            }
        } catch (Throwable e) {
            Logger.logError(e);
        }
        return networkName;
    }

    public static int getNetworkClass(Context context) {
        // Classes used: 0 for no network, an unknown subtype or any type other than mobile and
        // Wi-Fi; 1 for Wi-Fi; 2, 3 and 4 for the mobile subtype groups below.
        int networkClass = 0;
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isAvailable()) {
                int type = networkInfo.getType();
                switch (type) {
                    case ConnectivityManager.TYPE_MOBILE:
                        try {
                            switch (networkInfo.getSubtype()) {
                                case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                                    networkClass = 0;
                                    break;
                                case TelephonyManager.NETWORK_TYPE_1xRTT:
                                case TelephonyManager.NETWORK_TYPE_CDMA:
                                case TelephonyManager.NETWORK_TYPE_EDGE:
                                case TelephonyManager.NETWORK_TYPE_GPRS:
                                case TelephonyManager.NETWORK_TYPE_IDEN:
                                    // GPRS, EDGE, CDMA, 1xRTT and iDEN map to 2.
                                    networkClass = 2;
                                    break;
                                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                                case TelephonyManager.NETWORK_TYPE_HSDPA:
                                case TelephonyManager.NETWORK_TYPE_HSPA:
                                case TelephonyManager.NETWORK_TYPE_HSPAP:
                                case TelephonyManager.NETWORK_TYPE_HSUPA:
                                case TelephonyManager.NETWORK_TYPE_UMTS:
                                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                                case TelephonyManager.NETWORK_TYPE_EHRPD:
                                    networkClass = 3;
                                    break;
                                // LTE is the only subtype that maps to 4.
                                case TelephonyManager.NETWORK_TYPE_LTE:
                                    networkClass = 4;
                                    break;
                                // Any subtype not listed, including ones newer than LTE, is put in
                                // class 3.
                                default:
                                    networkClass = 3;
                                    break;
                            }
                        } catch (Exception e) {
                            Logger.logError(e);
                            // If the subtype can't be read, the class also falls back to 3.
                            networkClass = 3;
                        }
                        break;
                    case ConnectivityManager.TYPE_WIFI:
                        networkClass = 1;
                        break;
                }
            }
        } catch (Throwable e) {
            Logger.logError(e);
        }
        return networkClass;
    }

    public static long getRemoteFileSize(Context context, String url) {
        return getRemoteFileSize(context, url, 5);
    }

    /**
     * Requests the URL with GET and follows redirects by hand, so each hop is a separate
     * connection counted against maxRedirects. The result is the Content-Length of the first
     * response that isn't a redirect, or -1 if the length is unknown, the URL is empty, or no
     * final response arrives within maxRedirects attempts.
     */
    public static long getRemoteFileSize(Context context, String url, int maxRedirects) {
        long fileSize = -1;
        if (!TextUtils.isEmpty(url)) {
            String fileUrl = url;
            // maxRedirects limits the total number of requests, the first one included; with 5,
            // four redirects can still end in a final answer, but a fifth redirect ends the loop
            // and returns -1.
            for (int redirectCount = 0; redirectCount < maxRedirects; redirectCount++) {
                HttpURLConnection connection = null;
                try {
                    connection = HttpUtils.openConnection(context, fileUrl);
                    connection.setRequestMethod("GET");
                    // Automatic redirects are turned off so that each hop is counted and its
                    // Location is resolved here.
                    connection.setInstanceFollowRedirects(false);
                    connection.connect();

                    int responseCode = connection.getResponseCode();

                    // follow redirects
                    switch (responseCode) {
                        case HttpURLConnection.HTTP_MOVED_PERM:
                        case HttpURLConnection.HTTP_MOVED_TEMP:
                        case HttpURLConnection.HTTP_SEE_OTHER:
                        case 307: // temporary redirect
                        case 300: // multiple choices
                            fileUrl = new URL(connection.getURL(), connection.getHeaderField("Location")).toString();
                            // continue moves on to the next attempt with the new URL; the finally
                            // block still closes this connection first.
                            continue;
                        default:
                            break;
                    }

                    // This is the Content-Length header as an int, or -1 when the server doesn't
                    // send one.
                    fileSize = connection.getContentLength();
                    connection.disconnect();

                    break;
                } catch (Exception e) {
                    // An attempt that fails uses up one count and is tried again with the same
                    // URL.
                    Logger.logError(e);
                } finally {
                    // The connection is closed here on every path out of the try block, whether
                    // break, continue or exception.
                    if (connection != null) {
                        try {
                            connection.disconnect();
                        } catch (Exception e) {
                            Logger.logError(e);
                        }
                    }
                }
            }
        }
        // Stays -1 if every attempt redirected or failed, or if maxRedirects is 0 or less.
        return fileSize;
    }
}
