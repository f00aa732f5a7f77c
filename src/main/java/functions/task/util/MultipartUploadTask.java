package functions.task.util;

import functions.task.bean.OkTag;
import functions.task.http.callback.ResponseDispatcher;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * POSTs params and files as multipart/form-data; the tag gets the reply text.
 */
class MultipartUploadTask implements Callable<String> {
    final HttpUtil httpUtil;
    final String url;
    final Map<String, String> headers;
    final Map<String, String> params;
    final Map<String, File> files;
    final OkTag tag;

    MultipartUploadTask(HttpUtil httpUtil, String url, Map<String, String> headers, Map<String, String> params, Map<String, File> files, OkTag tag) {
        this.httpUtil = httpUtil;
        this.url = url;
        this.headers = headers;
        this.params = params;
        this.files = files;
        this.tag = tag;
    }

    @Override
    public String call() {
        String boundary = UUID.randomUUID().toString();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(this.url).openConnection();
            if (this.headers != null) {
                for (Map.Entry<String, String> header : this.headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            DataOutputStream out = new DataOutputStream(connection.getOutputStream());
            if (this.params != null) {
                for (Map.Entry<String, String> param : this.params.entrySet()) {
                    out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + param.getKey()
                            + "\"\r\n\r\n" + param.getValue() + "\r\n").getBytes("utf-8"));
                }
            }
            if (this.files != null) {
                for (Map.Entry<String, File> file : this.files.entrySet()) {
                    out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + file.getKey()
                            + "\"; filename=\"" + file.getValue().getName()
                            + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("utf-8"));
                    InputStream in = new FileInputStream(file.getValue());
                    try {
                        out.write(this.httpUtil.readBytes(in));
                    } finally {
                        in.close();
                    }
                    out.write("\r\n".getBytes("utf-8"));
                }
            }
            out.write(("--" + boundary + "--\r\n").getBytes("utf-8"));
            out.close();
            if (connection.getResponseCode() != 200) {
                ResponseDispatcher.dispatchError(this.tag, this.httpUtil.createError("" + connection.getResponseCode()));
                return null;
            }
            InputStream in = connection.getInputStream();
            String result = new String(this.httpUtil.readBytes(in), "utf-8");
            in.close();
            ResponseDispatcher.dispatchSuccess(this.tag, result);
            return result;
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
