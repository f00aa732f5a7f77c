package com.braranix.hoclib.net.client;

/**
 * Receives the outcome of a sent Request.
 */
public abstract class ResponseHandler {
	public abstract void onSuccess(int statusCode, String response);

	public abstract void onFailure(int statusCode, String response);
}
