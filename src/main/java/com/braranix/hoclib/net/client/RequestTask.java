/*
 * Runs one Request on a pool thread. It stamps the request with the current Unix time in seconds,
 * picks HttpsConnection when the URL starts with https: and HttpConnection otherwise, executes the
 * request and reports the outcome to its responseHandler.
 */
package com.braranix.hoclib.net.client;

import com.braranix.hoclib.net.util.StringUtils;

final class RequestTask implements Runnable {
	final RequestExecutor	executor;
	final Request request;

	RequestTask(RequestExecutor executor, Request request) {
		this.executor = executor;
		this.request = request;
	}


	@Override
	public final void run() {
		request.timestamp = System.currentTimeMillis() / 1000;

		String url = request.getUrl();

		HttpClient httpClient;
		if (url.startsWith("https:")) {
			httpClient = new HttpsConnection(url);
		} else {
			httpClient = new HttpConnection(url);
		}

		String responseText = httpClient.execute(request);
		// Success needs status 200 or any non-empty text, and since downloadFile returns "success"
		// or "fail", every GET that had a connection lands here.
		if ((httpClient.getResponseCode() == 200)
				|| !StringUtils.isEmpty(responseText)) {
			request.responseHandler.onSuccess(httpClient.getResponseCode(), responseText);
		} else if (StringUtils.isEmpty(httpClient.getResponseMessage())) {
			request.responseHandler.onFailure(httpClient.getResponseCode(), "");
		} else {
			request.responseHandler.onFailure(httpClient.getResponseCode(), httpClient.getResponseMessage());
		}
	}

}
