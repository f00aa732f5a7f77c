/*
 * Offers static helpers that send a GET request with UTF-8 decoding through HttpExecutor.
 * executeRequest builds the HttpRequest, runs the task on the calling thread and returns its
 * HttpResponse, or null if setup throws. fetchBody reduces that response to its body string, and
 * fetchResponse sends the request without extra headers.
 */
package app.net.http;

import android.content.Context;

import app.util.log.Logger;

import java.util.ArrayList;

/**
 * HTTP客户端
 */
public class HttpClient {

    /**
     * Returns null when the request could not be built, failed, or produced no body; errors are
     * logged, never thrown.
     */
    public static String fetchBody(Context context, String url, ArrayList<HttpRequest.Header> headers) {
        String body = null;
        try {
            HttpResponse response = executeRequest(context, url, headers);
            if (response != null && response.getBody() != null) {
                body = response.getBody();
            }
        } catch (Throwable t) {
            Logger.logError(t);
        }
        return body;
    }

    public static HttpResponse fetchResponse(Context context, String url) {
        return executeRequest(context, url, null);
    }

    public static HttpResponse executeRequest(Context context, String url, ArrayList<HttpRequest.Header> headers) {
        HttpResponse response = null;
        try {
            HttpRequest request = new HttpRequest();
            request.setUrl(url);
            request.setMethod("GET");
            request.setHeaders(headers);
            request.setCharset("UTF-8");
            HttpTask task = new HttpExecutor(context, request);
            // Blocks until the request finishes. Network failures are stored in the response as an
            // error code and exception, not thrown.
            task.execute();
            response = task.getResponse();
        } catch (Throwable t) {
            Logger.logError(t);
        }
        return response;
    }



}
