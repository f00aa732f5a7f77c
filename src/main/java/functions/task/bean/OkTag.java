package functions.task.bean;

import functions.task.http.callback.ResponseCallback;

/**
 * Marks one request and carries the callback its result goes to.
 */
public class OkTag {
    private final ResponseCallback callback;

    public OkTag(ResponseCallback callback) {
        this.callback = callback;
    }

    public ResponseCallback getCallback() {
        return callback;
    }
}
