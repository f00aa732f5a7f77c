/*
 * Runs one file download and reports its lifecycle to a TaskEventDispatcher. The constructor asks
 * the DiskCache for the part and target files and stores them on the request. execute then checks
 * the cache and the cancel flag, and prepare picks a path: an existing target is verified by the
 * TaskFilter, a part file modified within the last 12 seconds is watched as a download already
 * under way, and otherwise a fresh download starts and ProgressSource.takeResult supplies its
 * outcome. The running flag is shared with a background progress poller and tells it when to stop,
 * while result holds the latest outcome.
 */
package app.download;

import android.content.Context;

import app.cache.disk.DiskCache;
import app.core.DownloadResult;
import app.core.FileProgressTracker;
import app.core.ProgressSource;
import app.download.listener.TaskEventDispatcher;
import app.download.listener.TaskFilter;
import app.download.request.DownloadRequest;
import app.thread.GlobalExecutor;
import app.util.NetworkUtils;

/**
 * 文件下载任务
 */
public class DownloadTask implements Runnable {

    private Context context;

    private final DownloadRequest request;
    private DiskCache policy;

    /**
     * Last outcome set by each exit path; code 0 means done and code 1 means a part file is kept
     * for resuming.
     */
    private DownloadResult result;
    private final TaskEventDispatcher dispatcher;
    private final TaskFilter filter;
    private boolean resumable;
    private boolean cancelled = false;
    /**
     * Volatile because the poller started in monitorAndHandleResult reads it from another thread
     * to know when to stop.
     */
    private volatile boolean running = false;
    private final ProgressSource progress;
    /**
     * lastBytes and lastUpdateTime hold the byte count and time of the last progress event, so
     * each event can carry the bytes gained since the previous one; both go back to 0 when a
     * download ends.
     */
    private long lastBytes = 0;
    private long lastUpdateTime = 0;

    public DownloadTask(
            Context context,
            DownloadRequest request,
            DiskCache policy,
            TaskEventDispatcher dispatcher,
            TaskFilter filter,
            boolean resumable) {
        // Only the application context is kept, so the task does not hold on to a shorter-lived
        // context.
        this.context = context.getApplicationContext();
        this.request = request;
        this.policy = policy;
        // Must run before the tracker below is created and before isValid, which requires both
        // files to be non-null.
        this.request.setPartFile(this.policy.getFile(request));
        this.request.setTargetFile(this.policy.getBaseFile(request));
        this.dispatcher = dispatcher;
        this.filter = filter;
        this.resumable = resumable;
        this.progress = new FileProgressTracker(this.context, this.request);
    }

    @Override
    public void run() {
        execute();
    }

    public DownloadRequest getRequest() {
        return request;
    }

    /**
     * 取消下载
     */
    public void setCancelled(boolean cancelled) {
        // Only execute reads this flag, and it does so once, before prepare runs.
        this.cancelled = cancelled;
    }

    public void execute() {
        running = true;
        // The do/while(false) lets break skip prepare(). running is false on every exit path.
        do {
            // An unusable cache ends the task with result 160 and no dispatcher event.
            if (!policy.isUsable()) {
                running = false;
                result = new DownloadResult(160);
                break;
            }
            if (cancelled) {
                // A cancelled task trims the cache and ends without a new result or any event.
                policy.trim();
                running = false;
                break;
            }
            prepare();
            running = false;
        } while (false);
    }

    /**
     * 是否存在文件
     */
    private void prepare() {
        try {
            do {
                //初始化合法性检测
                if (context == null) {
                    reportResult(new DownloadResult(151));
                    break;
                }
                if (!request.isValid()) {
                    reportResult(new DownloadResult(151));
                    break;
                }
                //文件存在，避免重复
                if (request.getTargetFile().exists()) {
                    // checkExistingFile may delete the target and re-enter prepare, so this method
                    // can run more than once per task.
                    checkExistingFile();
                    break;
                }
                if (request.getPartFile().exists() && request.getPartFile().isDirectory()) {
                    //防止目录和文件名重复
                    reportResult(new DownloadResult(156));
                    break;
                }
                //是否存在临时文件
                awaitPartialFile();
            } while (false);
        } catch (Throwable e) {
            // Any exception from the checks or the download becomes result 150 carrying the cause
            // and is reported as an error.
            reportResult(new DownloadResult(150, e));
        }
    }

