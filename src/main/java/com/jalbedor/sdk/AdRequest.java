package com.jalbedor.sdk;

import android.content.Context;

import java.net.URLEncoder;

/**
 * One ad request: the ad position (lid) and whether it is a banner (sent to the URL list's burl)
 * or an info ad (sent to its iurl).
 */
public class AdRequest {
	private final Context context;
	private final String lid;
	private final boolean banner;

	public AdRequest(Context context, String lid, boolean banner) {
		this.context = context.getApplicationContext();
		this.lid = lid;
		this.banner = banner;
	}

	/** The ad server's address for this request, from the URL list; throws when there is none. */
	public String getRequestURL() throws Exception {
		URLListContent urls = URLUtils.getURLList(context, System.currentTimeMillis(),
				Utils.getDefaultUserAgentString(context));
		String base = urls == null ? null : banner ? urls.burl : urls.iurl;
		if (base == null || base.length() == 0) {
			throw new RequestException("No ad URL", null);
		}
		return base + (base.contains("?") ? "&" : "?") + "lid=" + URLEncoder.encode(lid == null ? "" : lid, "UTF-8");
	}

	public boolean isVideoRequest() {
		return false;
	}
}
