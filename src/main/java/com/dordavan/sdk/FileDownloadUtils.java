package com.dordavan.sdk;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.jalbedor.sdk.LogUtils;

import com.dordavan.down.PrefKeys;
import com.dordavan.down.PrefsHelper;

import org.json.JSONObject;

/**
 * Downloads through the system DownloadManager. The download's data (url, ad location, ADP
 * parameter) is kept under its download id, and the package it brings under PrefKeys.downPackKey,
 * for DataDownLoadReceiver.
 */
public class FileDownloadUtils {
    public static long downloadByDownloadManager(Context context, String url, String locationId,
                                                 String adpParam, String packageName) {
        try {
            DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS,
                    URLUtil.guessFileName(url, null, null));
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            long id = manager.enqueue(request);

            JSONObject data = new JSONObject();
            data.put("url", url);
            data.put("lid", locationId);
            data.put("adp", adpParam);
            PrefsHelper.putString(context, id + "", "data", data.toString());
            if (!TextUtils.isEmpty(packageName)) {
                PrefsHelper.putString(context, PrefsHelper.DEFAULT_FILE, PrefKeys.downPackKey, packageName);
            }
            LogUtils.sendLog(context, LogUtils.LOG_DOWNLOAD_START, LogUtils.buildLogDetail(locationId, adpParam, null, url));
            return id;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }
}