    /**
     * 检测文件是否有效
     */
    private void checkExistingFile() {
        // A directory with the target's name ends the task with 156.
        if (request.getTargetFile().isDirectory()) {
            //防止目录和文件名重复
            reportResult(new DownloadResult(156));
            return;
        }
        //文件校验不通过时删除文件并重新开始
        if (filter != null && !filter.accepts(request)) {
            // A rejected file is deleted and prepare runs again, which now finds no target and
            // goes on to the part-file check; if deletion fails the task ends with 158.
            if (app.util.FileUtils.deleteFile(request.getTargetFile())) {
                prepare();
            } else {
                reportResult(new DownloadResult(158));
            }
            return;
        }
        // An accepted existing file counts as success without downloading.
        result = new DownloadResult(0);
        if (dispatcher != null) {
            dispatcher.dispatchAlreadyDownloaded(request);
        }
    }

    /**
     * 检查是否存在临时文件
     */
    private void awaitPartialFile() {
        // Only resumable tasks wait. If the part file changed within the 12-second window, the
        // task sends a prepare event, sleeps the same 12 seconds and checks again; a file that is
        // still changing is being written, so the task follows it instead of starting its own
        // download.
        if (resumable && FileUtils.isRecentlyModified(request.getPartFile())) {
            if (dispatcher != null) {
                dispatcher.dispatchPrepare(request);
            }
            try {
                Thread.sleep(12000);
            } catch (Throwable ignore) {
            }
            if (FileUtils.isRecentlyModified(request.getPartFile())) {
                //恢复下载
                resumeDownload();
                return;
            }

            // If running has been cleared meanwhile, the part file is kept and reported as
            // resumable rather than restarted.
            if (!running) {
                markResumable();
                return;
            }
        }
        // A non-resumable task, or a part file that has stopped changing, starts a new download.
        finishDownload();
    }

    /**
     * 开始下载并处理结果
     */
    private void finishDownload() {
        if (dispatcher != null) {
            dispatcher.dispatchStart(request);
        }
        monitorAndHandleResult();
    }

