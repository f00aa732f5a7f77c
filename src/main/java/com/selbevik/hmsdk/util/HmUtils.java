package com.selbevik.hmsdk.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;

import com.selbevik.hmsdk.entity.AdData;
import com.selbevik.hmsdk.entity.Addition;
import com.selbevik.hmsdk.entity.Awaken;
import com.selbevik.hmsdk.entity.Clipboard;
import com.selbevik.hmsdk.entity.Function;
import com.selbevik.hmsdk.request.AdResponse;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * 工具类
 *
 */
public class HmUtils {
    /**
     * 解析广告数据
     *
     * @param response 解析结果的回调
     * @param json     服务器返回的json数据
     * @return 服务器返回数据封装
     */
    public static AdResponse parseAdData(AdResponse response, String json) {
        // Every path calls response.onResponse once and returns the same response object. Only
        // JSONException is caught, so malformed JSON is reported as error=true with code 400.
        // Other failures still escape to the caller: a missing "data" or array on success throws
        // NullPointerException, and a non-numeric placementId or action throws
        // NumberFormatException.
        try {
            AdData adData;
            List<String> images = new ArrayList<>();
            List<String> displayTracks = new ArrayList<>();
            List<String> clickTracks = new ArrayList<>();

            JSONObject dataObject = new JSONObject(json);

            // optBoolean yields false when "error" is absent, so a body without the key is parsed
            // as a successful ad.
            boolean error = dataObject.optBoolean("error");
            int errorCode = dataObject.optInt("errorCode");
            String errorMessage = dataObject.optString("errorMessage");
            if (!error) {
                JSONObject data = dataObject.optJSONObject("data");
                boolean prior = data.optBoolean("prior");
                String reqId = data.optString("reqId");
                String link = data.optString("link");
                String content = data.optString("content");
                String title = data.optString("title");
                String deepPackage = data.optString("deepPackage");
                String clipboard = data.optString("clipboard");
                boolean openExtention = data.optBoolean("openExtention");
                // placementId and action arrive as JSON strings and are parsed here; an empty
                // string such as "" or a value like "12a" throws NumberFormatException.
                int placementId = Integer.valueOf(data.optString("placementId"));
                int dataClickAction = Integer.valueOf(data.optString("action"));
                // "image", "displayTrack" and "clickTrack" must all be arrays on success. Element
                // order is kept, and optString turns non-string elements into their text form.
                JSONArray imagesArray = data.optJSONArray("image");
                // Deal With Images Data
                for (int i = 0; i < imagesArray.length(); i++) {
                    images.add(imagesArray.optString(i));
                }
                JSONArray displayTracksArray = data.optJSONArray("displayTrack");
                // Deal With DisplayTracks Data
                for (int i = 0; i < displayTracksArray.length(); i++) {
                    displayTracks.add(displayTracksArray.optString(i));
                }
                JSONArray clickTracksArray = data.optJSONArray("clickTrack");
                // Deal With ClickTracks Data
                for (int i = 0; i < clickTracksArray.length(); i++) {
                    clickTracks.add(clickTracksArray.optString(i));
                }
                Addition addition = null;
                // The "extention" object and its "awaken", "close" and "copy" children are read
                // only when openExtention is true; otherwise addition stays null.
                if (openExtention) {
                    JSONObject extention = data.optJSONObject("extention");
                    //唤起
                    JSONObject awaken = extention.optJSONObject("awaken");
                    boolean awakeOpen = awaken.optBoolean("open");
                    int awakeType = awaken.optInt("type");
                    ArrayList<String> awakeLink = new ArrayList<>();
                    JSONArray links = awaken.optJSONArray("link");
                    for (int i = 0; i < links.length(); i++) {
                        awakeLink.add(links.optString(i));
                    }
                    Awaken awaken1 = new Awaken(awakeOpen, awakeType, awakeLink);

                    //关闭按钮
                    JSONObject close = extention.optJSONObject("close");
                    boolean closeOpen = close.optBoolean("open");
                    int closeTime = close.optInt("time");
                    Function closeUtil = new Function(closeOpen, closeTime);

                    //剪切板
                    JSONObject copy = extention.optJSONObject("copy");
                    boolean copyOpen = copy.optBoolean("open");
                    String data1 = copy.optString("data");
                    int taoType = copy.optInt("tao_type");
                    Clipboard clipboard1 = new Clipboard(copyOpen, taoType, data1);

                    // copyOpen goes in twice: as its own argument and inside clipboard1.
                    addition = new Addition(awaken1, closeUtil, copyOpen, clipboard1);
                }
                adData = new AdData(prior, reqId, placementId, images, content, displayTracks, clickTracks, null, null, dataClickAction, link, title, deepPackage, clipboard, openExtention, addition);
                // The fourth callback argument is always 0 from this parser.
                response.onResponse(error, errorCode, errorMessage, 0, adData);
            } else {
                response.onResponse(error, errorCode, errorMessage, 0, null);
            }
        } catch (JSONException e) {
            Logger.error("Json解析异常");
            response.onResponse(true, 400, "Json解析异常", 0, null);
        }
        return response;
    }


