package functions.task.http.callback;

import android.os.Handler;
import android.os.Looper;

import functions.task.bean.OkError;
import functions.task.bean.OkTag;

/**
 * Hands the results of the request threads to the tag's callback on the main thread.
 */
public class ResponseDispatcher {
    private static Handler handler;

    private static synchronized Handler getHandler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    public static void dispatchSuccess(final OkTag tag, final String result) {
        if (tag == null || tag.getCallback() == null) {
            return;
        }
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                tag.getCallback().onSuccess(tag, result);
            }
        });
    }

    public static void dispatchError(final OkTag tag, final OkError error) {
        if (tag == null || tag.getCallback() == null) {
            return;
        }
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                tag.getCallback().onError(tag, error);
            }
        });
    }
}
