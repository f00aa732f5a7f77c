package com.dordavan.down;

/**
 * What the download and install receivers report for: each ad type's tag ("splash", "info",
 * "popad", "banner" while an ad of that type awaits its download or install, "" otherwise), the
 * info and banner ads' report URLs (joined with "～"), and whether each report is still due.
 * The ad that starts a download sets them.
 */
public class AdConfig {
    public static String splashTag = "";
    public static String infoTag = "";
    public static String popTag = "";
    public static String bannerTag = "";

    public static String infoDownloadCompleteUrls = "";
    public static String bannerDownloadCompleteUrls = "";
    public static String infoInstallCompleteUrls = "";
    public static String bannerInstallCompleteUrls = "";

    public static boolean splashDownloadPending;
    public static boolean infoDownloadPending;
    public static boolean popDownloadPending;
    public static boolean bannerDownloadPending;
    public static boolean splashInstallPending;
    public static boolean infoInstallPending;
    public static boolean popInstallPending;
    public static boolean bannerInstallPending;
}
