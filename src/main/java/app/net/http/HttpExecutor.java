/*
 * Runs one HTTP request over HttpURLConnection and fills the shared HttpResponse. It adds headers,
 * writes a form or raw body for POST, then reads the status, message, headers and content length.
 * The body is read from the success or error stream, gunzipped when the server says so, and
 * decoded with the request charset. Failures become negative error codes through recordError, and
 * the finally block always releases the streams and the connection.
 */
package app.net.http;

import android.content.Context;
import android.text.TextUtils;

import app.util.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * HTTP执行器
 */
class HttpExecutor extends HttpTask {

    /**
     * Checked before the response is read and between buffer reads; when false, doRequest returns
     * early without setting a body.
     */
    protected boolean running;
    protected HttpURLConnection connection;

    public HttpExecutor(Context context, HttpRequest request) {
        super(context, request);
    }

    @Override
    protected void doRequest() {
        running = true;
        response.setRunning(running);
        InputStream inputStream = null;
        ByteArrayOutputStream outputStream = null;
        try {
            // openConnection returns null for an empty URL; the NullPointerException thrown next
            // is recorded as error -99.
            connection = HttpUtils.openConnection(context, request.getUrl());
            if (connection == null) {
                throw new NullPointerException();
            }
            try {
                // A failure while adding headers is only logged, and the request goes on.
                ArrayList<HttpRequest.Header> headers = request.getHeaders();
                if (headers != null && !headers.isEmpty()) {
                    for (HttpRequest.Header header : headers) {
                        connection.addRequestProperty(header.name, header.value);
                    }
                }
            } catch(Throwable t) {
                Logger.logError(t);
            }
            connection.setRequestMethod(request.getMethod());
            // Only POST writes a body; any other non-GET method is sent without one.
            if (!"GET".equals(request.getMethod())) {
                if ("POST".equals(request.getMethod())) {
                    connection.setDoOutput(true);
                    OutputStream outputStream2 = connection.getOutputStream();
                    // Form params take precedence over the raw body; when both are set, only the
                    // params are written.
                    if (request.getParams() != null && !request.getParams().isEmpty()) {
                        StringBuilder stringBuilder = new StringBuilder();
                        for (Map.Entry<String, String> param : request.getParams().entrySet()) {
                            stringBuilder.append(URLEncoder.encode(param.getKey(), "UTF-8")).append("=");
                            stringBuilder.append(URLEncoder.encode(param.getValue(), "UTF-8"));
                            stringBuilder.append("&");
                        }
                        // The substring drops the trailing "&". For example {a=1, b=2} builds
                        // "a=1&b=2&" and becomes "a=1&b=2", in the map's iteration order, with
                        // each name and value encoded.
                        String params = stringBuilder.toString().substring(0, stringBuilder.length() - 1);
                        outputStream2.write(params.getBytes(request.getCharset()));
                        outputStream2.flush();
                    } else if (request.getBody() != null && request.getBody().length > 0) {
                        outputStream2.write(request.getBody());
                        outputStream2.flush();
                    }
                    if (outputStream2 != null) {
                        outputStream2.close();
                    }
                }
            }
            if (!running) {
                return;
            }
            // 2xx responses are read from the input stream and all others from the error stream,
            // so error pages are kept as the body.
            if (connection.getResponseCode() >= 200 && connection.getResponseCode() < 300) {
                inputStream = connection.getInputStream();
            } else {
                inputStream = connection.getErrorStream();
            }
            // Each field is captured in its own try, so one failing read does not lose the others.
            try {
                response.setStatusCode(connection.getResponseCode());
            } catch (Throwable t) {
                Logger.logError(t);
            }
            try {
                response.setMessage(connection.getResponseMessage());
            } catch(Throwable t) {
                Logger.logError(t);
            }
            try {
                response.setHeaders(connection.getHeaderFields());
            } catch (Throwable t) {
                Logger.logError(t);
            }
            try {
                response.setContentLength(connection.getContentLength());
            } catch (Throwable t) {
                Logger.logError(t);
            }
            try {
                String contentEncoding = connection.getContentEncoding();
                // The match is case-insensitive, so "GZIP" or "x-gzip" also wrap the stream.
                if (!TextUtils.isEmpty(contentEncoding) && contentEncoding.toLowerCase(Locale.US).contains("gzip") && inputStream != null) {
                    inputStream = new GZIPInputStream(inputStream);
                }
            } catch (Throwable t) {
                Logger.logError(t);
            }
            // getErrorStream can return null, for example when there is no error body; that case
            // ends as error -99.
            if (inputStream == null) {
                throw new NullPointerException();
            }
            outputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int i;
            // Reads 1 KB at a time until read returns -1 (or 0).
            while ((i = inputStream.read(buffer)) > 0) {
                if (!running) {
                    return;
                }
                outputStream.write(buffer, 0, i);
            }
            outputStream.flush();
            byte[] data = outputStream.toByteArray();
            response.setBodyLength(data.length);
            // The whole body is decoded in one step, so bodyLength counts decoded bytes, after
            // gunzip, not characters.
            String body = new String(data, request.getCharset());
            response.setBody(body);
        } catch (SocketTimeoutException e) {
            recordError(-102, e);
        } catch (UnknownHostException e) {
            recordError(-103, e);
        } catch (SocketException e) {
            recordError(-105, e);
        } catch (Exception e) {
            recordError(-99, e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Throwable t) {
                    Logger.logError(t);
                }
            }
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Throwable t) {
                    Logger.logError(t);
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Throwable t) {
                    Logger.logError(t);
                }
            }
        }
    }



}
