package com.braranix.hoclib.net.client;

/**
 * Base of a request's result: the HTTP status and the body text.
 */
public class Analytics {
	public int statusCode;
	public String body;
}
