package functions.task.util;

import functions.task.bean.OkTag;
import functions.task.http.callback.ResponseDispatcher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

/**
 * GETs url into this library's folder under the url's file name; the tag gets the saved path.
 */
class FileDownloadTask implements Callable<String> {
    final HttpUtil httpUtil;
    final String url;
    final OkTag tag;

    FileDownloadTask(HttpUtil httpUtil, String url, OkTag tag) {
        this.httpUtil = httpUtil;
        this.url = url;
        this.tag = tag;
    }

    @Override
    public String call() {
        HttpURLConnection connection = null;
        try {
            URL localURL = new URL(this.url);
            connection = (HttpURLConnection) localURL.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (connection.getResponseCode() != 200) {
                ResponseDispatcher.dispatchError(this.tag, this.httpUtil.createError("" + connection.getResponseCode()));
                return null;
            }
            InputStream in = connection.getInputStream();
            byte[] data = this.httpUtil.readBytes(in);
            in.close();
            String path = FileUtils.getFilePath(new File(localURL.getPath()).getName());
            if (!FileUtils.createFile(path)) {
                ResponseDispatcher.dispatchError(this.tag, this.httpUtil.createError(path));
                return null;
            }
            FileOutputStream fos = new FileOutputStream(path);
            try {
                fos.write(data);
            } finally {
                fos.close();
            }
            ResponseDispatcher.dispatchSuccess(this.tag, path);
            return path;
        } catch (Exception e) {
            ResponseDispatcher.dispatchError(this.tag, this.httpUtil.createError("" + e.toString()));
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
