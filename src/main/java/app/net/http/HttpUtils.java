/*
 * Opens configured HttpURLConnection objects and routes some WAP network names through a fixed
 * HTTP proxy on port 80. The network name comes from NetworkUtils, and the proxy is passed to
 * openConnection. Every connection gets the given connect and read timeouts, input enabled and
 * caching off.
 */
package app.net.http;

import android.content.Context;
import android.text.TextUtils;

import app.util.NetworkUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

/**
 * HTTP工具类
 */
public class HttpUtils {

    public static HttpURLConnection openConnection(Context context, String url) throws IOException {
        // Uses a 5000 ms connect timeout and a 10000 ms read timeout.
        return openConnectionWithProxy(context, url, null, 5000, 10000);
    }

    public static HttpURLConnection openConnectionWithProxy(Context context, String url, String proxy, int timeoutConnection, int timeoutSocket) throws IOException {
        HttpURLConnection connection = null;
        // An empty or null URL returns null without opening anything.
        if (!TextUtils.isEmpty(url)) {
            Proxy httpProxy = null;
            String networkName = NetworkUtils.getNetworkName(context);
            InetSocketAddress inetSocketAddress = null;
            // The three names here share one proxy address, while "ctwap" uses another; any other
            // network name connects directly.
            if (networkName.equals("cmwap") || networkName.equals("3gwap") || networkName.equals("uniwap")) {
                inetSocketAddress = new InetSocketAddress("10.0.0.172", 80);
            }
            if (networkName.equals("ctwap")) {
                inetSocketAddress = new InetSocketAddress("10.0.0.200", 80);
            }
            if (inetSocketAddress != null) {
                httpProxy = new Proxy(Proxy.Type.HTTP, inetSocketAddress);
            }
            URL target = new URL(url);
            // A URL whose scheme does not give an HttpURLConnection fails this cast with
            // ClassCastException.
            connection = (HttpURLConnection) (httpProxy == null ? target.openConnection() : target.openConnection(httpProxy));
            connection.setConnectTimeout(timeoutConnection);
            connection.setReadTimeout(timeoutSocket);
            connection.setDoInput(true);
            connection.setUseCaches(false);
        }
        return connection;
    }

}
