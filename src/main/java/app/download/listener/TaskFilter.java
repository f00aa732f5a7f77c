package app.download.listener;

import app.download.request.DownloadRequest;

/**
 * 任务过滤器
 * 用于校验已下载的文件
 * 当返回 false 时文件视为无效，反之有效
 */
public interface TaskFilter {

    /**
     * 校验文件
     * @param request
     * @return  false:无效，true:有效
     */
    boolean accepts(DownloadRequest request);
}
