/*
 * Runs an AdView's banner work on its handler thread. It handles two message codes. Message 256
 * drives a repeating ad request timer. Message 261 loads a fetched AdData's HTML into the view's
 * front WebView on the first ad and its back WebView on later ones, sharing the view's single
 * AdWebClient between them.
 */
package com.braranix.hoclib.adlib;

import android.os.Handler;
import android.os.Message;

final class AdViewHandler extends Handler {

    final AdView adView;

    AdViewHandler(AdView param) {
        adView = param;
    }

    @Override
    public final void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            // The request loop stops when requestInterval is -1. Otherwise a request is sent only
            // while the banner has window focus, but the timer is rescheduled either way so
            // polling resumes once focus returns.
            case 256:
                if (adView.requestInterval != -1) {
                    if (adView.adbanner.hasWindowFocus()) {
                        adView.sendADRequest();
                    }
                    // Pending 256 messages are cleared before rescheduling so only one timer is
                    // ever queued. The interval is in seconds, so 30 becomes a 30000 ms delay.
                    adView.mHandler.removeMessages(256);
                    adView.mHandler.sendEmptyMessageDelayed(256, adView.requestInterval * 1000);
                }

                break;
            case 261:
                // msg.obj must hold an AdData for this code, or the cast throws.
                AdData ad = (AdData) msg.obj;
                String html = ad.html;
                if (ad.adType == 12) {
                    html = "<!DOCTYPE html>\n" + "<html id=\"html\">\n" + "<head>\n" + "<meta charset=\"UTF-8\">\n" + "<meta name=\"viewport\" content=\"width=device-width, user-scalable=no, initial-scale=1.0, maximum-scale=1.0, minimum-scale=1.0\" />\n"
                            + "<meta HTTP-EQUIV=\"pragma\" CONTENT=\"no-cache\">\n"
                            + "</head>\n" + "<body>" + html + "</body>\n" + "</html>";
                }

                // The first ad creates and configures the front WebView. Every later ad goes to
                // the back WebView and leaves the front untouched.
                if (adView.frontWebView == null) {
                    adView.frontWebView = new AdWebView(adView.contextWeakReference.get());
                    adView.adWebClient.setAd(ad);
                    adView.frontWebView.setAd(ad);
                    adView.frontWebView.getSettings().setSupportZoom(false);
                    // A fully transparent colour (alpha 0), so the banner's background shows
                    // through the page.
                    adView.frontWebView.setBackgroundColor(0x00000000);
                    adView.frontWebView.setWebViewClient(adView.adWebClient);
                    adView.frontWebView.setWebChromeClient(adView.new AdWebChromeClient());
                    adView.frontWebView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
                    if (adView.adListener != null)
                        adView.frontWebView.setBannerListener(adView.adListener);
                } else {
                    // The back WebView is created once and reused. Its client, chrome client, ad
                    // and listener are set again for each ad.
                    if (adView.backWebView == null) {
                        adView.backWebView = new AdWebView(adView.contextWeakReference.get());
                        adView.backWebView.setBackgroundColor(0x00000000);
                        adView.backWebView.getSettings().setSupportZoom(false);
                    }
                    // The shared client is pointed at the new ad before loading, because its URL
                    // handling reads the ad it last received.
                    adView.adWebClient.setAd(ad);
                    adView.backWebView.setAd(ad);
                    adView.backWebView.setWebViewClient(adView.adWebClient);
                    adView.backWebView.setWebChromeClient(adView.new AdWebChromeClient());
                    adView.backWebView.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
                    if (adView.adListener != null)
                        adView.backWebView.setBannerListener(adView.adListener);
                }

                break;
        }

    }
}
