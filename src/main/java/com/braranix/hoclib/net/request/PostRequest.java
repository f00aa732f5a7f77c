/*
 * Builds a POST whose body is an encrypted JSON object of string pairs, optionally adds an
 * Authorization token, and decrypts the reply before handing it to the ResponseCallback. The same
 * Cipher instance encrypts the body, supplies the token and decrypts the response, while failure
 * replies are passed on without decryption.
 */
package com.braranix.hoclib.net.request;

import com.braranix.hoclib.config.Config;
import com.braranix.hoclib.crypto.Cipher;
import com.braranix.hoclib.net.client.Request;
import com.braranix.hoclib.net.client.ResponseCallback;
import com.braranix.hoclib.net.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PostRequest extends Request {
	private static final String logTag = PostRequest.class.getName();

	private ResponseCallback<Response> callback;
	private Cipher cipher;
	private static String defaultBaseUrl = Config.defaultUrl;

	public PostRequest(ResponseCallback<Response> callback) {
		// Config.defaultUrl is passed as the path, so it is appended to the shared base URL rather
		// than replacing it.
		super(defaultBaseUrl);
		this.callback = callback;
		cipher = new Cipher();
	}

	public final PostRequest setBaseUrl(String baseUrl) {
		setGlobalBaseUrl(baseUrl);
		return this;
	}

	public final PostRequest setPath(String path) {
		setRequestPath(path);
		return this;
	}

	/**
	 * Pairs with an empty key or value are left out, and the encrypted JSON text replaces any
	 * earlier body; setting a body is what makes HttpClient send a POST rather than a GET.
	 */
	public final PostRequest setJsonParams(HashMap<String, String> params) {
		JSONObject jsonObject = new JSONObject();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			if (!StringUtils.isEmpty(entry.getKey())
					&& !StringUtils.isEmpty(entry.getValue())) {
				try {
					jsonObject.put(entry.getKey(), entry.getValue());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		body = StringUtils.toBytes(cipher.encrypt(jsonObject.toString()));
		return this;
	}

	/**
	 * HttpClient only sends the Authorization header if StringUtils.isEmpty reports the token as
	 * non-empty.
	 */
	public final PostRequest addAuthorization() {
		String token = cipher.token();
		headers.put("Authorization", token);
		return this;
	}

	@Override
	public final String getUrl() {
		return getFullUrl();
	}

	@Override
	protected final void onSuccess(int statusCode, String response) {
		// Only non-empty replies reach here, because RequestCallback filters out empty ones and
		// catches and prints any exception thrown by decrypt.
		String text = cipher.decrypt(response);
		Response res = new Response();
		res.statusCode = statusCode;
		res.body = text;
		if (callback != null) {
			callback.onResponse(res);
		}
	}

	@Override
	protected final void onFailure(int statusCode, String response) {
		String text = response;
		Response res = new Response();
		res.statusCode = statusCode;
		res.body = text;
		if (callback != null) {
			callback.onResponse(res);
		}
	}
}
