package com.braranix.hoclib.adlib.utils;

/**
 * One event of an ad (type 0: click) as sent by AdReporter; the URL lists are joined by AdUtils.
 */
public final class AdReport {
    public int type;
    public String adId;
    public String name;
    public String clickUrl;
    public String dayKey;
    public String showUrls;
    public String openUrls;
    public String winUrls;
    public String loadUrls;
    public String viewUrls;
    String packageName;

    public final void setPackageName(String packageName) {
        this.packageName = packageName;
    }
}
