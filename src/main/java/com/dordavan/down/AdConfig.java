package com.dordavan.down;

/**
 * Which ad kinds have a download or install whose completion is still to be reported, and the
 * report URLs of the info and banner ads (several joined with a full-width tilde "～"). An ad kind
 * reports only while its tag holds its name ("splash", "info", "popad", "banner").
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
