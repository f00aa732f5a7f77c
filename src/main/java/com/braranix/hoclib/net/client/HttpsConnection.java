/*
 * Opens an HttpsURLConnection for the URL and gives it a socket factory from a TLS SSLContext
 * built with default key managers, trust managers and randomness. Any failure is printed and
 * leaves connection null, which HttpClient treats as nothing to send.
 */
package com.braranix.hoclib.net.client;

import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public final class HttpsConnection extends HttpClient {
	private HttpsURLConnection	connection	= null;
	private SSLContext sslcontext = null;

	public HttpsConnection(String url) {
		super();
		try {
			sslcontext	= SSLContext.getInstance("TLS");
			sslcontext.init(null ,		// Key Manager List
							null,	// Trust Manager List (platform default)
						    null);			// Secure Random

			URL local = new URL(url);
			// For a non-https URL the cast throws before assignment, and the generic catch below
			// leaves connection null.
			connection = (HttpsURLConnection) local.openConnection();

			connection.setSSLSocketFactory(sslcontext.getSocketFactory());
		} catch (KeyManagementException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected final HttpURLConnection getConnection() {
		return connection;
	}
}
