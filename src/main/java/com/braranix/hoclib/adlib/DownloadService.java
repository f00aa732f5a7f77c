package com.braranix.hoclib.adlib;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import com.braranix.hoclib.adlib.utils.AdLog;
import com.braranix.hoclib.adlib.utils.AdPaths;
import com.braranix.hoclib.executor.ThreadPool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the file of a clicked download ad (action "b", extras KEY_URL and EXTRA_AD_ID) into
 * AdPaths.dirPath, then stops.
 */
public class DownloadService extends Service {
    private static final String ACTION_BEGIN = "b";

    public static void start(Context context, String action, Bundle bundle) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction(action);
        intent.putExtras(bundle);
        context.startService(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        if (intent == null || !ACTION_BEGIN.equals(intent.getAction())) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        final String url = intent.getStringExtra(AdKeys.KEY_URL);
        final String adId = intent.getStringExtra(AdKeys.EXTRA_AD_ID);
        ThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                download(url, adId);
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    private static void download(String url, String adId) {
        HttpURLConnection conn = null;
        File file = null;
        try {
            String name = Uri.parse(url).getLastPathSegment();
            if (TextUtils.isEmpty(name))
                name = adId + ".apk";
            File dir = new File(AdPaths.dirPath);
            dir.mkdirs();
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(30000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                AdLog.log(DownloadService.class.getSimpleName(), url + " " + conn.getResponseCode());
                return;
            }
            InputStream in = conn.getInputStream();
            try {
                OutputStream out = new FileOutputStream(new File(dir, name));
                file = new File(dir, name);
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1)
                        out.write(buffer, 0, n);
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            AdLog.log(DownloadService.class.getSimpleName(), "saved " + name);
        } catch (Exception e) {
            e.printStackTrace();
            if (file != null)
                file.delete();
            AdLog.log(DownloadService.class.getSimpleName(), "failed " + url);
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }
}