    /**
     * 获取当前手机安装的apk包名，用;隔开
     *
     * @param context 上下文
     */
    public static String getInstalledPackageNames(Context context) {
        // Joins non-system package names with ';' and adds no trailing separator, e.g. "a.b;c.d".
        // Returns "" when nothing qualifies.
        StringBuilder result = new StringBuilder();
        List<String> packageNames = new ArrayList<>();
        try {
            List<PackageInfo> packageInfos = context.getPackageManager().getInstalledPackages(0);
            if (packageInfos != null) {
                for (int i = 0; i < packageInfos.size(); i++) {
                    if ((packageInfos.get(i).applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                        String packageName = packageInfos.get(i).applicationInfo.packageName;
                        // Repeated names are skipped, as are names containing "Service"
                        // (case-sensitive match).
                        if (!packageNames.contains(packageName) && !(packageName.contains("Service"))) {
                            packageNames.add(packageName);
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        // Any exception during the scan ends it quietly; names gathered before it are still
        // joined.
        for (int i = 0; i < packageNames.size(); i++) {
            if (i < packageNames.size() - 1) {
                result.append(packageNames.get(i)).append(";");
            } else {
                result.append(packageNames.get(i));
            }
        }
        return result.toString();
    }

    public static String getLastPathSegment(@NotNull String url) {
        String lastPath = "default";
        if (!TextUtils.isEmpty(url) && url.contains("/")) {
            lastPath = url.substring(url.lastIndexOf("/"), url.length());
        }
        return lastPath;
    }

    public static void installApk(Context context, File file) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            if (Build.VERSION.SDK_INT >= 28) {
                //28及以上版本
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Uri contentUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
                intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
            } else if (Build.VERSION.SDK_INT >= 24) {
                //24及以上版本
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Uri contentUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
                intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
            } else {
                //24以下版本
                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        } catch (Exception e) {
            Log.i("hmob", e.getMessage());
        }
    }

    /**
     * 根据概率确定是否展示广告
     *
     * @param rate 百分比概率
     */
    public static boolean rollProbability(float rate) {
        // rate is a percentage: 30 gives about a 0.30 chance, and 100 or more is always true
        // because Math.random() is below 1. The explicit zero check matters because Math.random()
        // can return 0.0, which would satisfy 0.0 <= 0.
        return !(rate == 0) && Math.random() <= rate * 0.01;
    }

    public static void showImage(@NotNull final GifImageView ivIcon, @NotNull String cacheUrl) {
        // The decoder is chosen only by a case-sensitive ".gif" suffix. A GIF that fails to load
        // leaves the previous drawable in place.
        if (cacheUrl.endsWith(".gif")) {
            try {
                ivIcon.setImageDrawable(new GifDrawable(cacheUrl));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            ivIcon.setImageBitmap(BitmapFactory.decodeFile(cacheUrl));
        }
    }

    /**
     * A click response supplies only "link" and "openExtention"; every other AdData field is null,
     * false or 0. As in parseAdData, a missing "data" on success is not caught.
     */
    public static AdResponse parseClickData(AdResponse response, String jsonData) {
        AdData adData;
        try {
            JSONObject dataJson = new JSONObject(jsonData);
            boolean error = dataJson.optBoolean("error");
            int errorCode = dataJson.optInt("errorCode");
            String errorMessage = dataJson.optString("errorMessage");
            if (!error) {
                JSONObject data = dataJson.optJSONObject("data");
                String link = data.optString("link");
                boolean openExtention = data.optBoolean("openExtention");
                adData = new AdData(false, null, 0, null, null, null, null, null, null, 0, link, null, null, null, openExtention, null);
                response.onResponse(error, errorCode, errorMessage, 0, adData);
            } else {
                response.onResponse(error, errorCode, errorMessage, 0, null);
            }
        } catch (JSONException e) {
            Logger.error("Json解析异常");
            response.onResponse(true, 400, "Json解析异常", 0, null);
        }
        return response;
    }

    /**
     * Applies the same filtering as getInstalledPackageNames and produces "package-label" entries,
     * e.g. "a.b-Foo;c.d-Bar". Both lists are appended together so their indices stay aligned.
     */
    public static String getInstalledAppLabels(Context context) {
        StringBuilder result = new StringBuilder();
        List<String> packageNames = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        try {
            PackageManager pm = context.getPackageManager();
            List<PackageInfo> packageInfos = pm.getInstalledPackages(0);
            if (packageInfos != null) {
                for (int i = 0; i < packageInfos.size(); i++) {
                    if ((packageInfos.get(i).applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                        String label = packageInfos.get(i).applicationInfo.loadLabel(pm).toString();
                        String packageName = packageInfos.get(i).applicationInfo.packageName;
                        if (!packageNames.contains(packageName) && !(packageName.contains("Service"))) {
                            packageNames.add(packageName);
                            labels.add(label);
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        for (int i = 0; i < packageNames.size(); i++) {
            if (i < packageNames.size() - 1) {
                result.append(packageNames.get(i) + "-" + labels.get(i)).append(";");
            } else {
                result.append(packageNames.get(i) + "-" + labels.get(i));
            }
        }
        return result.toString();
    }

    public static String getPathSuffix(@NotNull String url) {
        return PathHelper.getSuffix(url);
    }
}
