/*
 * Moves objects over HTTP(S): downloads to a file, resumes a partial file, downloads into a
 * ByteBuffer, reads an object's Last-Modified header with HEAD, and uploads a stream with PUT.
 * Each transfer method builds its URL from endpoint, bucket and object name. When asked to sign,
 * it assembles a verb/date/resource string, signs it with HMAC-SHA1, and sets it as the Date and
 * Authorization headers. Data is then copied in 100 KB chunks, and after each chunk a
 * ProgressListener is told the count and may stop the transfer. downloadWithFallback and
 * downloadToByteBuffer prefix the path with the configured base URL; when that base differs from
 * the built-in default they retry once against the default, recording an analytics event for each
 * outcome.
 */
package com.lorsalix.myreader.core;

import android.accounts.NetworkErrorException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.lorsalix.myreader.AppConfig;
import com.lorsalix.myreader.AppHelper;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;

public class OssClient
{
    /**
     * Callers subclass this to watch a transfer. Each downloader and the uploader call onProgress
     * after every chunk with the running byte count, and a false return makes that method throw
     * InterruptedException, which leaves the loop before the rest of the data is read.
     */
    static public abstract class ProgressListener
    {
        /**
         * 报告传输进度
         *
         * @param size          已传输的数据量
         * @param totalSize     全部数据量
         * @return              是否继续传输，返回false时中断
         */
        public abstract boolean onProgress(long size, long totalSize);
    }

    /**
     * 生成符合OSS要求的GMT时间格式字符串
     *
     * @return          字符串
     */
    private static String getGmtDate()
    {
        // Takes the current instant; only the formatter below decides how it is written.
        Calendar cd = Calendar.getInstance();
        // Locale.US keeps day and month abbreviations in English whatever the device locale, so
        // the header and the signed string carry the same parseable text.
        SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        // The formatter's zone must be GMT so the digits agree with the literal 'GMT' suffix in
        // the pattern.
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        return sdf.format(cd.getTime());
    }

    /**
     * OSS专用加密签名方法。
     *
     * @param signString 加密字符串
     * @param accessKey Key
     * @return 进过Base64编码过的字符串
     */
    private static String signHmacSha1(String signString, String accessKey)
            throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException
    {
        // Mac.getInstance throws NoSuchAlgorithmException if the provider lacks HmacSHA1;
        // buildAuthorization turns that into an empty result.
        Mac mac = Mac.getInstance("HmacSHA1");
        byte[] keyBytes = accessKey.getBytes("UTF-8");
        SecretKeySpec signingKey = new SecretKeySpec(keyBytes, "HmacSHA1");
        mac.init(signingKey);
        // NO_WRAP leaves out the trailing newline Base64 would otherwise add, which would corrupt
        // the Authorization header value.
        return Base64.encodeToString(mac.doFinal(signString.getBytes("UTF-8")), Base64.NO_WRAP);
    }

    /**
     * 创建一个符合oss要求的验证串
     *
     * @param accessID          用户ID
     * @param accessKey         验证密钥
     * @param signString        安全验证串
     * @return                  Authorization 头的值，失败时为空串
     */
    private static String buildAuthorization(String accessID, String accessKey, String signString)
    {
        byte[] b;
        // Stays empty when signing fails, so callers then send an empty Authorization header
        // rather than aborting.
        String Authorization = "";
        try
        {
            // The Base64 text is ASCII, so the round trip through getBytes and new String with the
            // default charset leaves it unchanged.
            b = signHmacSha1(signString, accessKey).getBytes();
            // Result has the form "OSS <accessID>:<base64 signature>".
            Authorization = "OSS " + accessID + ":" + new String(b);
        }
        catch (Exception e)
        {
            Log.e("OSSException", "HmacSHA1Encrypt failed!");
        }
        return Authorization;
    }

