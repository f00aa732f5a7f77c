package app.core;

/**
 * 下载结果
 * Codes: 0 done, 1 partial data kept for resuming, 100 to 199 errors: 150 exception (with its
 * cause), 151 invalid request, 152 HTTP status not usable, 153 larger than the request's size
 * limit, 154 not enough free disk space, 155 part file could not be renamed to the target,
 * 156 a directory stands at the file's path, 157 downloaded file missing or rejected, 158 old
 * file could not be deleted, 159 remote size unknown, 160 cache directory unusable.
 */
public class DownloadResult {

    private final int code;
    private final Throwable cause;

    public DownloadResult(int code) {
        this(code, null);
    }

    public DownloadResult(int code, Throwable cause) {
        this.code = code;
        this.cause = cause;
    }

    public int getCode() {
        return code;
    }

    public Throwable getCause() {
        return cause;
    }
}
