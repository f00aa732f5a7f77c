/*
 * Base JSON callback for SDK network requests that keeps the core callback's construction and
 * start behaviour. When a request finishes it calls handleResult with empty strings and null
 * values. A static helper estimates the current server time from two values stored in
 * ContextStore: a server-provided time and the elapsedRealtime at which it was recorded.
 */
package com.xm.sdk.ads.common.net.callback;

import android.app.Application;
import android.content.Context;
import android.os.SystemClock;

import com.my.sxg.core_framework.common.net.callback.JsonCallbackCore;
import com.my.sxg.core_framework.net.okhttputils.request.base.Request;
import com.my.sxg.core_framework.utils.ContextStore;
import com.my.sxg.core_framework.utils.ObjectUtils;
import com.my.sxg.core_framework.utils.lang.NumberHelper;
import com.xm.sdk.ads.global.WSSdkAds;

import java.lang.reflect.Type;

public abstract class JsonCallbackCtx<T> extends JsonCallbackCore<T> {

    public JsonCallbackCtx(Context context) {
        super(context);
    }

    public JsonCallbackCtx() {
    }

    @Override
    public void onFinish() {
        // Every finished request reaches handleResult with two empty strings and three nulls.
        handleResult("", "", null, null, null);
    }

    /**
     * Adds the time elapsed since the stored reading to the stored server time; for example stored
     * server time 1000000, stored elapsedRealtime 5000 and current elapsedRealtime 8000 give
     * "1003000".
     */
    public static String getServerTime() {
        Application context = WSSdkAds.getInstance().getContext();
        if (ObjectUtils.isNull((Object) context)) {
            return "";
        }
        long urlTime = NumberHelper.toLong(ContextStore.getValue(context, "com_xm_sdk_ads_time_url_time"));
        long urlTimeReal = NumberHelper.toLong(ContextStore.getValue(context, "com_xm_sdk_ads_time_url_time_real"));

        // A server time of 0 is accepted, but the recorded elapsedRealtime must be positive;
        // otherwise an empty string means no estimate.
        if (urlTime < 0 || urlTimeReal <= 0) {
            return "";
        }
        // server time(标准时间) = 服务器响应时间（接口数据）+ （当期系统时间 - 解析到时间的系统时间）
        return (urlTime + (SystemClock.elapsedRealtime() - urlTimeReal)) + "";
    }

    @Override
    public void onStart(Request<? extends Request> request) {
        super.onStart(request);
    }

    @Override
    public T parseData(String body, Class<T> clazz) {
        return null;
    }

    @Override
    public T parseDataByType(String body, Type clazz) {
        return null;
    }

    @Override
    public Class<T> getDataClass() {
        // Reports String as the data class for every subclass, whatever T is.
        return (Class<T>) String.class;
    }

    @Override
    public boolean isEnabled() {
        return super.isEnabled();
    }
}