    /**
     * Both downloaders are called with empty endpoint, bucket and keys and signUrl false, so the
     * request is an unsigned GET of baseUrl + url. resumeDownload picks the Range-capable
     * downloader. Exceptions from the last attempt made are passed on to the caller.
     */
    public static void downloadWithFallback(String url, String outputFile, ProgressListener listener, boolean skipCheckNetwork, boolean resumeDownload)
            throws NetworkErrorException, IOException, InterruptedException
    {
        // The base is joined directly to url, so the base is expected to end with a slash or url
        // to start with one.
        String baseUrl = AppConfig.getOssBaseUrl();

        // 先从配置的地址下载；配置的不是默认OSS地址且失败时，再从默认OSS地址下载
        if (TextUtils.equals(baseUrl, "http://files.example/"))
        {
            try
            {
                // With the default base there is nothing to fall back to, so a single attempt is
                // made and its failure is recorded and rethrown.
                if (resumeDownload)
                    resumeDownloadUrlToFile("", "", "", "", baseUrl + url, false, outputFile, listener, skipCheckNetwork);
                else
                    downloadUrlToFile("", "", "", "", baseUrl + url, false, outputFile, listener, skipCheckNetwork);

                Analytics.getInstance().record("Logic.Redirect.FirstOSS.Success");
                Analytics.recordEvent(null, "Logic_Redirect", "Action", "FirstOSS", "Result", "Success");
            }
            catch (Exception ex)
            {
                Analytics.getInstance().record("Logic.Redirect.FirstOSS.Failed");
                Analytics.recordEvent(null, "Logic_Redirect", "Action", "FirstOSS", "Result", "Failed");
                // Exception is rethrown as caught; the try body only throws the declared checked
                // exceptions or unchecked ones, so the method's throws clause still holds.
                throw ex;
            }
        }
        else
        {
            try
            {
                if (resumeDownload)
                    resumeDownloadUrlToFile("", "", "", "", baseUrl + url, false, outputFile, listener, skipCheckNetwork);
                else
                    downloadUrlToFile("", "", "", "", baseUrl + url, false, outputFile, listener, skipCheckNetwork);

                Analytics.getInstance().record("Logic.Redirect.FirstIDC.Success");
                Analytics.recordEvent(null, "Logic_Redirect", "Action", "FirstIDC", "Result", "Success");
            }
            catch (Exception ex1)
            {
                Analytics.getInstance().record("Logic.Redirect.FirstIDC.Failed");
                Analytics.recordEvent(null, "Logic_Redirect", "Action", "FirstIDC", "Result", "Failed");
                // Second attempt against the default base writes to the same outputFile. In
                // non-resume mode FileOutputStream truncates whatever the first attempt left; in
                // resume mode those bytes are kept and the retry asks for the remainder with a
                // Range header.
                try
                {
                    if (resumeDownload)
                        resumeDownloadUrlToFile("", "", "", "", "http://files.example/" + url, false, outputFile, listener, skipCheckNetwork);
                    else
                        downloadUrlToFile("", "", "", "", "http://files.example/" + url, false, outputFile, listener, skipCheckNetwork);

                    Analytics.getInstance().record("Logic.Redirect.SecondOSS.Success");
                    Analytics.recordEvent(null, "Logic_Redirect", "Action", "SecondOSS", "Result", "Success");
                }
                catch (Exception ex2)
                {
                    Analytics.getInstance().record("Logic.Redirect.SecondOSS.Failed");
                    Analytics.recordEvent(null, "Logic_Redirect", "Action", "SecondOSS", "Result", "Failed");
                    // Rethrows the failure from the configured base, not the fallback one, so the
                    // caller sees why the primary location failed.
                    throw ex1;
                }
            }
        }
    }

    /**
     * 下载OSS文件到指定路径
     *
     * @param endpoint      OSS服务器地址
     * @param bucketName    存储单元名称
     * @param accessId      主密钥的ID
     * @param accessKey     主密钥
     * @param objtype       被访问的数据的识别名称，存储单元内唯一
     * @param signUrl       生成签名
     * @param localFileName 本地存储文件名包含路径
     * @throws NetworkErrorException    网络错误时抛出此异常
     * @throws IOException              文件读取或其它错误时抛出此异常
     * @throws InterruptedException     被中断时抛出此异常
     */

