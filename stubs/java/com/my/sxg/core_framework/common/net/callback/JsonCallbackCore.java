package com.my.sxg.core_framework.common.net.callback;

import android.app.Activity;
import android.content.Context;

import com.my.sxg.core_framework.net.okhttputils.request.base.Request;
import com.my.sxg.core_framework.utils.ActivityUtil;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * STAND-IN, not the library's code: the JSON callback of core_framework (no registry serves it).
 * {@link Request#execute} calls onStart, then gives the answer to {@link #onResponse}: the body is
 * parsed by the subclass's parseData (or parseDataByType when it names no class) and passed to
 * handleResult, then onFinish runs. Answers for a screen that is gone are dropped.
 */
public abstract class JsonCallbackCore<T> {

    protected Context context;

    public JsonCallbackCore() {
    }

    public JsonCallbackCore(Context context) {
        this.context = context;
    }

    public void onStart(Request<? extends Request> request) {
    }

    public void onFinish() {
    }

    /** False once the activity that made the request is finishing or destroyed. */
    public boolean isEnabled() {
        return !(context instanceof Activity) || !ActivityUtil.isDestroyed((Activity) context);
    }

    public abstract T parseData(String body, Class<T> clazz);

    public abstract T parseDataByType(String body, Type type);

    public abstract Class<T> getDataClass();

    /** The result: HTTP code, message, parsed data, raw body and failure (null on success). */
    public void handleResult(String code, String message, Object data, Object body, Object error) {
    }

    public void onResponse(int code, String message, String body, Throwable error) {
        if (isEnabled()) {
            Object data = null;
            if (error == null) {
                Class<T> clazz = getDataClass();
                data = clazz != null ? parseData(body, clazz) : parseDataByType(body, dataType());
            }
            handleResult(String.valueOf(code), message, data, body, error);
        }
        onFinish();
    }

    /** The T that the subclass gives its super class. */
    private Type dataType() {
        Type type = getClass().getGenericSuperclass();
        return type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[0] : String.class;
    }
}
