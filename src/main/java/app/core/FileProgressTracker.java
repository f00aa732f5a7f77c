package app.core;

import android.content.Context;

import app.download.request.DownloadRequest;
import app.net.http.HttpUtils;
import app.util.FileUtils;
import app.util.log.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * 文件下载及进度
 * Downloads the request's url into its part file, resuming from the bytes already there when the
 * server answers a range, then renames the part file to the target file.
 */
public class FileProgressTracker implements ProgressSource {

    private final Context context;
    private final DownloadRequest request;
    private volatile boolean ready = false;
    private volatile long totalBytes = -1;
    private volatile long currentBytes = 0;

    public FileProgressTracker(Context context, DownloadRequest request) {
        this.context = context;
        this.request = request;
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    @Override
    public long getTotalBytes() {
        return totalBytes;
    }

    @Override
    public long getCurrentBytes() {
        if (ready) {
            return currentBytes;
        }
        // Before a download starts, the bytes are those another run left in the part file.
        File part = request.getPartFile();
        return part != null && part.isFile() ? part.length() : 0;
    }

    @Override
    public int getPercent() {
        long total = totalBytes;
        return total > 0 ? (int) (getCurrentBytes() * 100 / total) : 0;
    }

    @Override
    public DownloadResult takeResult() {
        File part = request.getPartFile();
        File target = request.getTargetFile();
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        boolean streaming = false;
        try {
            if (FileUtils.createFile(part) == null) {
                return new DownloadResult(150, new IOException("cannot create " + part));
            }
            long start = part.length();
            connection = HttpUtils.openConnection(context, request.getUrl());
            if (connection == null) {
                return new DownloadResult(151);
            }
            if (start > 0) {
                connection.setRequestProperty("Range", "bytes=" + start + "-");
            }
            int code = connection.getResponseCode();
            if (code == 416 && start > 0) {
                // The part no longer matches the remote file: drop it and ask for the whole file.
                connection.disconnect();
                new FileOutputStream(part).close();
                return takeResult();
            }
            long total;
            if (code == HttpURLConnection.HTTP_PARTIAL) {
                total = parseRangeTotal(connection.getHeaderField("Content-Range"));
                if (total <= 0 && connection.getContentLength() >= 0) {
                    total = start + connection.getContentLength();
                }
            } else if (code == HttpURLConnection.HTTP_OK) {
                // The server sends the whole file, so the part starts again from zero.
                start = 0;
                total = connection.getContentLength();
            } else {
                return new DownloadResult(152, new IOException("HTTP " + code + " " + request.getUrl()));
            }
            long limit = request.getSizeLimit();
            if (limit > 0 && total > limit) {
                return new DownloadResult(153);
            }
            long needed = total > 0 ? total - start : 0;
            if (needed > 0 && FileUtils.getAvailableBytes(part.getParent()) < needed) {
                return new DownloadResult(154);
            }
            totalBytes = total;
            currentBytes = start;
            ready = true;

            streaming = true;
            in = connection.getInputStream();
            out = new FileOutputStream(part, start > 0);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                currentBytes += n;
                if (limit > 0 && currentBytes > limit) {
                    return new DownloadResult(153);
                }
            }
            out.close();
            out = null;
            if (total > 0 && currentBytes < total) {
                // The stream ended early; what arrived stays in the part file.
                return new DownloadResult(1);
            }
            if (target.exists() && !FileUtils.deleteFile(target)) {
                return new DownloadResult(158);
            }
            if (!part.renameTo(target)) {
                return new DownloadResult(155);
            }
            return new DownloadResult(0);
        } catch (Throwable t) {
            Logger.logError(t);
            // A broken stream keeps what was written for a later resume.
            if (streaming && part.length() > 0) {
                return new DownloadResult(1, t);
            }
            return new DownloadResult(150, t);
        } finally {
            close(in);
            close(out);
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The total of "bytes 100-999/1000", or -1 when it is missing or "*".
     */
    private static long parseRangeTotal(String contentRange) {
        try {
            if (contentRange != null && contentRange.indexOf('/') >= 0) {
                return Long.parseLong(contentRange.substring(contentRange.indexOf('/') + 1).trim());
            }
        } catch (NumberFormatException e) {
            Logger.logError(e);
        }
        return -1;
    }

    private static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                Logger.logError(e);
            }
        }
    }
}
