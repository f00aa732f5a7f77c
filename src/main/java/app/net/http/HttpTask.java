/*
 * Runs a request once and stores the results in an HttpResponse created per task. execute
 * timestamps the start, calls the subclass's doRequest, then records the end time and duration.
 */
package app.net.http;

import android.content.Context;

/**
 * HTTP任务
 */
abstract class HttpTask {

    protected Context context;

    protected HttpRequest request;
    protected HttpResponse response;

    public HttpTask(Context context, HttpRequest request) {
        if (context == null || request == null) {
            throw new NullPointerException();
        }
        // The application context is kept so the task does not hold on to an activity.
        this.context = context.getApplicationContext();
        this.request = request;
        this.response = new HttpResponse();
    }

    public HttpResponse getResponse() {
        return response;
    }

    /**
     * Synchronized, so overlapping calls on one task run one after another; they share one
     * response, so a later run overwrites the earlier values.
     */
    public synchronized void execute() {
        long startTime = System.currentTimeMillis();
        response.setStartTime(startTime);
        doRequest();
        long endTime = System.currentTimeMillis();
        response.setEndTime(endTime);
        response.setDuration(endTime - startTime);
    }

    protected abstract void doRequest();

    protected void recordError(int errCode, Exception e) {
        if (response != null) {
            response.setErrorCode(errCode);
            response.setException(e);
        }
    }

}
