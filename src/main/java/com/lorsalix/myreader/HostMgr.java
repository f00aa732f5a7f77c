package com.lorsalix.myreader;

import com.lorsalix.myreader.HttpDispatcher.CachedHttpDispatcher;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * The hosts the old request stack (HttpDispatcher/*) talks to: decodes URLs into cache keys and
 * scores each host by its answers.
 */
public class HostMgr {

    /** Per host ("host:port"): answers that succeeded minus answers that failed. */
    private static final Map<String, Integer>  s_mapHostScore = new HashMap<String, Integer>();

    /** The URL with its %XX escapes decoded, so that encoded and plain forms give one key. */
    public static String DecodeURL(String strUrl) {
        try {
            return URLDecoder.decode(strUrl, "UTF-8");
        } catch (Exception e) {
            return strUrl;
        }
    }

    /** Counts one answer for the host of each URL. */
    public static void HostResp(CachedHttpDispatcher.Url[] urls, boolean bSuccess) {
        synchronized (s_mapHostScore) {
            for (CachedHttpDispatcher.Url url : urls) {
                String strHost = GetHost(url.strUrl);
                Integer nScore = s_mapHostScore.get(strHost);
                s_mapHostScore.put(strHost, (nScore == null ? 0 : nScore) + (bSuccess ? 1 : -1));
            }
        }
    }

    /** "host:port" of a URL written without a scheme ("host:port/path"). */
    public static String GetHost(String strUrl) {
        int nSlash = strUrl.indexOf('/');
        return nSlash == -1 ? strUrl : strUrl.substring(0, nSlash);
    }
}
