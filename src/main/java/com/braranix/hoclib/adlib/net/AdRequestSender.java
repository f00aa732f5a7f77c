package com.braranix.hoclib.adlib.net;

import com.braranix.hoclib.adlib.AdRequestCallback;
import com.braranix.hoclib.adlib.utils.AdLog;
import com.braranix.hoclib.executor.ThreadPool;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends one GET on the SDK's thread pool and hands the reply to the callback with the caller's
 * what and obj: onSuccess with the body on a 200, else onFailure with the status (-1: no reply).
 */
public final class AdRequestSender {
    private AdRequestSender() {
    }

    public static void send(final String url, final int what, final AdRequestCallback callback, final Object obj) {
        ThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                int status = -1;
                String body = null;
                try {
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(10000);
                    conn.setUseCaches(false);
                    status = conn.getResponseCode();
                    if (status == HttpURLConnection.HTTP_OK) {
                        InputStream in = conn.getInputStream();
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        byte[] buffer = new byte[4096];
                        int n;
                        while ((n = in.read(buffer)) != -1)
                            out.write(buffer, 0, n);
                        in.close();
                        body = out.toString("UTF-8");
                    }
                } catch (Exception e) {
                    AdLog.log(AdRequestSender.class.getSimpleName(), url + " " + e);
                } finally {
                    if (conn != null)
                        conn.disconnect();
                }
                if (callback == null)
                    return;
                if (body != null)
                    callback.onSuccess(what, body, obj);
                else
                    callback.onFailure(what, status, obj);
            }
        });
    }
}
