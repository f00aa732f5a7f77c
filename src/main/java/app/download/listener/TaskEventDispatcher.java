/*
 * Fans out download lifecycle events to the TaskListener items held by the inherited DistinctList,
 * and records the last event type per request. Each dispatch method first stores a state code
 * under the request's hashCode, then calls the matching listener method on each listener in list
 * order. Requests with the same hashCode share one state slot, and the newest event overwrites the
 * older code.
 */
package app.download.listener;

import android.util.SparseIntArray;

import app.core.DownloadResult;
import app.download.request.DownloadRequest;
import app.list.DistinctList;
import app.util.log.Logger;

import java.util.List;

/**
 * 下载事件
 */
public class TaskEventDispatcher extends DistinctList<TaskListener> {

    /**
     * Maps request hashCode to the last event: 1 prepare, 2 start, 3 detailed progress, 4
     * complete, 5 already downloaded, 6 error, 7 plain progress.
     */
    private SparseIntArray stateCodes = new SparseIntArray();

    /**
     * 准备下载
     *
     * @param request 下载请求
     */
    public void dispatchPrepare(DownloadRequest request) {
        try {
            // The state is stored before the listener check, so it is recorded even when no
            // listener is registered.
            stateCodes.put(request.hashCode(), 1);
            List<TaskListener> listeners = getItems();
            if (listeners == null || listeners.isEmpty()) {
                return;
            }
            TaskListener listener;
            for (int j = 0; j < listeners.size(); j++) {
                // Each listener call has its own try block, so a listener that throws is logged
                // and the rest still receive the event.
                try {
                    listener = listeners.get(j);
                    listener.onPrepare(request);
                } catch (Throwable t) {
                    Logger.logError(t);
                }
            }
        } catch (Throwable ignore) {
            // The outer catch covers failures outside the loop, such as hashing the request or
            // reading the list, and logs them instead of passing them to DownloadTask.
            Logger.logError(ignore);
        }
    }

    /**
     * 开始下载
     *
     * @param request 下载请求
     */
    public void dispatchStart(DownloadRequest request) {
        try {
            // DownloadTask sends this just before handing control to the progress tracker, whether
            // or not a prepare event came first.
            stateCodes.put(request.hashCode(), 2);
            List<TaskListener> listeners = getItems();
            if (listeners == null || listeners.isEmpty()) {
                return;
            }
            TaskListener listener;
            for (int j = 0; j < listeners.size(); j++) {
                try {
                    listener = listeners.get(j);
                    listener.onStart(request);
                } catch (Throwable t) {
                    Logger.logError(t);
                }
            }
        } catch (Throwable ignore) {
            Logger.logError(ignore);
        }
    }

    /**
     * 下载进度更新
     * @param request
     * @param current
     * @param total
     * @param percent
     * @param deltaBytes
     * @param timeSpan
     */
    public void dispatchProgressDetailed(
            DownloadRequest request,
            long current,
            long total,
            int percent,
            long deltaBytes,
            long timeSpan) {
        try {
            // Sent repeatedly during a download, so each call overwrites the slot with 3; timeSpan
            // is the request's progress interval, not the measured time since the last event.
            stateCodes.put(request.hashCode(), 3);
            List<TaskListener> listeners = getItems();
            if (listeners == null || listeners.isEmpty()) {
                return;
            }
            TaskListener listener;
            for (int j = 0; j < listeners.size(); j++) {
                try {
                    listener = listeners.get(j);
                    listener.onProgressDetailed(request, current, total, percent, deltaBytes, timeSpan);
                } catch (Throwable t) {
                    Logger.logError(t);
                }
            }
        } catch (Throwable ignore) {
            Logger.logError(ignore);
        }
    }

    /**
     * 下载完成
     *
     * @param request 下载请求
     */
    public void dispatchComplete(DownloadRequest request) {
        try {
            // Sent only after the target file passed DownloadTask's existence, file-type and
            // filter checks.
            stateCodes.put(request.hashCode(), 4);
            List<TaskListener> listeners = getItems();
            if (listeners == null || listeners.isEmpty()) {
                return;
            }
            TaskListener listener;
            for (int j = 0; j < listeners.size(); j++) {
                try {
                    listener = listeners.get(j);
                    listener.onComplete(request);
                } catch (Throwable t) {
                    Logger.logError(t);
                }
            }
        } catch (Throwable ignore) {
            Logger.logError(ignore);
        }
    }

    /**
     * 本地已存在
     *
     * @param request 下载请求
     */
    public void dispatchAlreadyDownloaded(DownloadRequest request) {
        try {
            // Sent when an existing target file was accepted without any download.
            stateCodes.put(request.hashCode(), 5);
            List<TaskListener> listeners = getItems();
            if (listeners == null || listeners.isEmpty()) {
                return;
            }
            TaskListener listener;
            for (int j = 0; j < listeners.size(); j++) {
                try {
                    listener = listeners.get(j);
                    listener.onAlreadyDownloaded(request);
                } catch (Throwable t) {
                    Logger.logError(t);
                }
            }
        } catch (Throwable ignore) {
            Logger.logError(ignore);
        }
    }

    /**
     * 下载出错
     *
     * @param request 下载请求
     */
    public void dispatchError(DownloadRequest request, DownloadResult result) {
        try {
            // Listeners get the same DownloadResult that DownloadTask stored, including its code.
            stateCodes.put(request.hashCode(), 6);
            List<TaskListener> listeners = getItems();
            if (listeners == null || listeners.isEmpty()) {
                return;
            }
            TaskListener listener;
            for (int j = 0; j < listeners.size(); j++) {
                try {
                    listener = listeners.get(j);
                    listener.onError(request, result);
                } catch (Throwable t) {
                    Logger.logError(t);
                }
            }
        } catch (Throwable ignore) {
            Logger.logError(ignore);
        }
    }

    /**
     * 下载中
     *
     * @param request 下载请求
     */
    public void dispatchProgress(
            DownloadRequest request,
            long current,
            long total,
            int percent) {
        try {
            // DownloadTask calls this only when a download stops in a resumable state, so code 7
            // marks a kept part rather than live progress.
            stateCodes.put(request.hashCode(), 7);
            List<TaskListener> listeners = getItems();
            if (listeners == null || listeners.isEmpty()) {
                return;
            }
            TaskListener listener;
            for (int j = 0; j < listeners.size(); j++) {
                try {
                    listener = listeners.get(j);
                    listener.onProgress(request, current, total, percent);
                } catch (Throwable t) {
                    Logger.logError(t);
                }
            }
        } catch (Throwable ignore) {
            Logger.logError(ignore);
        }
    }
}
