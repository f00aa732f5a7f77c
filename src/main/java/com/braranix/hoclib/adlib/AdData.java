package com.braranix.hoclib.adlib;

import java.util.ArrayList;

/**
 * One ad as AdParser reads it. adType 12 is an HTML snippet that AdViewHandler wraps in a page;
 * clickMode 1 opens AdActivity, 2 downloads.
 */
public class AdData {
    public int code;
    public String message;

    public int adType;
    public int clickMode;
    public String url;
    public String interval;
    public String text;
    public String html;
    public String title;
    public String description;
    public String adId;
    public String name;
    public String icon;
    public String deepLink;
    public String packageName;
    public String packageSize;

    public ArrayList<String> winUrls = new ArrayList<String>();
    public ArrayList<String> showUrls = new ArrayList<String>();
    public ArrayList<String> loadUrls = new ArrayList<String>();
    public ArrayList<String> deepLinkUrls = new ArrayList<String>();
    public ArrayList<String> viewUrls = new ArrayList<String>();
    public ArrayList<String> requestUrls = new ArrayList<String>();
    public ArrayList<String> openUrls = new ArrayList<String>();
    public ArrayList<String> clickUrls = new ArrayList<String>();
    public ArrayList<String> downloadStartUrls = new ArrayList<String>();
    public ArrayList<String> downloadEndUrls = new ArrayList<String>();

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{code=" + code + ", message=" + message + ", adId=" + adId
                + ", adType=" + adType + ", clickMode=" + clickMode + ", title=" + title + ", url=" + url
                + ", interval=" + interval + ", deepLink=" + deepLink + ", package=" + packageName
                + ", showUrls=" + showUrls + ", clickUrls=" + clickUrls + "}";
    }
}
