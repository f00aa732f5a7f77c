package com.my.sxg.core_framework.net.okhttputils.request.base;

import com.my.sxg.core_framework.common.net.callback.JsonCallbackCore;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Response;

/**
 * STAND-IN, not the library's code: the request of core_framework's OkHttp utilities (no registry
 * serves it). The tree only names the type; this GET runs it so that a callback gets an answer.
 */
public class Request<R extends Request> {

    private static final OkHttpClient CLIENT = new OkHttpClient();

    private final String url;

    public Request(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    /** Sends the GET on the calling thread and hands the answer, or the failure, to callback. */
    public <T> void execute(JsonCallbackCore<T> callback) {
        callback.onStart(this);
        okhttp3.Request request = new okhttp3.Request.Builder().url(url).build();
        try (Response response = CLIENT.newCall(request).execute()) {
            String body = response.body() == null ? "" : response.body().string();
            callback.onResponse(response.code(), response.message(), body,
                    response.isSuccessful() ? null : new IOException("HTTP " + response.code()));
        } catch (IOException e) {
            callback.onResponse(-1, e.getMessage(), null, e);
        }
    }
}
