/*
 * Builds a body-less request, which HttpClient sends as a GET whose reply is saved to a file, and
 * passes the outcome to a ResponseCallback as a Response. Success and failure produce the same
 * kind of Response, told apart only by statusCode and body.
 */
package com.braranix.hoclib.net.request;

import com.braranix.hoclib.net.client.Request;
import com.braranix.hoclib.net.client.ResponseCallback;

public class GetRequest extends Request {
	private static final String logTag = GetRequest.class.getName();

	private ResponseCallback<Response> callback;
	private static String defaultBaseUrl = "";

	public GetRequest(ResponseCallback<Response> callback) {
		// The argument becomes the path, and an empty default leaves the URL as the shared base
		// URL alone until setPath is called.
		super(defaultBaseUrl);
		this.callback = callback;
	}

	/**
	 * Changes the base URL shared by every Request, not just this one.
	 */
	public final GetRequest setBaseUrl(String baseUrl) {
		setGlobalBaseUrl(baseUrl);
		return this;
	}

	public final GetRequest setPath(String path) {
		setRequestPath(path);
		return this;
	}

	@Override
	public final String getUrl() {
		return getFullUrl();
	}

	@Override
	protected final void onSuccess(int statusCode, String response) {
		Response res = new Response();
		res.body = response;
		res.statusCode = statusCode;
		if (callback != null) {
			callback.onResponse(res);
		}
	}

	@Override
	protected final void onFailure(int statusCode, String response) {
		Response res = new Response();
		res.body = response;
		res.statusCode = statusCode;
		if (callback != null) {
			callback.onResponse(res);
		}
	}
}
