package com.jalbedor.sdk;

/**
 * An ad or URL-list request that failed or whose answer could not be read.
 */
public class RequestException extends Exception {
	public RequestException(String message, Throwable cause) {
		super(message, cause);
	}
}
