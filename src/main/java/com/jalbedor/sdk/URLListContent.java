package com.jalbedor.sdk;

/**
 * The SDK's URL list (URLUtils): where banners, pop-up ads, info ads and logs are asked for.
 */
public class URLListContent {
	public String burl;
	public String purl;
	public String rurl;
	public String hsburl;
	public String iurl;
	public String logurl;
	public long syncafter;
	public String popadurl;
	public String djs;
	public String feedbackurl;
}
