/*
 * Holds the result of one request, filled in by HttpTask and HttpExecutor: status, message,
 * headers, body, timing and error details. Timing and length fields start at -1 to mean not set,
 * and an errorCode of 0 means no error was recorded. statusCode stays 0 when no response was read.
 */
package app.net.http;

import java.util.List;
import java.util.Map;

/**
 * HTTP响应对象
 */
public class HttpResponse {

    private int statusCode;
    private String message;
    private String body = null;
    private Exception exception;
    private long startTime = -1;
    private long endTime = -1;
    private long duration = -1;
    /**
     * HttpExecutor stores -102 for timeout, -103 for unknown host, -105 for other socket errors
     * and -99 for any other exception.
     */
    private int errorCode = 0;
    /**
     * Byte count of the body as read, after any gunzip; contentLength instead holds the header
     * value, which the connection reports as -1 when unknown.
     */
    private long bodyLength = -1;
    private long contentLength = -1;
    private boolean running = false;
    private Map<String, List<String>> headers;

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public void setErrorCode(int errCode) {
        this.errorCode = errCode;
    }

    public void setHeaders(Map<String, List<String>> headers) {
        this.headers = headers;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setBodyLength(long bodyLength) {
        this.bodyLength = bodyLength;
    }

    public void setContentLength(long contentLength) {
        this.contentLength = contentLength;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    @Override
    public String toString() {
        return super.toString();
    }

}
