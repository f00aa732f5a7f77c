/*
 * Intercepts page events and link clicks inside ad WebViews. Page start and finish go to an
 * optional AdPageListener. A tapped link is routed, in order, to the ad's deep link, an APK
 * download, the in-app AdActivity browser, an external viewer, or back to the WebView. Clicks fire
 * the ad's tracking URLs and, on some paths, an AdReport. setAd must be called before any link is
 * followed, because shouldOverrideUrlLoading reads the current ad without a null check.
 */
package com.braranix.hoclib.adlib;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.braranix.hoclib.adlib.net.AdRequestSender;
import com.braranix.hoclib.adlib.utils.AdLog;
import com.braranix.hoclib.adlib.utils.AdReport;
import com.braranix.hoclib.adlib.utils.AdReporter;
import com.braranix.hoclib.adlib.utils.FileChecks;

import java.util.ArrayList;

final class AdWebClient extends WebViewClient {
    public AdPageListener listener;
    /**
     * Replaced on each setAd call; when one client serves several WebViews, the most recently set
     * ad applies to all of them.
     */
    private AdData ad;
    private Context context;

    public void setAd(AdData ad)
    {
        this.ad = ad;
    }

    public AdWebClient(Context context) {
        super();
        this.context = context;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (listener != null) {
            listener.onFinished();
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // Loads of about:blank do not trigger onStarted, though onPageFinished still notifies for
        // them.
        if (url.equals("about:blank")) {
            return;
        }
        if (listener != null)
            listener.onStarted();
    }

    /**
     * @param context 上下文
     * @param ad      广告对象
     * @param urlToGo 点击广告后的目标url
     */
    private static void reportAdClick(Context context, AdData ad, String urlToGo)
    {
        try
        {
            AdReport AdReport = new AdReport();
            AdReport.clickUrl = urlToGo;
            if (!TextUtils.isEmpty(ad.adId))
                AdReport.adId = ad.adId;
            AdReport.showUrls = AdUtils.join(ad.showUrls);
            AdReport.openUrls = AdUtils.join(ad.openUrls);
            AdReport.winUrls = AdUtils.join(ad.winUrls);
            AdReport.type = 0;
            if (TextUtils.isEmpty(ad.name))
            {
                AdReport.name = ad.title;
            }
            else
            {
                AdReport.name = ad.name;
            }

            AdReport.setPackageName(context.getPackageName());
            AdReport.dayKey = DeviceInfo.getYearDayKey();
            AdReport.loadUrls = AdUtils.join(ad.loadUrls);
            AdReport.viewUrls = AdUtils.join(ad.viewUrls);
            AdReporter.send(context, AdReport);
        }
        catch (Exception localException) {
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String urls) {
        // Cleared on every navigation attempt, before any early return.
        AdFlags.set(false);
        // Type 12 ads block all navigation inside the WebView and trigger no tracking.
        if (ad.adType == 12)
        {
            return true;
        }
        try {

            final String url = urls;
            AdLog.log("AdWebClient --> ", url);
            Uri uri = Uri.parse(urls);
            // A URL with no scheme makes getScheme return null. The resulting exception is caught
            // and the load falls through to the default handling.
            String scheme = uri.getScheme().toLowerCase();

            // A deep link takes priority over the clicked URL, but only when some app can resolve
            // it. Otherwise routing continues with the clicked URL.
            if (!TextUtils.isEmpty(ad.deepLink)) {
                Intent intent = new Intent("android.intent.action.VIEW",
                        Uri.parse(ad.deepLink));
                if (FileChecks.canResolve(context, intent)) {
                    sendTrackingUrls(ad.deepLinkUrls);
                    // 32768 is FLAG_ACTIVITY_CLEAR_TASK and 268435456 is FLAG_ACTIVITY_NEW_TASK.
                    // The new-task flag lets startActivity run from a non-Activity context.
                    intent.addFlags(32768);
                    intent.addFlags(268435456);
                    context.startActivity(intent);
                    return true;
                }
            }
            // Only http and https clicks are routed here, and any other scheme without a usable
            // deep link is left to the WebView.
            if (scheme.equals("http") || scheme.equals("https")) {
                sendTrackingUrls(ad.clickUrls);

                // 下载
                if (uri.getPath().toLowerCase().endsWith(".apk")
                        || ad.clickMode == 2) {
                    reportAdClick(context, ad, urls);
                    AdUtils.showToast(context, "正在下载中...请稍候!");

                    Bundle bundle = new Bundle();
                    bundle.putString(AdKeys.KEY_URL, urls);
                    bundle.putString(AdKeys.EXTRA_AD_ID, ad.adId);
                    DownloadService.start(context, "b", bundle);
                    AdLog.log(AdWebClient.class.getSimpleName(), ad.toString());

                    return true;
                } else {

                    // 启用内置浏览器
                    if (!TextUtils.isEmpty(ad.url) || ad.clickMode == 1) {
                        Intent intent = new Intent(context, AdActivity.class);
                        intent.putExtra("url", TextUtils.isEmpty(ad.url) ? urls : ad.url);
                        if (!TextUtils.isEmpty(ad.adId)) {
                            reportAdClick(context, ad, urls);
                            intent.putExtra(AdKeys.EXTRA_AD_ID,
                                    ad.adId);
                        }
                        context.startActivity(intent);
                        return true;
                    } else {
                        Intent intent = new Intent("android.intent.action.VIEW",
                                Uri.parse(urls));
                        // Otherwise an external app is tried, and when none can handle the URL the
                        // in-app AdActivity is used as the fallback.
                        if (FileChecks.canResolve(context, intent)) {
                            intent.addFlags(32768);
                            intent.addFlags(268435456);
                            context.startActivity(intent);
                            return true;
                        }
                        Intent intent1 = new Intent(context, AdActivity.class);
                        intent1.putExtra("url", urls);
                        context.startActivity(intent1);
                        return true;
                    }
                }
            }

        } catch (Exception localException) {
            localException.printStackTrace();
        }
        return super.shouldOverrideUrlLoading(view, urls);
    }

    /**
     * Sends each tracking URL with request code 261, skipping any URL that contains both the
     * IT_CLK_PNT_DOWN_X and IT_CLK_PNT_DOWN_Y markers. An exception stops the remaining URLs in
     * the list.
     */
    private static void sendTrackingUrls(ArrayList<String> trackingUrls) {
        try {
            for (String url : trackingUrls) {
                if (url.contains("IT_CLK_PNT_DOWN_X")
                        && url.contains("IT_CLK_PNT_DOWN_Y")) {
                } else
                    AdRequestSender.send(url, 261, new AdRequestCallback(), null);
            }
        } catch (Exception localException1) {
            localException1.printStackTrace();
        }
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        super.onLoadResource(view, url);
    }
}
