/*
 * Adapts ResponseHandler callbacks to the owning Request: successes with an empty response are
 * dropped, exceptions thrown by the request's onSuccess are printed instead of propagated, and
 * failures pass through unchanged.
 */
package com.braranix.hoclib.net.client;

import com.braranix.hoclib.net.util.StringUtils;

final class RequestCallback extends ResponseHandler {
	final Request request;


	RequestCallback(Request request) {
		super();
		this.request = request;
	}

    @Override
    public final void onSuccess(int statusCode, String response) {
        try {
            if (!StringUtils.isEmpty(response)) {
                request.onSuccess(statusCode, response);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


	@Override
	public final void onFailure(int statusCode, String response) {
		request.onFailure(statusCode, response);
	}

}
