/*
 * Fetches a batch of URLs, serving what it can from a local cache and sending the rest through
 * HttpDispatcher, and reports each result to a caller-supplied Handler. initialize must run before
 * get; it sets up both the HttpDispatcher pool and the TimeBasedCache from one Desc. get serves
 * incomplete Urls from the cache or the chapter cache, then sends the remainder as one task whose
 * request ids are kept in m_taskPool so cancel can stop them. Each Url carries its own completion
 * flag and result, and the Stat counters are updated from both paths and from the network
 * callbacks.
 */
package com.lorsalix.myreader.HttpDispatcher;

import android.util.Log;

import com.lorsalix.myreader.AppCommon;
import com.lorsalix.myreader.Helper;
import com.lorsalix.myreader.HostMgr;
import com.lorsalix.myreader.HttpDispatcher.HttpDispatcher.HTTP_PRIORITY;
import com.lorsalix.myreader.HttpDispatcher.HttpDispatcher.HTTP_RESULT_TYPE;
import com.lorsalix.myreader.HttpDispatcher.HttpDispatcher.Header;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class CachedHttpDispatcher {

    /**
     * Every callback defaults to doing nothing, so callers override only what they need.
     */
    public static class Handler
    {
        public void     onLocalTaskStart(Url[] urls, int nIndex) {};
        public void     onNetTaskStart(Url[] urls, int nIndex) {};
        /**
         * The return value matters only for cached data: false rejects the cached bytes and
         * deletes them from the cache, leaving the Url to be fetched over the network. For network
         * results the return value is ignored.
         */
        public boolean  onResult(Url[] urls, int nIndex, HTTP_RESULT_TYPE eResult, byte[] data, boolean bDataFromLocal) { return true; }
        public void     onEnd(Url[] urls) {};
    }

    public static class Url
    {
        /**
         * bComplete is set once a result is accepted, and get skips complete Urls. Passing the
         * same Url objects again therefore re-fetches only the ones still incomplete.
         */
        private boolean bComplete;
        private boolean bFromCache;
        private byte[] res;
        public String strUrl;
        public String strHostInfo;
        /**
         * These properties are copied into each HttpDispatcher.Url when a network request is
         * built.
         */
        private TreeMap<String,String> mapProperty = new TreeMap<String,String>();

        public Url() {}
        public Url(String _strUrl) { strUrl = _strUrl; }

        public void setProperty(String strKey, String strValue)
        {
            mapProperty.put(strKey, strValue);
        }

        public String getProperty(String strKey)
        {
            return strKey == null ? null : mapProperty.get(strKey);
        }
    }

    /**
     * Default limits, passed through by initialize: up to 10240 RAM cache entries, 10240*1024
     * database cache entries, 2 pool threads, 100 queued requests and a 15000 ms timeout.
     */
    public static class Desc
    {
        public String strCacheDBName = "";
        public long lMaxRAMCacheCount= 10240;
        public long lMaxDBCacheCount = 10240*1024;
        public int  nHttpPoolSize= 2;
        public int  nMaxHttpSize= 100;
        public int  nHttpTimeout = 15000;
    };

    private Desc                     m_desc;
    private HttpDispatcher           m_http  = new HttpDispatcher();
    private TimeBasedCache           m_cache = new TimeBasedCache();

    public CachedHttpDispatcher()
    {
    }

    /**
     * Throws if called a second time. m_desc is assigned last, so isInitialized turns true only
     * after both the dispatcher and the cache have been set up.
     */
    public void initialize(Desc desc)
    {
        if(isInitialized())
        {
            throw new IllegalStateException("CachedHttpDispatcher.initialize had been initialized");
        }

        HttpDispatcher.Desc descHttp = new HttpDispatcher.Desc();
        descHttp.nPoolSize = desc.nHttpPoolSize;
        descHttp.nMaxHttpSize = desc.nMaxHttpSize;
        descHttp.nTimeOut = desc.nHttpTimeout;
        m_http.initialize(descHttp);

        TimeBasedCache.Desc descCache = new TimeBasedCache.Desc();
        descCache.strCacheDBName = desc.strCacheDBName;
        descCache.lMaxRAMCacheCount= desc.lMaxRAMCacheCount;
        descCache.lMaxDBCacheCount = desc.lMaxDBCacheCount;
        m_cache.initialize(descCache);

        m_desc = desc;
    }

    public void release()
    {
        if(!isInitialized())
        {
            throw new IllegalStateException("CachedHttpDispatcher.release had not been initialized");
        }
        m_http.release();
        m_cache.release();
    }

    public boolean isInitialized()
    {
        return m_desc != null;
    }

    public Desc getDesc()
    {
        return m_desc;
    }

    /**
     * Maps each task id to the request ids HttpDispatcher returned for it. It is guarded by
     * synchronizing on itself, and an entry is removed when the task's last request finishes or
     * when it is cancelled.
     */
    private final TreeMap<Long, int[]>  m_taskPool = new TreeMap<Long, int[]>();
    private AtomicLong                  m_alTaskIDCounter = new AtomicLong();
    /**
     * Returns -1 when nothing needed the network or HttpDispatcher accepted no request. Otherwise
     * it returns a task id starting at 1 that can be passed to cancel. In the first case onEnd is
     * called right here, before returning.
     */
    public long get(final Url[] urls, final String[] summarys, final boolean [] correctFlags, final Handler h, final boolean bReadCache, final boolean bWriteCache, final boolean bCacheKeyContainDomain, final long lCacheRecycleEscapeInMS, HTTP_PRIORITY priority)
    {
        // summarys、correctFlags
        if(summarys != null && urls.length != summarys.length || correctFlags != null && urls.length != correctFlags.length)
        {
            // && binds tighter than ||, so each array is checked only when it is non-null. A null
            // summarys or correctFlags is allowed.
            throw new IllegalStateException("CachedHttpDispatcher.invalid param");
        }

        if(!isInitialized())
        {
            throw new IllegalStateException("CachedHttpDispatcher.get had not been initialized");
        }

        long lTaskID = -1;

        // Stat
        m_stat.lRequestCount.addAndGet(urls.length);

        // First: Cache
        if(bReadCache)
        {
            for(int x=0;x<urls.length;x++)
            {
                Url url = urls[x];
                // A Url left complete by an earlier call is neither read again nor counted as a
                // hit. It still counts toward lRequestCount.
                if(!url.bComplete)
                {
                    if(h != null)
                        h.onLocalTaskStart(urls,x);

                    // Without the domain, the key is only the path part. The same path on
                    // different hosts therefore shares one cache entry.
                    final String strKey = bCacheKeyContainDomain ? url.strUrl : getCacheKey(url.strUrl);
                    // A missing correctFlags array reads as false for every index.
                    byte[] res = m_cache.request(strKey, summarys == null ? null : summarys[x], correctFlags != null && correctFlags[x]);
                    // A book cached whole has its chapters in the chapter cache, not in this one.
                    if(res == null) res = Helper.GetCachedChapter(strKey);
                    if(res != null)
                    {
                        // With no handler, any cached data is accepted as a success.
                        if(h == null || h.onResult(urls,x,HttpDispatcher.HTTP_RESULT_TYPE.SUCCESS, res, true))
                        {
                            url.bComplete  = true;
                            url.bFromCache = true;
                            url.res        = res;

                            // Stat
                            m_stat.lSuccessCount.incrementAndGet();
                            m_stat.lCacheHitCount.incrementAndGet();
                        }
                        else
                        {   // 删除缓存（外部发现缓存内容有问题
                            // 可能返回删除缓存，或者是重新读取网络，这个responseHandler不知道，所以没法判断是否真正删除彻底了）
                            m_cache.delete(strKey);
                        }
                    }
                }
            }
        }

        // Second: Http
        int nHttpUrlCount = 0;
        // Maps each network slot back to its index in urls. Example: with three Urls where index 1
        // came from the cache, arrMap is [0, 2] and nHttpUrlCount is 2.
        ArrayList<Integer> arrMap = new ArrayList<Integer>();
        int x;
        for(x=0;x<urls.length;x++)
        {
            if(!urls[x].bComplete)
            {
                nHttpUrlCount++;
                arrMap.add(x);
            }
        }
        // A final copy is needed for the local HandlerImpl class to capture it. It is the number
        // of onFinish calls that marks the task as ended.
        final int nFinalHttpUrlCount = nHttpUrlCount;

        if(nHttpUrlCount > 0)
        {
            // Counts finished network requests for this task, and is shared by every HandlerImpl
            // of the task.
            final AtomicInteger progress = new AtomicInteger(0);

            lTaskID = m_alTaskIDCounter.incrementAndGet();
            HttpDispatcher.Url[] httpurls = new HttpDispatcher.Url[nHttpUrlCount];
            HttpDispatcher.Handler[] httphandles = new HttpDispatcher.Handler[nHttpUrlCount];
            HTTP_PRIORITY[] prioritys = new HTTP_PRIORITY[nHttpUrlCount];
            for(x=0;x<nHttpUrlCount;x++)
            {
                final int nOriginIndex = arrMap.get(x);
                HttpDispatcher.Url httpurl = new HttpDispatcher.Url();

                // strUrl -> host + uri
                String strUrl = urls[nOriginIndex].strUrl;
                int nSplitter1 = strUrl.indexOf('/');
                if(nSplitter1 == -1) nSplitter1 = strUrl.length();
                int nSplitter0 = strUrl.indexOf(':');
                // A ':' after the first '/' is part of the path, not a port separator, so it is
                // ignored.
                if(nSplitter0 > nSplitter1) nSplitter0 = -1;
                // Without ':' before the first '/', the port defaults to 80. Without '/', the whole
                // text is the host and the param is empty. Example: "a.com:8080/x?y" gives host
                // "a.com", port 8080, param "/x?y".
                if(nSplitter0 == -1)
                {
                    httpurl.strHost = strUrl.substring(0, nSplitter1);
                    httpurl.nPort = 80;
                    httpurl.strParam= strUrl.substring(nSplitter1);
                }
                else
                {
                    httpurl.strHost = strUrl.substring(0, nSplitter0);
                    // Ports above 32767 are kept as their 16-bit value in the short; non-numeric
                    // text throws NumberFormatException.
                    httpurl.nPort = (short) Integer.parseInt(strUrl.substring(nSplitter0+1,nSplitter1));
                    httpurl.strParam= strUrl.substring(nSplitter1);
                }

                if(AppCommon.debugBuild)
                {
                    Log.e("#DEBUG#", "GetHttp " + strUrl);
                }

                // Properties
                for(Map.Entry<String, String> entry : urls[nOriginIndex].mapProperty.entrySet())
                    httpurl.setProperty(entry.getKey(), entry.getValue());

                httpurls[x] = httpurl;

                // Each instance captures its own nOriginIndex, so its callbacks report against the
                // right entry in urls.
                class HandlerImpl implements HttpDispatcher.Handler
                {
                    long lTaskID;

                    @Override
                    public void onBegin() {
                        if(h != null)
                            h.onNetTaskStart(urls, nOriginIndex);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        HostMgr.HostResp(urls, true);

                        // TODO:Add Post event
                        if(h != null)
                            h.onResult(urls, nOriginIndex, HTTP_RESULT_TYPE.SUCCESS, responseBody, false);

                        Url url  = urls[nOriginIndex];
                        url.bComplete = true;
                        url.res = responseBody;

                        // The cache key follows the same domain rule as the read in the cache
                        // step, so a later read finds this entry.
                        if(bWriteCache)
                            m_cache.update(bCacheKeyContainDomain ? url.strUrl : getCacheKey(url.strUrl), summarys == null ? null : summarys[nOriginIndex], url.res, lCacheRecycleEscapeInMS);

                        m_stat.lRespondSize.addAndGet(responseBody.length);
                        m_stat.lSuccessCount.incrementAndGet();
                    }

                    @Override
                     public void onFailure(int statusCode, Header[] headers, byte[] responseBody, HTTP_RESULT_TYPE eDetail) {
                         // On failure the Url stays incomplete, so passing the same Url objects to
                         // get again retries it.
                         HostMgr.HostResp(urls, false);

                         if(h != null)
                             h.onResult(urls, nOriginIndex, eDetail, null, false);
                         m_stat.lFailedCount.incrementAndGet();
                     }

                     @Override
                     public void onFinish(boolean bCancel) {
                         // Runs once per request, after success, failure or cancel. Only the call
                         // that brings the count to nFinalHttpUrlCount fires onEnd and drops the
                         // task from m_taskPool.
                         int nResult = progress.incrementAndGet();
                         if(nResult == nFinalHttpUrlCount)
                         {
                             if(h != null)
                                 h.onEnd(urls);

                             synchronized(m_taskPool)
                             {
                                 m_taskPool.remove(lTaskID);
                             }
                         }
                     }
                }
                HandlerImpl htemp = new HandlerImpl();
                // The task id is stored in a field because lTaskID is not final and cannot be
                // captured directly.
                htemp.lTaskID = lTaskID;

                httphandles[x] = htemp;
                prioritys[x] = priority;
            }

            int [] ids = m_http.get(httpurls, httphandles, prioritys);
            if(ids == null || ids.length == 0)
            {
                // The task is not recorded in m_taskPool, so cancel has nothing to stop for it.
                return -1;
            }

            synchronized (m_taskPool) {
                // The count is read under the same lock onFinish takes for its remove. If every
                // request has already finished, the entry is not added at all. If the last one
                // finishes after this check, its remove waits for this put and then deletes it, so
                // no stale entry stays behind.
                if(progress.get() < nFinalHttpUrlCount)
                    m_taskPool.put(lTaskID, ids);
            }
        }
        else if(h != null)
            h.onEnd(urls);

        return lTaskID;
    }

    /**
     * Single-Url form that always reads and writes the cache. The local-correct flag is passed
     * only when bLocalCorrect is true; otherwise correctFlags is null.
     */
    public long get(Url url, String strSummary, final boolean bLocalCorrect, Handler h, boolean bCacheKeyContainDomain, final long lCacheRecycleEscapeInMS, HTTP_PRIORITY priority)
    {
        final Url[] urls = new Url[]{url};
        final String[] summarys = strSummary == null ? null : new String[]{strSummary};
        final boolean [] correctFlags = bLocalCorrect ? new boolean[]{true} : null;
        return get(urls, summarys, correctFlags, h, true,true,bCacheKeyContainDomain, lCacheRecycleEscapeInMS,priority);
    }

    /**
     * Single-Url form with no summaries or correct flags.
     */
    public long get(Url url, Handler h, boolean bReadCache, final boolean bWriteCache, boolean bCacheKeyContainDomain, final long lCacheRecycleEscapeInMS, HTTP_PRIORITY priority)
    {
        final Url[] urls = new Url[]{url};
        return get(urls, null,null, h, bReadCache,bWriteCache,bCacheKeyContainDomain, lCacheRecycleEscapeInMS,priority);
    }

    /**
     * Single-Url form that both reads and writes the cache.
     */
    public long get(Url url, Handler h, boolean bCacheKeyContainDomain, final long lCacheRecycleEscapeInMS, HTTP_PRIORITY priority)
    {
        return get(url, h,true,true,bCacheKeyContainDomain, lCacheRecycleEscapeInMS,priority);
    }

    public void cancel(long lTaskID)
    {
        int [] ids = null;
        // Removing the entry first means an unknown id, or a task already finished or cancelled,
        // finds null and does nothing.
        synchronized (m_taskPool) {
            ids = m_taskPool.remove(lTaskID);
        }

        if(ids != null && ids.length > 0)
        {
            m_http.cancel(ids);
        }
    }

    public TimeBasedCache  getCache() { return m_cache; }

    /**
     * 获取一个根据Url确定的缓存key
     * @param strUrl Url
     * @return 缓存key
     */
    static public String getCacheKey(String strUrl)
    {
        // Example: "a.com:8080/b/c" gives "/b/c". A string with no '/' is returned whole.
        int nHostPart = strUrl.indexOf('/');
        return nHostPart == -1 ? strUrl : strUrl.substring(nHostPart);
    }

    // ==========================
    // * Stat

    public static class Stat
    {
        /**
         * Every Url passed to get adds one request, and each success adds one to lSuccessCount,
         * whether it came from the cache or the network. Only the cache path adds to
         * lCacheHitCount, and only network responses add their byte length to lRespondSize.
         */
        public AtomicLong lRequestCount = new AtomicLong(0);
        public AtomicLong lSuccessCount = new AtomicLong(0);
        public AtomicLong lFailedCount  = new AtomicLong(0);
        public AtomicLong lRespondSize  = new AtomicLong(0);
        public AtomicLong lCacheHitCount= new AtomicLong(0);
    }

    /**
     * One Stat object per dispatcher. getStat returns this live object, not a snapshot.
     */
    private Stat m_stat = new Stat();
    public Stat getStat()
    {
        return m_stat;
    }
}
