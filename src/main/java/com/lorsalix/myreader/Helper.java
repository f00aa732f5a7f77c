package com.lorsalix.myreader;

import android.text.TextUtils;
import android.util.Pair;

import com.lorsalix.myreader.HttpDispatcher.CachedHttpDispatcher;
import com.lorsalix.myreader.HttpDispatcher.HttpDispatcher;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The reader's requests on the old request stack (HttpDispatcher/*): the chapter list and the
 * chapter URLs of a book on the engine server (AppConfig.SERVER), and the decoding of the
 * engine's and the OSS replies.
 */
public class Helper {

    /** The source of a book read from the engine server. */
    public static final String  SOURCE_SERVER           = "NEG";
    /** The source used when none is recorded. */
    public static final String  SOURCE_OSS              = "OSS";
    /** A chapter list is read again from the server after 10 minutes in the cache. */
    private static final long   CHAPTER_LIST_CACHE_MS   = 10 * 60 * 1000L;

    public interface OnGetChapterListCallBack {
        /** Called last, whatever the outcome. */
        void onEnd();

        void onFail();

        /** list: (chapter name, source page URL) in chapter order. */
        void onSuccess(CachedHttpDispatcher.Url url, ArrayList<Pair<String, String>> list, boolean bDataFromLocal);
    }

    /**
     * Requests the book's chapter list from the engine (the source the book last used is kept
     * on the engine's side). With bReadCache a list cached in the last 10 minutes answers first.
     */
    public static void GetChapterList(String strSource, String strBookName, String strAuthor, final OnGetChapterListCallBack cb, boolean bReadCache, HttpDispatcher.HTTP_PRIORITY priority) {
        CachedHttpDispatcher.Url url = BuildServerURL("negchapterlist?book=%s&author=%s&fmt=ztext", strBookName, strAuthor);
        AppMain.getInstance().getCachedHttpDispatcher().get(url, new CachedHttpDispatcher.Handler() {
            private boolean bSuccess;

            @Override
            public boolean onResult(CachedHttpDispatcher.Url[] urls, int nIndex, HttpDispatcher.HTTP_RESULT_TYPE eResult, byte[] data, boolean bDataFromLocal) {
                if (eResult != HttpDispatcher.HTTP_RESULT_TYPE.SUCCESS || bSuccess) {
                    return false;
                }
                ArrayList<Pair<String, String>> list = ParseChapterList(data);
                if (list == null) {
                    return false;
                }
                bSuccess = true;
                cb.onSuccess(urls[nIndex], list, bDataFromLocal);
                return true;
            }

            @Override
            public void onEnd(CachedHttpDispatcher.Url[] urls) {
                if (!bSuccess) {
                    cb.onFail();
                }
                cb.onEnd();
            }
        }, bReadCache, true, false, CHAPTER_LIST_CACHE_MS, priority);
    }

    /** The engine's chapter list reply: a count, then that many (chapter name, URL) line pairs; null when malformed. */
    static ArrayList<Pair<String, String>> ParseChapterList(byte[] data) {
        try {
            String[] lines = decompressStringForServer(data).split("\n", -1);
            int nCount = Integer.parseInt(lines[0].trim());
            if (nCount < 0 || lines.length < 1 + 2 * nCount) {
                return null;
            }
            ArrayList<Pair<String, String>> list = new ArrayList<Pair<String, String>>(nCount);
            for (int n = 0; n < nCount; ++n) {
                list.add(new Pair<String, String>(lines[1 + 2 * n], lines[2 + 2 * n]));
            }
            return list;
        } catch (Exception e) {
            return null;
        }
    }

    /** The URL of one chapter of the book on the engine server; its host info is the source that serves it. */
    public static CachedHttpDispatcher.Url BuildGetChapterURL(String strSource, String strBookName, String strAuthor, int nChapterIndex, String strChapterName) {
        return BuildServerURL("negchapter?book=%s&author=%s&chapterindex=" + nChapterIndex + "&fmt=ztext", strBookName, strAuthor);
    }

    private static CachedHttpDispatcher.Url BuildServerURL(String strFormat, String strBookName, String strAuthor) {
        CachedHttpDispatcher.Url url = new CachedHttpDispatcher.Url(AppConfig.SERVER + String.format(Locale.ENGLISH, strFormat, Encode(strBookName), Encode(strAuthor)));
        url.strHostInfo = SOURCE_SERVER;
        return url;
    }

    private static String Encode(String strText) {
        try {
            return URLEncoder.encode(strText == null ? "" : strText, "UTF-8");
        } catch (Exception e) {
            return strText;
        }
    }

    /**
     * What the chapter cache (AppMain.getChapterCache(), where whole-book caching writes the
     * chapters, NEGInterface.CacheUpdateThread) holds for an engine URL ("host:port/path" or the
     * path alone), or null.
     */
    public static byte[] GetCachedChapter(String strUrl) {
        com.lorsalix.myreader.cache.CachedHttpDispatcher chapterCache = AppMain.getInstance().getChapterCache();
        return chapterCache == null || !chapterCache.getCacheStore().isOpen() ? null
                : chapterCache.getCacheStore().get(CachedHttpDispatcher.getCacheKey(strUrl), null, false);
    }

    /** True for a URL ("host:port/path", no scheme) on the OSS host. */
    public static boolean IsOSSHost(String strUrl) {
        String strOss = AppConfig.getOssBaseUrl();
        int nScheme = strOss.indexOf("://");
        String strOssHost = HostMgr.GetHost(nScheme == -1 ? strOss : strOss.substring(nScheme + 3));
        return HostMgr.GetHost(strUrl).equals(strOssHost);
    }

    /**
     * An engine reply (ztext: a 4-byte length, then zlib) as text: "book\nauthor\nchapter\ncontent"
     * for a chapter. Throws when the data does not inflate.
     */
    public static String decompressStringForServer(byte[] data) {
        byte[] text = AppHelper.inflateWithSizeHeader(data);
        if (text == null) {
            throw new IllegalArgumentException("decompressStringForServer: not ztext");
        }
        return new String(text, StandardCharsets.UTF_8);
    }

    /** An OSS reply: the chapter's content alone, stored in the same ztext form. */
    public static String decompressStringForOSS(String strUrl, byte[] data) {
        return decompressStringForServer(data);
    }

    /** The source named by a URL's host info; OSS when none. */
    public static String HostInfoTransToSource(String strHostInfo) {
        return TextUtils.isEmpty(strHostInfo) ? SOURCE_OSS : strHostInfo;
    }
}
