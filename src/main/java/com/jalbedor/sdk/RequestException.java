package com.jalbedor.sdk;

/**
 * A failed or unreadable request to the SDK's servers.
 */
public class RequestException extends Exception {
	public RequestException(String message, Throwable cause) {
		super(message, cause);
	}
}
