package functions.task.http.callback;

import functions.task.bean.OkError;
import functions.task.bean.OkTag;

/**
 * Result of a request of HttpUtil, called on the main thread.
 */
public interface ResponseCallback {
    void onSuccess(OkTag tag, String result);

    void onError(OkTag tag, OkError error);
}
