/*
 * Sends batches of HTTP requests through an HttpEngine with a TimeBasedCache in front of it.
 * dispatchRequests first serves what it can from the cache, turns the remaining entries into
 * HttpUrl objects and submits them together. Each request's callback reports its result to a
 * DispatchCallback, writes successful bodies back to the cache and updates the shared atomic
 * stats; the last one to finish ends the batch. Each batch gets a local id, mapped in
 * pendingRequests to the engine's ids so that cancel can stop it. initialize must run before any
 * request, and release after the last one.
 */
package com.lorsalix.myreader.cache;

import android.text.TextUtils;

import com.lorsalix.myreader.AppCommon;
import com.lorsalix.myreader.AppConfig;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class CachedHttpDispatcher {

    public static class DispatchStats {

        /**
         * Atomic so that callers and network callbacks can bump the counts without a lock;
         * requestCount counts every entry passed in, cache hits included.
         */
        public AtomicLong           requestCount            = new AtomicLong(0);
        public AtomicLong           requestSuccessCount     = new AtomicLong(0);
        public AtomicLong           requestFailedCount      = new AtomicLong(0);
        public AtomicLong           respondSize             = new AtomicLong(0);
        public AtomicLong           cacheHitCount           = new AtomicLong(0);
    }
    public static class DispatchConfig {
        public String               cacheDir                = "";
        /**
         * The defaults are 10 KiB and 10 MiB; initialize shows which cache limits receive them.
         */
        public long                 minCacheSize            = 10 * 1024;
        public long                 maxCacheSize            = 10 * 1024 * 1024;
        public int                  threadCount             = 1;
        public int                  maxEntries              = 100;
        /**
         * 30 seconds, passed to the engine as timeoutMillis.
         */
        public int                  timeoutMs               = 30 * 1000;
    }
    /**
     * A no-op base meant to be subclassed. Only onResult's return value is used, and only for
     * cache hits.
     */
    public static class DispatchCallback {
        public void onRequestStart(RequestEntry[] requests, int requestIndex) { }
        public void onRequestEnd(RequestEntry[] requests, int requestIndex) { }
        /**
         * Returning false for a cache hit rejects it: the entry is removed from the cache and
         * fetched from the network instead.
         */
        public boolean onResult(RequestEntry[] requests, int requestIndex, HttpEngine.ErrorCode error, int statusCode, byte[] data, boolean blFromCache) { return true; }
        public void onBatchEnd(RequestEntry[] requests) { }
    }
    public static class RequestEntry {
        public String               url;
        public String               baseUrl;
        /**
         * Set when the base came from AppConfig and is not the fixed asset base; only such entries
         * get a fallback retry on failure.
         */
        public boolean              isExternal;
        private TreeMap<String, String>
                                    headers                 = new TreeMap<>();
        public String               hostName;
        /**
         * Once true, the entry is skipped by every later dispatch, so a RequestEntry is in effect
         * used once.
         */
        private boolean             done;
        private boolean             cacheHit;
        private byte[]              data;

        public RequestEntry() {
        }

        public RequestEntry(String url) {
            // The url is stored without its scheme, as "host[:port]/path", which is the form the
            // splitting in dispatchRequests expects.
            if (url.startsWith("http://"))
                this.url = url.substring(AppCommon.httpPrefixLength);
            else
                this.url = url;
        }

        public RequestEntry(String url, boolean tryLocalFirst) {
            if (tryLocalFirst) {
                baseUrl = AppConfig.getBaseUrl();
                isExternal = !baseUrl.contains("http://assets-bucket.example/");
            } else {
                baseUrl = "http://assets-bucket.example/";
                isExternal = false;
            }
            if (baseUrl.startsWith("http://"))
                baseUrl = baseUrl.substring(AppCommon.httpPrefixLength);

            // The url must start with baseUrl, because onFailure cuts baseUrl.length() characters
            // off it to rebuild the path.
            this.url = baseUrl + url;
        }
    }

    private HttpEngine              httpDispatcher                  = new HttpEngine();
    private TimeBasedCache          cacheStore                      = new TimeBasedCache();
    private DispatchConfig          config;
    private DispatchStats           stats                           = new DispatchStats();

    /**
     * Maps a local batch id to the engine ids returned by submitAll, and is guarded by
     * synchronizing on the map itself. Only batches that reached the network are entered.
     */
    private final TreeMap<Integer, int[]>
                                    pendingRequests                 = new TreeMap<>();
    private AtomicInteger           requestCounter                  = new AtomicInteger();

    public void initialize(DispatchConfig config) {
        if (isInitialized())
            throw new IllegalStateException("CachedHttpDispatcher.initialize had been initialized");

        HttpEngine.EngineConfig dispatchConfig  = new HttpEngine.EngineConfig();
        dispatchConfig.threadCount              = config.threadCount;
        dispatchConfig.maxRequests              = config.maxEntries;
        dispatchConfig.timeoutMillis            = config.timeoutMs;
        httpDispatcher.start(dispatchConfig);

        TimeBasedCache.CacheConfig cacheStoreConfig      = new TimeBasedCache.CacheConfig();
        cacheStoreConfig.path                   = config.cacheDir;
        // minCacheSize is passed as maxMemoryEntries and maxCacheSize as maxDbEntries.
        cacheStoreConfig.maxMemoryEntries       = config.minCacheSize;
        cacheStoreConfig.maxDbEntries           = config.maxCacheSize;
        cacheStore.open(cacheStoreConfig);

        // Set last, because isInitialized tests only this field.
        this.config = config;
    }

    public void release(){
        if (!isInitialized())
            throw new IllegalStateException("CachedHttpDispatcher.release had not been initialized");

        httpDispatcher.stop();
        cacheStore.close();
    }

    public boolean isInitialized() {
        return config != null;
    }

    public int dispatchRequests(final RequestEntry[] requests, final String[] requestIDs, boolean[] sslFlags, final DispatchCallback callback, boolean blTryReadCache, boolean blCache, final boolean blUseRequestIDOnly, final long expireTime, HttpEngine.RequestPriority priority) {

        if (AppCommon.debugMode || AppCommon.debugBuild) {
            // In debug mode or debug builds the global switches can only turn cache reads and
            // writes off, never on.
            blTryReadCache = (AppCommon.cacheReadEnabled && blTryReadCache ? true : false);
            blCache = (AppCommon.cacheEnabled && blCache ? true : false);
        }

        // requestIDs and sslFlags are optional, but when given they must run parallel to requests.
        if(requestIDs != null && requests.length != requestIDs.length) throw new IllegalStateException("CachedHttpDispatcher.invalid param");
        if(sslFlags != null && requests.length != sslFlags.length) throw new IllegalStateException("CachedHttpDispatcher.invalid param");
        if (!isInitialized()) throw new IllegalStateException("CachedHttpDispatcher.get had not been initialized");

        stats.requestCount.addAndGet(requests.length);

        if (blTryReadCache) {
            byte[] data;
            for (int i = 0; i < requests.length; i++) {
                RequestEntry re = requests[i];
                if (re.done)
                    continue;

                if(callback != null) callback.onRequestStart(requests, i);

                // The default key drops the host, so the same path from different hosts shares one
                // entry; with blUseRequestIDOnly the full url is the key.
                String cacheKey = (blUseRequestIDOnly) ? re.url : toPath(re.url);
                data = cacheStore.get(cacheKey, requestIDs == null ? null : requestIDs[i], sslFlags == null ? false : sslFlags[i]);
                if (data == null)
                    continue;

                // With no callback, any cached data is accepted.
                boolean blFinishedCacheRequest = (callback == null ? true : callback.onResult(requests, i, HttpEngine.ErrorCode.SUCCESS, 200, data, true));
                if (blFinishedCacheRequest == false) {
                    cacheStore.remove(cacheKey);
                    continue;
                }

                re.done = true;
                re.cacheHit = true;
                re.data = data;

                stats.requestSuccessCount.incrementAndGet();
                stats.cacheHitCount.incrementAndGet();
            }
        }

        ArrayList<Integer> actualRequestIndexes = new ArrayList<>();
        int actualRequestCount = 0;
        // Also skips entries that were already done before this call.
        for (int i = 0; i < requests.length; i++) {
            if (requests[i].done)
                continue;
            actualRequestCount++;
            actualRequestIndexes.add(i);
        }

        // A fresh id is drawn even when nothing goes to the network; -1 is returned instead only
        // when submission fails.
        final int requestId = requestCounter.incrementAndGet();
        if (actualRequestCount > 0) {
            final AtomicInteger requestFinishedCount = new AtomicInteger(0);

            final HttpEngine.HttpUrl rawRequests[] = new HttpEngine.HttpUrl[actualRequestCount];
            final HttpEngine.ResponseCallback rawCallbacks[] = new HttpEngine.ResponseCallback[actualRequestCount];
            final HttpEngine.RequestPriority priorities[] = new HttpEngine.RequestPriority[actualRequestCount];

            for (int i = 0; i < actualRequestCount; i++) {

                final int re_i = i;
                final int actual_i = actualRequestIndexes.get(re_i);

                HttpEngine.HttpUrl hr = new HttpEngine.HttpUrl();
                // Split "host[:port]/path" into host, port and path
                int maxLen = requests[actual_i].url.length();
                // For "host:8080/a", the ':' at index 4 sets nstart, the digits 8080 collect in
                // nstr, and the '/' at 9 ends the scan, giving host "host", port 8080 and path
                // "/a". Digits are read only after the colon because the nstart test runs before
                // the ':' test.
                int nstart = -1;
                String nstr = "";
                int pathStart = -1;
                for (int ci = 0; ci < maxLen; ci++) {
                    char c = requests[actual_i].url.charAt(ci);
                    if (nstart != -1) {
                        // Any non-digit after the colon ends the port and starts the path, so
                        // "h:81x" gives port 81 and path "x".
                        if (c < '0' || c > '9') {
                            pathStart = ci;
                            break;
                        }
                        nstr += c;
                    }
                    if (c == ':') {
                        nstart = ci;
                    } else if (c == '/') {
                        pathStart = ci;
                        break;
                    }
                }
                // No port digits, including "host:" with nothing after it, means port 80.
                if (TextUtils.isEmpty(nstr))
                    hr.port = 80;
                else
                    hr.port = (short) Integer.parseInt(nstr);
                // With neither ':' nor '/', the whole url is the host; for example "host" gives
                // path "".
                if (nstart == -1 && pathStart == -1) {
                    hr.host = requests[actual_i].url;
                    hr.path = "";
                } else if (nstart == -1) {
                    hr.host = requests[actual_i].url.substring(0, pathStart);
                    hr.path = requests[actual_i].url.substring(pathStart);
                } else if (pathStart == -1) {
                    hr.host = requests[actual_i].url.substring(0, nstart);
                    hr.path = "";
                } else {
                    hr.host = requests[actual_i].url.substring(0, nstart);
                    hr.path = requests[actual_i].url.substring(pathStart);
                }
                for (Map.Entry<String, String> e : requests[actual_i].headers.entrySet())
                    hr.addHeader(e.getKey(), e.getValue());
                rawRequests[re_i] = hr;

                final boolean blReadCache = blTryReadCache;
                final boolean blWriteCache = blCache;
                final int requestCount = actualRequestCount;

                // One instance per network request, capturing the caller's index actual_i so that
                // results are reported against the original array.
                class DispatchResponse implements HttpEngine.ResponseCallback {
                    int                     requestId;
                    String                  url;

                    /**
                     * Despite the callback's name, it fires when the engine starts this request.
                     */
                    public void onStart() {
                        if(callback != null) {
                            callback.onRequestEnd(requests, actual_i);
                        }
                    }

                    public void onSuccess(int statusCode, HttpEngine.Header[] retHeaders, byte[] data) {

                        if(callback != null) {
                            // The callback sees the data before the entry is marked done and
                            // cached.
                            callback.onResult(requests, actual_i, HttpEngine.ErrorCode.SUCCESS, statusCode, data, false);
                        }

                        RequestEntry r = requests[actual_i];
                        r.done = true;
                        r.data = data;

                        if (blWriteCache)
                            cacheStore.update(blUseRequestIDOnly ? r.url : toPath(r.url), requestIDs == null ? null : requestIDs[actual_i], r.data, expireTime);

                        stats.respondSize.addAndGet(data.length);
                        stats.requestSuccessCount.incrementAndGet();
                    }

                    public void onFailure(int statusCode, HttpEngine.Header[] retHeaders, byte[] data, HttpEngine.ErrorCode error) {

                        // 检测是否从外网下载

                        RequestEntry r = requests[actual_i];

                        if (r.isExternal) {

                            // The retry rebuilds the path by cutting baseUrl off the url and
                            // builds a new entry on the fixed asset base with isExternal false, so
                            // it can fall back only once. It runs as its own batch, so callback
                            // gets a new one-entry array with index 0, and the original entry
                            // stays not done. The failure is counted in either case.
                            RequestEntry re = new RequestEntry(r.url.substring(r.baseUrl.length()), false);
                            requestWithFlags(re, callback, blReadCache, blWriteCache, blUseRequestIDOnly, expireTime, priority);

                        } else {

                            if (callback != null)
                                callback.onResult(requests, actual_i, error, statusCode, data, false);
                        }
                        stats.requestFailedCount.incrementAndGet();
                    }

                    public void onFinished(boolean blForceSuccess) {

                        // Counts the finished requests of this batch. The one that reaches
                        // requestCount fires onBatchEnd once and drops the pending entry, which
                        // cancel may already have removed.
                        if (requestFinishedCount.incrementAndGet() == requestCount) {
                            if (callback != null)
                                callback.onBatchEnd(requests);

                            synchronized (pendingRequests) {
                                pendingRequests.remove(requestId);
                            }
                        }
                    }
                }
                DispatchResponse response = new DispatchResponse();
                response.requestId = requestId;
                response.url = requests[actual_i].url;
                rawCallbacks[re_i] = response;
                priorities[re_i] = priority;
            }
            int resultRequestIds[] = httpDispatcher.submitAll(rawRequests, rawCallbacks, priorities);
            // When the engine rejects the submit, nothing goes into pendingRequests and -1 is
            // returned.
            if (resultRequestIds == null || resultRequestIds.length == 0)
                return -1;

            synchronized (pendingRequests) {
                pendingRequests.put(requestId, resultRequestIds);
            }
        } else {
            // Everything was served from the cache, so the batch ends at once.
            if(callback != null)
                callback.onBatchEnd(requests);
        }

        return requestId;
    }

    public int requestByPath(RequestEntry request, String idString, boolean ssl, DispatchCallback cb, boolean useRequestIDOnly, long expireTime, HttpEngine.RequestPriority priority) {
        // Passes an ssl array only when ssl is true, so the cache otherwise gets false; this path
        // always reads and writes the cache.
        return dispatchRequests(new RequestEntry[] {request}, idString != null ? new String[] {idString} : null, ssl ? new boolean[] {true} : null, cb, true, true, useRequestIDOnly, expireTime, priority);
    }

    public int requestWithFlags(RequestEntry request, DispatchCallback cb, boolean readFromCache, boolean saveToCache, boolean useRequestIDOnly, long expireTime, HttpEngine.RequestPriority priority) {

        return dispatchRequests(new RequestEntry[] {request}, null, null, cb, readFromCache, saveToCache, useRequestIDOnly, expireTime, priority);
    }

    public int requestWithCache(RequestEntry request, DispatchCallback cb, boolean useRequestIDOnly, long expireTime, HttpEngine.RequestPriority priority) {

        return requestWithFlags(request, cb, true, true, useRequestIDOnly, expireTime, priority);
    }

    public void cancel(int requestId) {
        int[] actualRequestIds;
        synchronized (pendingRequests) {
            // Because the entry is removed first, a second cancel, or one for a batch that already
            // finished, returns without calling the engine.
            actualRequestIds = pendingRequests.remove(requestId);
        }

        if (actualRequestIds == null || actualRequestIds.length == 0)
            return;

        httpDispatcher.cancel(actualRequestIds);
    }

    public TimeBasedCache getCacheStore() {
        return cacheStore;
    }

    public DispatchStats getStats() {
        return stats;
    }

    public static String toPath(String url) {
        // For "host/a/b" this returns "/a/b"; a url with no '/' is returned unchanged.
        int ci = url.indexOf('/');
        return ci != -1 ? url.substring(ci) : url;
    }
}
