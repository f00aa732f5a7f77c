package com.jalbedor.sdk;

/**
 * The SDK's URL list (the "detail" of the config reply, see URLUtils).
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
