package com.jalbedor.sdk;

import android.net.Uri;

/**
 * One ad request: the ad address from the URL list with the ad location (lid) and the
 * publisher (Utils.APP_KEY) added.
 */
public class AdRequest {
	private final String url;
	private final String lid;

	/**
	 * @param url the ad address from the URL list (burl, iurl, ...)
	 * @param lid the ad location id
	 */
	public AdRequest(String url, String lid) {
		this.url = url;
		this.lid = lid;
	}

	public String getRequestURL() {
		Uri.Builder builder = Uri.parse(url).buildUpon();
		if (lid != null) builder.appendQueryParameter("lid", lid);
		if (Utils.APP_KEY != null) builder.appendQueryParameter("publisherID", Utils.APP_KEY);
		return builder.build().toString();
	}

	/** No request of this SDK asks for a video. */
	public boolean isVideoRequest() {
		return false;
	}
}
