/*
 * Loads book-source rules from JSON, either from the app's assets or from a path on disk, using
 * one shared Gson instance. getRule and getLocalFileRule open the stream, return null if opening
 * fails, parse through fromJson, and close the stream in a finally block. The getMagnetRule
 * overloads index a rule list by book source URL.
 */
package com.lorsalix.myreader.JavaEngine.utils;

import android.content.Context;

import com.lorsalix.myreader.JavaEngine.model.bean.BookSourceBean;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GsonUtil {
    private static Gson mGson = new Gson();

    /**
     * 磁力搜索解析规则
     *
     * @param fileName 文件名
     */
    public static Map<String, BookSourceBean> getMagnetRule(Context context, String fileName) {
        // LinkedHashMap keeps the rules in file order. A duplicate URL replaces the earlier bean's
        // value but keeps that bean's position.
        Map<String, BookSourceBean> map = new LinkedHashMap<>();
        List<BookSourceBean> list = getRule(context, fileName);
        for (BookSourceBean bookSourceBean : list) {
            map.put(bookSourceBean.getBookSourceUrl(), bookSourceBean);
        }
        return map;
    }

    public static Map<String, BookSourceBean> getMagnetRule(List<BookSourceBean> list) {
        Map<String, BookSourceBean> map = new LinkedHashMap<>();
        for (BookSourceBean bookSourceBean : list) {
            map.put(bookSourceBean.getBookSourceUrl(), bookSourceBean);
        }
        return map;
    }

    public static List<BookSourceBean> getRule(Context context, String fileName) {
        InputStream inputStream = null;
        try {
            inputStream = context.getApplicationContext().getAssets().open(fileName);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        try {
            // The anonymous TypeToken subclass captures List<BookSourceBean>, so Gson builds beans
            // rather than generic maps.
            return fromJson(inputStream, new TypeToken<List<BookSourceBean>>() {
            });
        } finally {
            // Runs after parsing finishes or throws, so the asset stream is closed in both cases.
            closeQuietly(inputStream);
        }
    }


    public static List<BookSourceBean> getLocalFileRule(String fileName) {

        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(new File(fileName));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        try {
            return fromJson(inputStream, new TypeToken<List<BookSourceBean>>() {
            });
        } finally {
            closeQuietly(inputStream);
        }
    }

    private static void closeQuietly(InputStream inputStream) {
        if (inputStream == null) {
            return;
        }
        try {
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * 按UTF-8读取输入流并解析JSON
     */
    public static <T> T fromJson(InputStream json, TypeToken<T> typeToken) {
        T o = null;
        try {
            // Only the encoding exception is caught here. Gson parse errors propagate to the
            // caller, unlike the String overload below. The reader is not closed; the callers
            // above close the underlying stream.
            o = mGson.fromJson(new InputStreamReader(json, "UTF-8"), typeToken.getType());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return o;
    }


    /**
     * 解析JSON字符串，出错时返回null
     */
    public static <T> T fromJson(String json, TypeToken<T> typeToken) {
        T o = null;
        try {
            // Any exception, including malformed JSON, is caught, and the method returns null.
            o = mGson.fromJson(json, typeToken.getType());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return o;
    }
}
