package functions.task.util;

import functions.task.bean.OkError;
import functions.task.bean.OkTag;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.util.Map;
import java.util.concurrent.FutureTask;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class HttpUtil {
    public static HttpUtil instance = new HttpUtil();

    OkError createError(String message) {
        return new OkError(message);
    }

    public static HttpUtil getInstance() {
        return instance;
    }

    public void getAsync(String url, OkTag tag) {
        FutureTask<String> task = new FutureTask(new FileDownloadTask(this, url, tag));
        new Thread(task).start();
    }

    public void postAsync(String url, Map<String, String> params, Map<String, String> headers, OkTag tag, Class<?> cls) {
        FutureTask<String> task = new FutureTask(new HttpPostCallable(this, url, headers, params, tag));
        new Thread(task).start();
    }

    public void postMultipartAsync(String url, Map<String, String> params, Map<String, String> headers, Map<String, File> files, OkTag tag, Class<?> cls) {
        FutureTask<String> task = new FutureTask(new MultipartUploadTask(this, url, headers, params, files, tag));
        new Thread(task).start();
    }

    // Makes the connection trust only the given certificates; throws when they can't be set up
    public void setCertificates(HttpsURLConnection conn, InputStream... certificates) {
        try {
            int i = 0;
            CertificateFactory certificateFactory = CertificateFactory.getInstance("");
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null);
            for (InputStream inputStream : certificates) {
                int i2 = i + 1;
                keyStore.setCertificateEntry(Integer.toString(i), certificateFactory.generateCertificate(inputStream));
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                    }
                }
                i = i2;
            }
            SSLContext sslContext = SSLContext.getInstance("TLS");
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(keyStore);
            sslContext.init(null, trustManagerFactory.getTrustManagers(), new SecureRandom());
            conn.setSSLSocketFactory(sslContext.getSocketFactory());
        } catch (Exception e2) {
            // Without the pinned trust the request must not go on with the default one
            throw new IllegalStateException(e2);
        }
    }

    public byte[] readBytes(InputStream inputStream) throws IOException {
        byte[] buffer = new byte[1024];
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        while (true) {
            int len = inputStream.read(buffer);
            if (len != -1) {
                bos.write(buffer, 0, len);
            } else {
                bos.close();
                return bos.toByteArray();
            }
        }
    }
}
