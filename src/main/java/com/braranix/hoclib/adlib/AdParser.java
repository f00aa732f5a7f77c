/*
 * Turns an ad response JSON into an AdData and logs both the raw input and the resulting object.
 * The top-level object gives the code and message, and the nested data object gives the ad's
 * content, type, click mode and tracking URL lists. Unlike the detail parser, several scalar
 * fields are read only when their key exists, and deep-link tracking URLs are read instead of
 * video event lists. Any failure is caught, and the object is returned with whatever was filled in
 * before it.
 */
package com.braranix.hoclib.adlib;

import com.braranix.hoclib.adlib.utils.AdLog;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AdParser extends BaseParser<AdData> {

    @Override
    public final Object parse(Object jsonString) {
        // toString is called before the try block, so a null argument throws NullPointerException
        // to the caller instead of yielding an empty AdData.
        AdLog.log(AdParser.class.getSimpleName(), jsonString.toString());
        AdData ad = new AdData();

        try {
            JSONObject jsonObject = new JSONObject(String.valueOf(jsonString));

            ad.code = getInt(jsonObject, AdKeys.KEY_CODE);
            ad.message = getString(jsonObject, AdKeys.KEY_MESSAGE);
            // A missing or non-object data key throws here. The result then carries only code and
            // message.
            JSONObject ad_jsonObject = jsonObject.getJSONObject(AdKeys.KEY_DATA);

            ad.url = getString(ad_jsonObject, AdKeys.KEY_URL);

            // Each list is filled only when its array key exists, appending elements in order. An
            // empty array adds nothing.
            if (ad_jsonObject.has(AdKeys.KEY_WIN_URLS)) {
                JSONArray array = ad_jsonObject.getJSONArray(AdKeys.KEY_WIN_URLS);
                for (int i = 0; i < array.length(); i++)
                    ad.winUrls.add(array.getString(i));
            }
            if (ad_jsonObject.has(AdKeys.KEY_SHOW_URLS)) {
                JSONArray track = ad_jsonObject.getJSONArray(AdKeys.KEY_SHOW_URLS);
                for (int i = 0; i < track.length(); i++)
                    ad.showUrls.add(track.getString(i));
            }
            if (ad_jsonObject.has(AdKeys.KEY_LOAD_URLS)) {
                JSONArray track = ad_jsonObject.getJSONArray(AdKeys.KEY_LOAD_URLS);
                for (int i = 0; i < track.length(); i++)
                    ad.loadUrls.add(track.getString(i));
            }
            if (ad_jsonObject.has(AdKeys.KEY_DEEPLINK_URLS)) {
                JSONArray track = ad_jsonObject.getJSONArray(AdKeys.KEY_DEEPLINK_URLS);
                for (int i = 0; i < track.length(); i++)
                    ad.deepLinkUrls.add(track.getString(i));
            }

            ad.adType = getInt(ad_jsonObject, AdKeys.KEY_AD_TYPE);
            ad.clickMode = getInt(ad_jsonObject, AdKeys.KEY_CLICK_MODE);
            ad.interval = getValue(ad_jsonObject, AdKeys.KEY_INTERVAL);
            ad.text = getString(ad_jsonObject, AdKeys.KEY_TEXT);
            ad.html = getString(ad_jsonObject, AdKeys.KEY_HTML);
            ad.title = getString(ad_jsonObject, AdKeys.KEY_TITLE);
            ad.description = getString(ad_jsonObject, AdKeys.KEY_DESCRIPTION);
            ad.adId = getString(ad_jsonObject, AdKeys.KEY_AD_ID);

            if (ad_jsonObject.has(AdKeys.KEY_VIEW_URLS)) {
                JSONArray impressionUrls = ad_jsonObject.getJSONArray(AdKeys.KEY_VIEW_URLS);
                for (int i = 0; i < impressionUrls.length(); i++)
                    ad.viewUrls.add(impressionUrls.getString(i));
            }
            // name, icon, deepLink, packageName and packageSize are set only when their key is
            // present, so an absent key leaves the AdData default untouched instead of taking the
            // getter's value.
            if (ad_jsonObject.has(AdKeys.KEY_NAME)) {
                ad.name = getString(ad_jsonObject, AdKeys.KEY_NAME);
            }
            if (ad_jsonObject.has(AdKeys.KEY_ICON)) {
                ad.icon = getString(ad_jsonObject, AdKeys.KEY_ICON);
            }

            if (ad_jsonObject.has(AdKeys.KEY_DEEPLINK)) {
                ad.deepLink = getString(ad_jsonObject, AdKeys.KEY_DEEPLINK);
            }

            if (ad_jsonObject.has(AdKeys.KEY_REQUEST_URLS)) {
                JSONArray urls = ad_jsonObject.getJSONArray(AdKeys.KEY_REQUEST_URLS);
                for (int i = 0; i < urls.length(); i++)
                    ad.requestUrls.add(urls.getString(i));
            }
            if (ad_jsonObject.has(AdKeys.KEY_OPEN_URLS)) {
                JSONArray urls = ad_jsonObject.getJSONArray(AdKeys.KEY_OPEN_URLS);
                for (int i = 0; i < urls.length(); i++)
                    ad.openUrls.add(urls.getString(i));
            }
            if (ad_jsonObject.has(AdKeys.KEY_CLICK_URLS)) {
                JSONArray urls = ad_jsonObject.getJSONArray(AdKeys.KEY_CLICK_URLS);
                for (int i = 0; i < urls.length(); i++)
                    ad.clickUrls.add(urls.getString(i));
            }

            if (ad_jsonObject.has(AdKeys.KEY_PACKAGE)) {
                ad.packageName = getString(ad_jsonObject, AdKeys.KEY_PACKAGE);
            }
            if (ad_jsonObject.has(AdKeys.KEY_PACKAGE_SIZE)) {
                ad.packageSize = getValue(ad_jsonObject, AdKeys.KEY_PACKAGE_SIZE);
            }
            if (ad_jsonObject.has(AdKeys.KEY_DOWNLOAD_START_URLS)) {
                JSONArray urls = ad_jsonObject.getJSONArray(AdKeys.KEY_DOWNLOAD_START_URLS);
                for (int i = 0; i < urls.length(); i++)
                    ad.downloadStartUrls.add(urls.getString(i));
            }
            if (ad_jsonObject.has(AdKeys.KEY_DOWNLOAD_END_URLS)) {
                JSONArray urls = ad_jsonObject.getJSONArray(AdKeys.KEY_DOWNLOAD_END_URLS);
                for (int i = 0; i < urls.length(); i++)
                    ad.downloadEndUrls.add(urls.getString(i));
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Logged after the catch, so the object is logged whether parsing finished or stopped
        // early.
        AdLog.log(AdParser.class.getSimpleName(), " ad " + ad.toString());
        return ad;
    }

}