    public static void downloadUrlToFile(String endpoint, String bucketName, String accessId, String accessKey, String objtype, boolean signUrl, String localFileName, ProgressListener listener, boolean skipCheckNetwork)
            throws NetworkErrorException, IOException, InterruptedException
    {
        String url;

        // Both null checks fire before any network or file work, so nothing is created on bad
        // arguments.
        if (objtype == null)
            throw new NullPointerException("OSS.downloadUrlToFile: url is null");

        if (localFileName == null)
            throw new NullPointerException("OSS.downloadUrlToFile: file name is null");

        // The network check can be bypassed by the caller. When it fails, the method throws before
        // a connection or file is opened.
        if (!skipCheckNetwork && !AppHelper.checkNetwork(false))
            throw new NullPointerException("OSS.downloadUrlToFile: forbidden access network");

        InputStream is = null;
        OutputStream os = null;
        try
        {
            // 生成完整URL
            if (signUrl)
            {
                if (!AppConfig.endsWithSlash(endpoint))
                    url = endpoint + bucketName + "/" + objtype;
                else
                    url = endpoint + objtype;
            }
            else
                url = objtype;

            // 建立连接
            URL myUrl = new URL(url);
            URLConnection conn = myUrl.openConnection();
            // Any URL not starting with "https:" is cast to HttpURLConnection, so only http and
            // https URLs are accepted; other schemes fail the cast with an uncaught
            // ClassCastException.
            if (!url.startsWith("https:"))
            {
                HttpURLConnection httpConn = (HttpURLConnection) conn;
                httpConn.setRequestMethod("GET");
            }
            else
            {
                HttpsURLConnection httpsConn = (HttpsURLConnection) conn;
                httpsConn.setRequestMethod("GET");
            }
            // 30 seconds to establish the connection; the separate read timeout below bounds each
            // wait for data.
            conn.setConnectTimeout(30000);


            if (signUrl)
            {
                // 获取GMT格式时间
                String gmtDate = getGmtDate();
                String md5Hex = "";

                // 构造安全请求串
                String canonicalizedOSSHeaders = "";
                String signString = "";
                String requestType = "GET";

                // Signed string layout is verb, Content-MD5, Content-Type and Date each followed
                // by a newline, then canonical headers and the resource; MD5 and type are empty
                // for this GET. The Date header sent must be this same gmtDate, or the server's
                // recomputed signature would differ.
                signString += requestType + "\n";
                signString += md5Hex + "\n";
                signString += "\n";
                signString += gmtDate + "\n";
                signString += canonicalizedOSSHeaders;
                // The bucket is passed as getResourcePath's second argument, yielding e.g. "/bk/"
                // before the object name.
                signString += getResourcePath(endpoint, bucketName);
                signString += objtype;

                // 获取生成的安全串
                String signValue = "";

                try
                {
                    // buildAuthorization already catches its own failures and returns an empty
                    // string.
                    signValue = buildAuthorization(accessId, accessKey, signString);
                }
                catch (Exception ex)
                {
                    Log.e("OSSException", "Get OSS signature failed!");
                }

                conn.setRequestProperty("Date", gmtDate);
                conn.setRequestProperty("Authorization", signValue);
            }

            conn.setReadTimeout(30000);
            conn.connect();

            // 读取文件内容，并写到文件
            is = conn.getInputStream();
            // Opened only after the connection returned its input stream, so a failed connect does
            // not create or truncate the local file.
            os = new FileOutputStream(localFileName);
            // getContentLength is -1 when the server sends no length, and the listener then
            // receives -1 as the total.
            int totalSize = conn.getContentLength();
            int now = 0;

            byte[] buf = new byte[100 * 1024];
            int numread = 0;

            while ((numread = is.read(buf, 0, buf.length)) != -1)
            {
                os.write(buf, 0, numread);
                now += numread;

                // Throwing here skips flush. The finally block still closes both streams, so the
                // partial file stays on disk.
                if (listener != null && !listener.onProgress(now, totalSize))
                    throw new InterruptedException("OSS.downloadUrlToFile: downloading is interrupted");
            }
            os.flush();
        }
        catch (MalformedURLException ex)
        {
            // MalformedURLException is an IOException, so it must be caught before the general
            // IOException handler to get its own exception type.
            throw new InvalidParameterException("OSS.downloadUrlToFile: bad url format");
        }
        catch (IOException ex)
        {
            // Whether an input stream was obtained separates connect-time failures
            // (NetworkErrorException) from mid-transfer ones (IOException). HttpURLConnection
            // reports a 404 as FileNotFoundException from getInputStream, which therefore also
            // ends up as NetworkErrorException here.
            if (is == null)
                throw new NetworkErrorException("OSS.downloadUrlToFile: can not connect to url:" + objtype);
            else
                throw new IOException("OSS.downloadUrlToFile: error occured while downloading");
        }
        finally
        {
            if (is != null)
                is.close();
            if (os != null)
                os.close();
        }
    }

