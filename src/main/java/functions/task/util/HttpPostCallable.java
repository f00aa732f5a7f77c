package functions.task.util;

import functions.task.bean.OkTag;
import functions.task.http.callback.ResponseDispatcher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

class HttpPostCallable implements Callable {
    final HttpUtil httpUtil;
    final String url;
    final Map headers;
    final Map params;
    final OkTag tag;

    HttpPostCallable(HttpUtil httpUtil, String url, Map headers, Map params, OkTag tag) {
        this.httpUtil = httpUtil;
        this.url = url;
        this.headers = headers;
        this.params = params;
        this.tag = tag;
    }

    @Override
    public Object call() throws IOException {
        return doPost();
    }

    public String doPost() throws IOException {
        HttpURLConnection httpURLConnection = null;
        ByteArrayOutputStream baos = null;
        InputStream content = null;
        try {
            URL localURL = new URL(this.url);
            if (localURL.getProtocol().toUpperCase().equals("HTTPS")) {
                HttpsURLConnection localHttpsURLConnection = (HttpsURLConnection) localURL.openConnection();
                this.httpUtil.setCertificates(localHttpsURLConnection, new ByteArrayInputStream(CertificateData.CERTIFICATE.getBytes("utf-8")));
                localHttpsURLConnection.setHostnameVerifier(new HttpPostHostnameVerifier(this));
                httpURLConnection = localHttpsURLConnection;
            } else {
                httpURLConnection = (HttpURLConnection) localURL.openConnection();
            }
            if (this.headers != null) {
                for (String key : (Set<String>) this.headers.keySet()) {
                    httpURLConnection.setRequestProperty(key, (String) this.headers.get(key));
                }
            }
            httpURLConnection.setRequestMethod("POST");
            httpURLConnection.setConnectTimeout(15000);
            httpURLConnection.setReadTimeout(15000);
            httpURLConnection.setDoOutput(true);
            httpURLConnection.setDoInput(true);
            httpURLConnection.setUseCaches(false);
            httpURLConnection.setInstanceFollowRedirects(true);
            httpURLConnection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
            OutputStream os = httpURLConnection.getOutputStream();
            if (this.params != null && this.params.size() > 0) {
                StringBuilder postMsg = new StringBuilder();
                Set<Map.Entry> entrySet = this.params.entrySet();
                for (Map.Entry entry : entrySet) {
                    postMsg.append((String) entry.getKey()).append("=").append((String) entry.getValue()).append("&");
                }
                postMsg.deleteCharAt(postMsg.length() - 1);
                os.write(AppHelper.gzipCompress(postMsg.toString().getBytes()));
            }
            os.flush();
            os.close();
            if (httpURLConnection.getResponseCode() == 200) {
                String contentEncoding = httpURLConnection.getContentEncoding();
                if (contentEncoding == null || !contentEncoding.contains("gzip")) {
                    content = httpURLConnection.getInputStream();
                } else {
                    content = new GZIPInputStream(httpURLConnection.getInputStream());
                }
                baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                while (true) {
                    int len = content.read(buffer);
                    if (len == -1) {
                        break;
                    }
                    baos.write(buffer, 0, len);
                }
                String resultStr = CryptoUtils.decrypt(baos.toString(), "".getBytes());
                if (resultStr == null || resultStr.equals("")) {
                    ResponseDispatcher.dispatchError(this.tag, this.httpUtil.createError(""));
                } else {
                    ResponseDispatcher.dispatchSuccess(this.tag, resultStr);
                }
            } else {
                ResponseDispatcher.dispatchError(this.tag, this.httpUtil.createError("" + httpURLConnection.getResponseCode()));
            }
        } catch (Exception e) {
            ResponseDispatcher.dispatchError(this.tag, this.httpUtil.createError("" + e.toString()));
        } finally {
            if (content != null) {
                try {
                    content.close();
                } catch (IOException ignore) {
                }
            }
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        }
        return baos != null ? baos.toString() : null;
    }
}
