package app.download.listener;

import app.core.DownloadResult;
import app.download.request.DownloadRequest;

/**
 * 任务结果监听器
 */
public interface TaskListener {
    /**
     * 准备下载
     *
     * @param request 下载请求
     */
    void onPrepare(DownloadRequest request);

    /**
     * 下载进度更新（带增量）
     *
     * @param request       下载请求
     * @param currentBytes  当前下载大小
     * @param totalBytes    总大小
     * @param progress      百分比
     * @param deltaBytes    本次更新增量
     * @param durationMs    时间间隔
     */
    void onProgressDetailed(DownloadRequest request, long currentBytes, long totalBytes,
                            int progress, long deltaBytes, long durationMs);

    /**
     * 下载完成
     *
     * @param request 下载请求
     */
    void onComplete(DownloadRequest request);

    /**
     * 开始下载
     *
     * @param request 下载请求
     */
    void onStart(DownloadRequest request);

    /**
     * 当任务开始时，任务对应的文件已存在
     *
     * @param request 下载请求
     */
    void onAlreadyDownloaded(DownloadRequest request);

    /**
     * 下载出错
     *
     * @param request 下载请求
     * @param result  下载结果
     */
    void onError(DownloadRequest request, DownloadResult result);

    /**
     * 下载进度更新
     *
     * @param request       下载请求
     * @param currentBytes  当前下载大小
     * @param totalBytes    总共大小
     * @param progress      百分比
     */
    void onProgress(DownloadRequest request, long currentBytes, long totalBytes, int progress);
}