    /**
     * Same request building as downloadUrlToFile, but the local file is kept and appended to.
     * Example: 4000 bytes already on disk sends "Range: bytes=4000-"; a 206 reply with
     * Content-Length 6000 lets the listener see 0..6000 of 6000, because the count covers only
     * this session.
     */
    public static void resumeDownloadUrlToFile(String endpoint, String bucketName, String accessId, String accessKey, String objtype, boolean signUrl, String localFileName, ProgressListener listener, boolean skipCheckNetwork)
            throws NetworkErrorException, IOException, InterruptedException
    {
        String url;

        if (objtype == null)
            throw new NullPointerException("OSS.downloadUrlToFile: url is null");

        if (localFileName == null)
            throw new NullPointerException("OSS.downloadUrlToFile: file name is null");

        if (!skipCheckNetwork && !AppHelper.checkNetwork(false))
            throw new NullPointerException("OSS.downloadUrlToFile: forbidden access network");

        InputStream is = null;
        RandomAccessFile fos = null;
        try
        {
            // 生成完整URL
            if (signUrl)
            {
                if (!AppConfig.endsWithSlash(endpoint))
                    url = endpoint + bucketName + "/" + objtype;
                else
                    url = endpoint + objtype;
            }
            else
                url = objtype;

            // 建立连接
            URL myUrl = new URL(url);
            URLConnection conn = myUrl.openConnection();
            if (!url.startsWith("https:"))
            {
                HttpURLConnection httpConn = (HttpURLConnection) conn;
                httpConn.setRequestMethod("GET");
            }
            else
            {
                HttpsURLConnection httpsConn = (HttpsURLConnection) conn;
                httpsConn.setRequestMethod("GET");
            }
            conn.setConnectTimeout(30000);


            if (signUrl)
            {
                // 获取GMT格式时间
                String gmtDate = getGmtDate();
                String md5Hex = "";

                // 构造安全请求串
                String canonicalizedOSSHeaders = "";
                String signString = "";
                String requestType = "GET";

                signString += requestType + "\n";
                signString += md5Hex + "\n";
                signString += "\n";
                signString += gmtDate + "\n";
                signString += canonicalizedOSSHeaders;
                signString += getResourcePath(endpoint, bucketName);
                signString += objtype;

                // 获取生成的安全串
                String signValue = "";

                try
                {
                    signValue = buildAuthorization(accessId, accessKey, signString);
                }
                catch (Exception ex)
                {
                    Log.e("OSSException", "Get OSS signature failed!");
                }

                conn.setRequestProperty("Date", gmtDate);
                conn.setRequestProperty("Authorization", signValue);
            }

            // 设置续传
            File tempFile = new File(localFileName);
            // Mode "rwd" creates the file when absent and writes content synchronously to storage.
            // Unlike FileOutputStream it does not truncate existing data.
            fos = new RandomAccessFile(tempFile, "rwd");
            // After the RandomAccessFile constructor the file exists, so the length test decides
            // whether a range is requested; an empty file starts from zero without a Range header.
            if (tempFile.exists() && tempFile.length() != 0)
            {
                conn.setRequestProperty("Range", "bytes=" + tempFile.length()+"-");  //设置客户端访问的进度，从接着的位置开始返回数据
                // Writes continue right after the existing bytes, matching the offset requested
                // from the server.
                fos.seek(tempFile.length());
            }

            // 连接远程服务器
            conn.setReadTimeout(30000);
            conn.connect();

            // 读取文件内容，并写到文件
            if (fos.getFilePointer() != 0 && ((HttpURLConnection) conn).getResponseCode() == HttpURLConnection.HTTP_OK)
            {
                fos.setLength(0);
                fos.seek(0);
            }
            is = conn.getInputStream();
            // For a 206 reply this is the length of the remaining part, not of the whole object.
            int totalSize = conn.getContentLength();
            int now = 0;
            int nread = 0;

            byte[] buf = new byte[100 * 1024];

            while((nread = is.read(buf, 0, buf.length)) != -1)
            {
                now += nread;
                // Each chunk is written at the current file pointer. With "rwd" the data reaches
                // storage per write, so an interrupted transfer leaves a usable prefix for the
                // next resume.
                fos.write(buf, 0 , nread);

                if (listener != null && !listener.onProgress(now, totalSize))
                    throw new InterruptedException("OSS.downloadUrlToFile: downloading is interrupted");
            }
        }
        catch (MalformedURLException ex)
        {
            throw new InvalidParameterException("OSS.downloadUrlToFile: bad url format");
        }
        catch (IOException ex)
        {
            // An IOException from opening the RandomAccessFile also arrives here with is still
            // null, so it is reported as a network error.
            if (is == null)
                throw new NetworkErrorException("OSS.downloadUrlToFile: can not connect to url:" + objtype);
            else
                throw new IOException("OSS.downloadUrlToFile: error occured while downloading");
        }
        finally
        {
            if (is != null)
                is.close();
            if (fos != null)
                fos.close();
        }
    }

