/*
 * Plain data holder for one pop-up ad: page HTML, report URLs, link, size and ids. The four static
 * fields ending in 1 are shared across every instance.
 */
package com.dordavan.sdk;

import com.jalbedor.sdk.PopAd;

public class PopAdObject {
	public String page;
	public String clickReportUrl;
	public String displayReportUrl;
	public String link;
	public String publisherId;
	public int width = 0;
	public int height = 0;
	public String pvid;
	public String action;
	public String downloadcomplete;
	public String downloadstart;
	public String installcomplete;
	public String installstart;
	public PopAd.PopAdType adType;
	public String picSrcOriginal;
	public String picLocalPath;
	public static String installstart1;
	public static String installcomplete1;
	public static String downloadstart1;
	public static String downloadcomplete1;
}