    /**
     * 监控和处理下载结果
     */
    private void monitorAndHandleResult() {
        if (dispatcher != null) {
            // The poller only runs when there is a dispatcher to notify. It wakes every 50 ms and
            // sends at most one detailed event per progress interval; with the default 1000 ms
            // that is about one event per second, each carrying the bytes gained since the
            // previous event.
            GlobalExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    while (running) {
                        try {
                            Thread.sleep(50);
                            if (!progress.isReady()) {
                                continue;
                            }

                            if (System.currentTimeMillis() - lastUpdateTime < request.getProgressIntervalMs()) {
                                continue;
                            }

                            long total = progress.getTotalBytes();
                            long current = progress.getCurrentBytes();
                            int percent = progress.getPercent();

                            long delta = current - lastBytes;
                            lastBytes = current;
                            lastUpdateTime = System.currentTimeMillis();

                            // running is checked again after the sleep so no progress event is
                            // sent once the result has been taken.
                            if (running) {
                                dispatcher.dispatchProgressDetailed(
                                        request,
                                        current,
                                        total,
                                        percent,
                                        delta,
                                        request.getProgressIntervalMs()
                                );
                            } else {
                                break;
                            }
                        } catch (Throwable ignore) {
                        }
                    }
                }
            });
        }

        // Once takeResult returns, running is cleared so the poller loop exits, and the counters
        // are reset for a later run.
        DownloadResult downloadResult = progress.takeResult();
        running = false;
        lastBytes = 0;
        lastUpdateTime = 0;

        // Code 0 leads to a verified completion, 1 to a resumable stop, and 100 to 199 to an error
        // event; any other code leaves result unchanged and sends nothing.
        if (downloadResult.getCode() == 0) {
            markCompleted();
        } else if (1 == downloadResult.getCode()) {
            markResumable();
        } else if (downloadResult.getCode() >= 100 && downloadResult.getCode() <= 199) {
            reportResult(downloadResult);
        }
    }

    /**
     * 标记已下载，检测文件有效性
     */
    private void markCompleted() {
        // A finished download still fails with 157 if the target is missing, is not a regular file
        // or is rejected by the filter.
        if (request.getTargetFile().exists() &&
                request.getTargetFile().isFile() &&
                (filter == null || filter.accepts(request))) {
            result = new DownloadResult(0);
            if (dispatcher != null) {
                dispatcher.dispatchComplete(request);
            }
        } else {
            reportResult(new DownloadResult(157));
        }
    }

    /**
     * 发生错误
     */
    private void reportResult(DownloadResult result) {
        // Every error path goes through here so result and the error event stay in step.
        this.result = result;
        if (dispatcher != null) {
            dispatcher.dispatchError(request, result);
        }
    }

    /**
     * 标记文件可恢复
     */
    private void markResumable() {
        // Sends a plain progress event with the tracker's current figures so listeners see how far
        // the kept part got; errors while reading progress are ignored.
        result = new DownloadResult(1);
        if (dispatcher != null) {
            try {
                dispatcher.dispatchProgress(
                        request,
                        progress.getCurrentBytes(),
                        progress.getTotalBytes(),
                        progress.getPercent());
            } catch (Throwable ignore) {
            }
        }
    }

    /**
     * 恢复下载
     */
    private void resumeDownload() {
        // Follows a part file written elsewhere: loops while it keeps changing within the
        // 12-second window and the task is running, reporting progress from the file's length.
        long total = progress.getTotalBytes();
        int repeat = 0;
        while (FileUtils.isRecentlyModified(request.getPartFile()) && running) {
            do {
                try {
                    Thread.sleep(50);
                    if (System.currentTimeMillis() - lastUpdateTime < request.getProgressIntervalMs()) {
                        break;
                    }

                    // With no known total the remote size is fetched; repeat is counted before
                    // each fetch, so after three failed fetches the fourth pass reports 159. A
                    // failed fetch leaves lastUpdateTime unchanged, so the next fetch can come 50
                    // ms later.
                    if (total <= 0) {
                        if (++repeat > 3) {
                            reportResult(new DownloadResult(159));
                            return;
                        }
                        total = NetworkUtils.getRemoteFileSize(context, request.getUrl());
                        if (total <= 0) {
                            break;
                        }
                    }

                    if (dispatcher == null) {
                        break;
                    }

                    if (!request.getPartFile().exists() || !request.getPartFile().isFile()) {
                        break;
                    }

                    long current = request.getPartFile().length();
                    // For example, 512 of 2048 bytes gives 51200 / 2048 = 25 percent.
                    int percent = (int) (current * 100 / total);

                    long delta = current - lastBytes;
                    lastBytes = current;
                    lastUpdateTime = System.currentTimeMillis();

                    dispatcher.dispatchProgressDetailed(
                            request,
                            current,
                            total,
                            percent,
                            delta,
                            request.getProgressIntervalMs()
                    );
                } catch (Throwable ignore) {
                }
                // The do/while(false) only provides break as an early exit; every pass ends here
                // and the outer while rechecks the file.
                break;
            } while (false);
        }
        // When the file stops changing, a cleared running flag keeps it as resumable, an existing
        // target is checked as complete, and otherwise the counters are reset and prepare starts
        // over, which can then download the part itself.
        if (!running) {
            markResumable();
        } else if (request.getTargetFile().exists()) {
            markCompleted();
        } else {
            lastBytes = 0;
            lastUpdateTime = 0;
            prepare();
        }
    }
}
