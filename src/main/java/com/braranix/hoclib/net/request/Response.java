/*
 * Plain Analytics subclass with no members of its own; the request classes fill in its statusCode
 * and body.
 */
package com.braranix.hoclib.net.request;

import com.braranix.hoclib.net.client.Analytics;

public class Response extends Analytics {
	private static final String logTag = Response.class.getName();

	public Response() {
		super();
	}

}
