package app.core;

/**
 * 下载进度来源
 * The getters may be read from another thread while takeResult is running.
 */
public interface ProgressSource {

    /**
     * True once the response has been received, so the sizes below mean something.
     */
    boolean isReady();

    /**
     * Size of the whole file in bytes, or -1 while unknown.
     */
    long getTotalBytes();

    /**
     * Bytes held in the part file so far, resumed bytes included.
     */
    long getCurrentBytes();

    /**
     * 0 to 100, or 0 while the total is unknown.
     */
    int getPercent();

    /**
     * Runs the download and blocks until it ends.
     */
    DownloadResult takeResult();
}