    /**
     * Issues a HEAD request, optionally signed with verb "HEAD", and returns the raw Last-Modified
     * header on a 200 reply. Any other status gives null, as does a 200 reply without that header.
     * Checked I/O failures escape undeclared through sneakyThrow, so callers relying only on the
     * signature will not see them.
     */
    public static String getLastModified(String endpoint, String bucketName, String accessId, String accessKey, String objtype, boolean signUrl)
    {
        String url;

        if (objtype == null)
            throw new NullPointerException("OSS.downloadUrlToByteBuffer: url is null");

        // Unlike the downloaders, this check has no bypass flag.
        if (!AppHelper.checkNetwork(false))
            throw new NullPointerException("OSS.downloadUrlToFile: forbidden access network");

        // HTTP HEAD
        try
        {
            // 生成完整URL
            if (signUrl)
            {
                if (!AppConfig.endsWithSlash(endpoint))
                    url = endpoint + bucketName + "/" + objtype;
                else
                    url = endpoint + objtype;
            }
            else
                url = objtype;

            // 建立连接
            URL myUrl = new URL(url);
            // Cast directly to HttpURLConnection, which covers https too, so the method's scheme
            // handling is a single path.
            HttpURLConnection conn = (HttpURLConnection) myUrl.openConnection();

            // No read timeout is set here; only connecting is bounded by 30 seconds.
            conn.setRequestMethod("HEAD");
            conn.setConnectTimeout(30000);

            if (signUrl)
            {
                // 获取GMT格式时间
                String gmtDate = getGmtDate();
                String md5Hex = "";

                // 构造安全请求串
                String canonicalizedOSSHeaders = "";
                String signString = "";
                String requestType = "HEAD";

                signString += requestType + "\n";
                signString += md5Hex + "\n";
                signString += "\n";
                signString += gmtDate + "\n";
                signString += canonicalizedOSSHeaders;
                signString += getResourcePath(endpoint, bucketName);
                signString += objtype;

                // 获取生成的安全串
                String signValue = "";

                try
                {
                    signValue = buildAuthorization(accessId, accessKey, signString);
                }
                catch (Exception ex)
                {
                    Log.e("OSSException", "Get OSS signature failed!");
                }

                conn.setRequestProperty("Date", gmtDate);
                conn.setRequestProperty("Authorization", signValue);
            }

            // A HEAD reply has no body, so only the status and headers are read and no stream
            // needs closing.
            conn.connect();

            // 读取响应内容
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)
                return conn.getHeaderField("Last-Modified");
            else
                return null;
        }
        catch (MalformedURLException ex)
        {
            throw new InvalidParameterException("OSS.downloadUrlToByteBuffer: bad url format");
        }
        catch (FileNotFoundException ex)
        {
            // FileNotFoundException, for example a 404, is passed on unchanged so callers can tell
            // a missing object apart from other failures.
            throw sneakyThrow(ex);
        }
        catch (IOException ex)
        {
            // Other I/O failures lose their original cause and are replaced by a generic
            // IOException, thrown without a throws clause.
            throw sneakyThrow(new IOException("OSS.downloadUrlToByteBuffer: error occured while downloading"));
        }
    }

    /**
     * In-memory counterpart of downloadWithFallback, with the same order of attempts and the same
     * analytics events. It returns the buffer from whichever attempt succeeded.
     */
    public static ByteBuffer downloadToByteBuffer(String url, ProgressListener listener)
            throws NetworkErrorException, IOException, InterruptedException
    {
        String baseUrl =  AppConfig.getOssBaseUrl();
        ByteBuffer ret;

        // 先从配置的地址下载；配置的不是默认OSS地址且失败时，再从默认OSS地址下载
        if (TextUtils.equals(baseUrl, "http://files.example/"))
        {
            try
            {
                ret = downloadUrlToByteBuffer("", "", "", "", baseUrl + url, false, listener);
                Analytics.getInstance().record("Logic.Redirect.FirstOSS.Success");
                Analytics.recordEvent(null, "Logic_Redirect", "Action", "FirstOSS", "Result", "Success");
            }
            catch (Exception ex)
            {
                Analytics.getInstance().record("Logic.Redirect.FirstOSS.Failed");
                Analytics.recordEvent(null, "Logic_Redirect", "Action", "FirstOSS", "Result", "Failed");
                throw ex;
            }
        }
        else
        {
            try
            {
                ret = downloadUrlToByteBuffer("", "", "", "", baseUrl + url, false, listener);
                Analytics.getInstance().record("Logic.Redirect.FirstIDC.Success");
                Analytics.recordEvent(null, "Logic_Redirect", "Action", "FirstIDC", "Result", "Success");
            }
            catch (Exception ex1)
            {
                Analytics.getInstance().record("Logic.Redirect.FirstIDC.Failed");
                Analytics.recordEvent(null, "Logic_Redirect", "Action", "FirstIDC", "Result", "Failed");
                try
                {
                    ret = downloadUrlToByteBuffer("", "", "", "", "http://files.example/" + url, false, listener);
                    Analytics.getInstance().record("Logic.Redirect.SecondOSS.Success");
                    Analytics.recordEvent(null, "Logic_Redirect", "Action", "SecondOSS", "Result", "Success");
                }
                catch (Exception ex2)
                {
                    Analytics.getInstance().record("Logic.Redirect.SecondOSS.Failed");
                    Analytics.recordEvent(null, "Logic_Redirect", "Action", "SecondOSS", "Result", "Failed");
                    // As in downloadWithFallback, the first failure is reported rather than the
                    // fallback's.
                    throw ex1;
                }
            }
        }

        return ret;
    }

    /**
     * 下载OSS文件到程序
     *
     * @param endpoint      OSS服务器地址
     * @param bucketName    存储单元名称
     * @param accessId      主密钥的ID
     * @param accessKey     主密钥
     * @param objtype       被访问的数据的识别名称，存储单元内唯一
     * @param signUrl       生成签名
     * @return              内容
     * @throws NetworkErrorException    网络错误时抛出此异常
     * @throws IOException              文件读取或其它错误时抛出此异常
     * @throws InterruptedException     被中断时抛出此异常
     */
    public static ByteBuffer downloadUrlToByteBuffer(String endpoint, String bucketName, String accessId, String accessKey, String objtype, boolean signUrl, ProgressListener listener)
            throws NetworkErrorException, IOException, InterruptedException
    {
        String url;

        if (objtype == null)
            throw new NullPointerException("OSS.downloadUrlToByteBuffer: url is null");

        // Always checks the network; there is no skip flag on this downloader.
        if (!AppHelper.checkNetwork(false))
            throw new NullPointerException("OSS.downloadUrlToFile: forbidden access network");

        // HTTP GET
        InputStream is = null;
        try
        {
            // 生成完整URL
            if (signUrl)
            {
                if (!AppConfig.endsWithSlash(endpoint))
                    url = endpoint + bucketName + "/" + objtype;
                else
                    url = endpoint + objtype;
            }
            else
                url = objtype;

            // 建立连接
            URL myUrl = new URL(url);
            URLConnection conn = myUrl.openConnection();
            if (!url.startsWith("https:"))
            {
                HttpURLConnection httpConn = (HttpURLConnection) conn;
                httpConn.setRequestMethod("GET");
            }
            else
            {
                HttpsURLConnection httpsConn = (HttpsURLConnection) conn;
                httpsConn.setRequestMethod("GET");
            }
            conn.setConnectTimeout(30000);


            if (signUrl)
            {
                // 获取GMT格式时间
                String gmtDate = getGmtDate();
                String md5Hex = "";

                // 构造安全请求串
                String canonicalizedOSSHeaders = "";
                String signString = "";
                String requestType = "GET";

                signString += requestType + "\n";
                signString += md5Hex + "\n";
                signString += "\n";
                signString += gmtDate + "\n";
                signString += canonicalizedOSSHeaders;
                signString += getResourcePath(endpoint, bucketName);
                signString += objtype;

                // 获取生成的安全串
                String signValue = "";

                try
                {
                    signValue = buildAuthorization(accessId, accessKey, signString);
                }
                catch (Exception ex)
                {
                    Log.e("OSSException", "Get OSS signature failed!");
                }

                conn.setRequestProperty("Date", gmtDate);
                conn.setRequestProperty("Authorization", signValue);
            }

            conn.setReadTimeout(30000);
            conn.connect();

            // 读取内容，写入缓冲区
            is = conn.getInputStream();
            int totalSize = conn.getContentLength();
            int now = 0;

            // Starts with 1 MB of capacity and grows as needed, so the whole object is held in
            // memory; very large objects cost twice their size while toByteArray copies.
            ByteArrayOutputStream buf = new ByteArrayOutputStream(1024 * 1024);
            byte[] buffer = new byte[100 * 1024];

            int numread = 0;
            while ((numread = is.read(buffer, 0, buffer.length)) != -1)
            {
                buf.write(buffer, 0, numread);
                now += numread;

                if (listener != null && !listener.onProgress(now, totalSize))
                    throw new InterruptedException("OSS.downloadUrlToByteBuffer: downloading is interrupted");
            }

            // wrap gives a buffer whose position is 0 and limit is the byte count, ready to read.
            ByteBuffer ret = ByteBuffer.wrap(buf.toByteArray());

            ((Buffer) ret).rewind();
            // The rewind goes through Buffer so the call binds to the Buffer.rewind method present
            // on every runtime, rather than the ByteBuffer-returning override added in Java 9.
            return ret;
        }
        catch (MalformedURLException ex)
        {
            throw new InvalidParameterException("OSS.downloadUrlToByteBuffer: bad url format");
        }
        catch (FileNotFoundException ex)
        {
            // Listed before IOException so a missing object, seen as FileNotFoundException from
            // getInputStream, keeps its type instead of becoming a NetworkErrorException.
            throw ex;
        }
        catch (IOException ex)
        {
            if (is == null)
                throw new NetworkErrorException("OSS.downloadUrlToByteBuffer: can not connect to url:" + objtype);
            else
                throw new IOException("OSS.downloadUrlToByteBuffer: error occured while downloading");
        }
        finally
        {
            if (is != null)
                is.close();
        }
    }

    /**
     * 上传文件到OSS
     *
     * @param endpoint      OSS服务器地址
     * @param bucketName    存储单元名称
     * @param accessId      主密钥的ID
     * @param accessKey     主密钥
     * @param objtype       被访问的数据的识别名称，存储单元内唯一
     * @param signUrl       生成签名
     * @param inputStream   输入数据流
     * @throws NetworkErrorException    网络错误时抛出此异常
     * @throws IOException              文件读取或其它错误时抛出此异常
     * @throws InterruptedException     被中断时抛出此异常
     */
    public static void uploadStreamToUrl(String endpoint, String bucketName, String accessId, String accessKey, String objtype, boolean signUrl, InputStream inputStream, ProgressListener listener)
            throws NetworkErrorException, IOException, InterruptedException
    {
        // available() is read before any data. It serves both as Content-Length and as the
        // progress total, so the stream must report its full remaining size up front. The caller
        // keeps ownership of inputStream; only the connection's output stream is closed here.
        if (objtype == null)
            throw new NullPointerException("OSS.uploadFileToUrl: url is null");

        // 获取上传文件大小
        long fileLength = inputStream.available();
        String url;

        // HTTP PUT
        OutputStream os = null;

        try
        {
            // 生成完整URL
            if (signUrl)
            {
                if (!AppConfig.endsWithSlash(endpoint))
                    url = endpoint + bucketName + "/" + objtype;
                else
                    url = endpoint + objtype;
            }
            else
                url = objtype;

            // 建立连接
            URL myUrl = new URL(url);

            // A process-wide system property read by the JDK HTTP implementation to allow
            // restricted headers such as Content-Length to be set explicitly below.
            System.setProperty("sun.net.http.allowRestrictedHeaders", "true");
            HttpURLConnection conn = (HttpURLConnection) myUrl.openConnection();
            conn.setConnectTimeout(30000);
            conn.setRequestMethod("PUT");
            // setDoOutput makes getOutputStream usable; for a PUT the body is sent when the
            // response code is first requested.
            conn.setDoOutput(true);

            conn.setRequestProperty("Content-Type", "application/octet-stream");
            // The declared length must equal the bytes actually written, or the server sees a
            // short or overlong body.
            conn.setRequestProperty("Content-Length", String.valueOf(fileLength));

            if (signUrl) {
                // 获取GMT格式时间
                String gmtDate = getGmtDate();
                String md5Hex = "";
                String contentType = "application/octet-stream";

                // 构造安全请求串
                String canonicalizedOSSHeaders = "";
                String signString = "";
                String requestType = "PUT";

                signString += requestType + "\n";
                signString += md5Hex + "\n";
                // Unlike GET, the upload signs Content-Type, which must match the header value set
                // above exactly.
                signString += contentType + "\n";
                signString += gmtDate + "\n";
                signString += canonicalizedOSSHeaders;
                signString += getResourcePath(endpoint, bucketName);
                signString += objtype;

                String signValue = "";

                try
                {
                    signValue = buildAuthorization(accessId, accessKey, signString);
                }
                catch (Exception ex)
                {
                    Log.e("OSSException", "Get OSS signature failed!");
                }

                conn.setRequestProperty("Date", gmtDate);
                conn.setRequestProperty("Authorization", signValue);
            }

            // 写到缓冲区内
            os = conn.getOutputStream();
            byte[] buf = new byte[1024 * 100];

            int numread = 0;
            int now = 0;
            while((numread = inputStream.read(buf, 0, buf.length)) != -1)
            {
                os.write(buf, 0, numread);
                now += numread;

                // Reports against fileLength from available(), so the total stays fixed while now
                // grows per chunk.
                if (listener != null && !listener.onProgress(now, fileLength))
                    throw new InterruptedException("OSS.uploadFileToUrl: uploading is interrupted");
            }
            os.flush();

            // Only 200 counts as success; any other status, including other 2xx codes, is treated
            // as a failed upload.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                try
                {
                    // Reads the server's error body only to log it. If reading fails, the same
                    // NetworkErrorException is thrown without the log.
                    BufferedReader in = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
                    StringBuffer sb =new StringBuffer();

                    String line = null;
                    while((line = in.readLine()) != null)
                        sb.append(line);
                    in.close();

                    Log.e("OSSException", "code:" + conn.getResponseCode() + " error: " + sb.toString());
                }
                catch (Throwable ex)
                {
                    throw new NetworkErrorException("OSS.uploadFileToUrl: uploading failed");
                }

                // NetworkErrorException is not an IOException, so it passes the catch blocks below
                // untouched.
                throw new NetworkErrorException("OSS.uploadFileToUrl: uploading failed");
            }
        }
        catch (FileNotFoundException ex)
        {
            // Rewraps a FileNotFoundException, which HttpURLConnection can raise for some error
            // replies, with an upload-specific message.
            throw new FileNotFoundException("OSS.uploadFileToUrl: file does not exist");
        }
        catch (MalformedURLException ex)
        {
            throw new InvalidParameterException("OSS.uploadFileToUrl: bad url format");
        }
        catch (IOException ex)
        {
            // A null output stream means the connection or stream opening failed; once writing has
            // begun, failures are plain IOException.
            if (os == null)
                throw new NetworkErrorException("OSS.uploadFileToUrl: can not connect to url:" + objtype);
            else
                throw new IOException("OSS.uploadFileToUrl: error occurred while uploading");
        }
        finally
        {
            // Only the connection stream is closed; the caller's inputStream stays open.
            if (os != null)
                os.close();
        }
    }

    /**
     * 获取签名用的资源路径：去掉 base 中的协议和主机部分，取其路径（没有时为 "/"），再接上 endPoint + '/'
     */
    private static String getResourcePath(String base, String endPoint)
    {
        // Called with the endpoint as base and the bucket as endPoint. The result is placed before
        // the object name in the signed string.
        StringBuilder resourcePath;

        // An endpoint ending in a slash carries the bucket in its host, so the resource is just
        // "/<bucket>/", e.g. "/bk/".
        if (AppConfig.endsWithSlash(base))
            resourcePath = new StringBuilder("/" + endPoint + "/");
        else
        {
            StringBuilder new_base = new StringBuilder(base);

            int pos = new_base.indexOf("://");
            if (pos != -1)
                new_base = new StringBuilder(new_base.substring(pos + 3));

            // No slash left means no path, giving "/<bucket>/"; otherwise the path from the first
            // slash is put in front of the bucket name.
            pos = new_base.indexOf("/");
            if (pos != -1)
                resourcePath = new StringBuilder(new_base.substring(pos) + endPoint + "/");
            else
                resourcePath = new StringBuilder("/" + endPoint + "/");
        }

        return resourcePath.toString();
    }

    /**
     * 抛出受检异常而不在方法签名中声明
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // Generic erasure turns the cast into a no-op, so a checked exception is thrown without
        // being declared. The declared RuntimeException return only lets callers write "throw
        // sneakyThrow(...)"; the method itself never returns.
        throw (T) thrown;
    }
}
