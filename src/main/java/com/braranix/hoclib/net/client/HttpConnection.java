/*
 * Opens a plain HttpURLConnection for the URL at construction; if the URL is malformed or opening
 * fails, the error is printed and getConnection() returns null.
 */
package com.braranix.hoclib.net.client;

import java.net.HttpURLConnection;
import java.net.URL;

public final class HttpConnection extends HttpClient {
	private HttpURLConnection	connection	= null;

	public HttpConnection(String url) {
		super();
		URL local;
		try {
			local = new URL(url);
			connection = (HttpURLConnection) local.openConnection();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected final HttpURLConnection getConnection() {
		return connection;
	}
}
