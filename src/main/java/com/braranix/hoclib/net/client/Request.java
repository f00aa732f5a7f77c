/*
 * Holds one HTTP call's path, cookie params, headers, optional body and a RequestCallback that
 * relays results to the subclass's onSuccess and onFailure. The base URL is a static shared by
 * every Request, so setting it through any subclass changes the full URL of every request that
 * resolves its URL afterwards.
 */
package com.braranix.hoclib.net.client;

import com.braranix.hoclib.config.Config;
import com.braranix.hoclib.net.util.StringUtils;

import java.util.HashMap;

public abstract class Request {
	private static final String logTag = Request.class.getName();

	public String url;
	public HashMap<String, String> params;
	public HashMap<String, String> headers;
	public ResponseHandler responseHandler;
	protected String path;
	protected long timestamp;
	public byte[] body;
	public boolean enabled;
	protected static String globalBaseUrl = Config.globalUrl;

	protected abstract String getUrl();

	protected abstract void onSuccess(int statusCode, String response);

	protected abstract void onFailure(int statusCode, String response);

	// Init
	protected Request(String path) {
		this.params = new HashMap<String, String>();
		this.headers = new HashMap<String, String>();
		this.path = "";
		this.timestamp = 0;
		this.body = null;
		this.enabled = false;
		this.responseHandler = new RequestCallback(this);

		// A null or empty path is stored as "", so getFullUrl() gives just the base URL.
		if (StringUtils.isEmpty(path)) {
			this.path = "";
		} else {
			this.path = path;
		}
	}

	protected final String getFullUrl() {
		return globalBaseUrl + path;
	}

	protected static void setGlobalBaseUrl(String url) {
		globalBaseUrl = url;
	}

	protected final void setRequestPath(String path) {
		this.path = path;
	}
}
