/*
 * Runs HTTP GET requests asynchronously through one shared OkHttp client and hands results back by
 * integer id to a caller that polls. AddHttpTask starts a request at once while fewer than ten are
 * running, otherwise parks it in a priority-ordered pending queue; each finished request's
 * callback starts one queued task and moves its own record from the running map to the completed
 * map. LoopHttpTask reads completed records, feeds them to NEGInterface and releases them, while
 * onExecute, FinishHttpTask and RemoveHttpTask drop records and cancel calls. The task collections
 * are guarded by m_lock, which OkHttp callback threads also take.
 */
package com.lorsalix.myreader.Driver;

import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import com.lorsalix.myreader.AppCommon;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

public class JNIHttpDriver {
    /**
     * Every constructed JNIHttpDriver is appended here; the first constructor creates the list,
     * and GetDriverList returns this same list, not a copy.
     */
    private static ArrayList<JNIHttpDriver> g_ds;

    /**
     * Id source shared by all drivers, so ids are distinct across instances until the counter
     * wraps.
     */
    private static AtomicInteger ai   = new AtomicInteger();

    private boolean m_bCancel;
    private boolean m_bEnable;
    private ReentrantLock m_lock;

    /**
     * Cap on m_mapExecute: AddHttpTask queues a new request once ten are running, and onTaskDone
     * refills from the queue only while this limit, counting the finishing task, is not exceeded.
     */
    private final int MAX_ORIGINAL_PARALLEL_COUNT = 10;

    /**
     * Requests in flight keyed by id; an entry moves to m_mapComplete when its callback finishes,
     * or is dropped by FinishHttpTask, RemoveHttpTask or the 60-second sweep in onExecute.
     */
    private final TreeMap<Integer, RunningHttpTask> m_mapExecute;
    /**
     * Finished requests waiting for LoopHttpTask; FinishHttpTask removes an entry once it has been
     * delivered.
     */
    private final TreeMap<Integer, RunningHttpTask> m_mapComplete;

    /**
     * Queued requests by id. Removal by id touches only this map, so m_listPreparePriority can
     * keep stale entries, which onTaskDone skips when it finds no map entry.
     */
    private final TreeMap<Integer, PendingHttpTask> m_mapPrepare;
    /**
     * Queue sorted by ascending priority value; onTaskDone takes index 0, so the smallest value
     * starts first.
     */
    private final ArrayList<PendingHttpTask> m_listPreparePriority;
    /**
     * Compares by priority only. For equal priorities binarySearch returns the index of some equal
     * element and the new task is inserted before it, so ties are not guaranteed to keep arrival
     * order.
     */
    private final Comparator<PendingHttpTask> m_cmp = new Comparator<PendingHttpTask>() {
        public int compare(PendingHttpTask o1, PendingHttpTask o2) {
            if (o1.priority < o2.priority) {
                return -1;
            }
            return o1.priority > o2.priority ? 1 : 0;
        }
    };

    private static OkHttpClient s_OkHttpClient = null;
    private static final int MAX_RETRY_COUNT = 1; // 最大重试次数
    /**
     * Lazily builds the one client shared by all drivers, with a 10*1024*1024-byte disk cache in
     * cache.okhttp under AppCommon.appRootDir. It is synchronized so concurrent first callers
     * build it once, and the constructor calls it so ExecuteTask can use s_OkHttpClient directly.
     */
    public static synchronized OkHttpClient GetHttpClient() {
        if (s_OkHttpClient==null)
        {

            File file = new File(AppCommon.appRootDir, "cache.okhttp");
            Cache cache = new Cache(file, 10*1024*1024);
            // Retries a request whose response is not successful (code outside 200–299) up to
            // MAX_RETRY_COUNT times, 50 ms apart, so there are at most two attempts; an
            // IOException from proceed is not retried and propagates.
            class RetryInterceptor implements Interceptor {
                @Override
                public Response intercept(Interceptor.Chain chain) throws IOException {
                    int retryCount = 0;
                    Request request = chain.request();
                    Response response = chain.proceed(request);
                    // 响应不成功时稍等后重试
                    while (response != null && !response.isSuccessful() && retryCount < MAX_RETRY_COUNT) {
                        try{ Thread.sleep(50);} catch(Exception e){}
                        retryCount++;
                        // The rejected response is closed before the retry so its connection is
                        // released; only the last response goes back to OkHttp.
                        response.close();
                        response = chain.proceed(request);
                    }
                    return response;
                }
            }

            s_OkHttpClient = new OkHttpClient.Builder().cache(cache).addInterceptor(new RetryInterceptor()).build();
        }

        return s_OkHttpClient;
    }

    /**
     * Record of one started request: startTime drives the 60-second sweep, callRef allows
     * cancelling without keeping the Call alive, and the callback fills in body and statusCode.
     */
    private class RunningHttpTask {
        private long startTime;
        private WeakReference<Call> callRef;

        private String url;
        private byte[] body;
        private int statusCode;
    }
    private class PendingHttpTask {
        private String url;
        private int id;
        private int priority;

        PendingHttpTask(String url, int id, int priority) {
            this.url = url;
            this.id = id;
            this.priority = priority;
        }
    }
    public JNIHttpDriver() {
        this.m_bCancel = false;
        this.m_bEnable = false;

        m_mapExecute = new TreeMap<Integer, RunningHttpTask>();
        m_mapComplete = new TreeMap<Integer, RunningHttpTask>();

        m_mapPrepare = new TreeMap<Integer, PendingHttpTask>();
        m_listPreparePriority = new ArrayList<PendingHttpTask>();

        m_lock = new ReentrantLock();

        GetHttpClient();

        if (g_ds == null) {
            g_ds = new ArrayList<JNIHttpDriver>();
        }
        g_ds.add(this);
    }

    /**
     * Collects, under the lock, the ids of requests that have been running over 60000 ms, then
     * removes and cancels them through RemoveHttpTask after unlocking; for example, a task started
     * at t=0 is dropped by a call at t=60001 ms.
     */
    public void onExecute() {
        ArrayList<Integer> ids = new ArrayList<Integer>();
        try {
            m_lock.lock();

            long fnow = System.currentTimeMillis();
            for (Map.Entry<Integer, RunningHttpTask> task: m_mapExecute.entrySet()) {
                if ((fnow-task.getValue().startTime)>60000) {
                    ids.add(task.getKey());
                }
            }
        } finally {
            m_lock.unlock();

            if (!ids.isEmpty()) {
                int[] aids = new int[ids.size()];
                for (int i = 0; i<aids.length; ++i) {
                    aids[i] = ids.get(i);
                }
                RemoveHttpTask(aids);
            }
        }
    }

    public void SetMaxParallelHTTPSocketCount(int nCount) {

    }

    public void SetCancelFlag(boolean m_bCancel) {
        this.m_bCancel = m_bCancel;
    }

    public void Begin() {
        this.m_bEnable = true;
    }

    public void End() {
        this.m_bEnable = false;
    }

    public static ArrayList<JNIHttpDriver> GetDriverList() {
        return g_ds;
    }

    /**
     * Diagnostic text with the collection sizes and the running ids; the pending-list count can
     * exceed the pending-map count while stale queue entries remain.
     */
    public String getRunInfo() {
        StringBuilder objBuilder = new StringBuilder();

        m_lock.lock();
        try {
        objBuilder.append("-m_mapExecute: ").append(m_mapExecute.size()).append("\n");
        if (!m_mapExecute.isEmpty()) {
            Iterator it = m_mapExecute.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Integer, RunningHttpTask> entry = (Map.Entry<Integer, RunningHttpTask>)it.next();
                objBuilder.append(String.format("--%d\n", entry.getKey()));
            }
        }

        objBuilder.append("-m_mapComplete: ").append(m_mapComplete.size()).append("\n");

        objBuilder.append("-m_mapPrepare: ").append(m_mapPrepare.size()).append("\n");

        objBuilder.append("-m_listPreparePriority: ").append(m_listPreparePriority.size()).append("\n");
        }
        finally {
            m_lock.unlock();
        }

        return objBuilder.toString();
    }

    /**
     * Returns the new id at once; the response is read later by passing this id to LoopHttpTask.
     */
    public int AddHttpTask(String url, int priority)
    {
        int id = ai.incrementAndGet();

        // Past Integer.MAX_VALUE the increment wraps negative, so the counter is reset: this call
        // gets 0 and later calls count up from 1 again.
        if (id<0)
        {
            id = 0;
            ai.set(0);
        }

        try {
            m_lock.lock();

            // With ten or more running, the task is stored in both pending structures instead of
            // being started.
            if (m_mapExecute.size()>=MAX_ORIGINAL_PARALLEL_COUNT)
            {
                PendingHttpTask task = new PendingHttpTask(url, id, priority);

                m_mapPrepare.put(id, task);
                // binarySearch returns -(insertion point)-1 when no task of equal priority is
                // present, for example -3 for point 2; that negative value goes through
                // AppCommon.bitwiseNot before the insert.
                int index = Collections.binarySearch(m_listPreparePriority, task, m_cmp);
                if (index<0) index = AppCommon.bitwiseNot(index);
                m_listPreparePriority.add(index, task);
            }
            else {
                m_mapExecute.put(id, ExecuteTask(url, id));
            }
        }
        finally {
            m_lock.unlock();
        }

        return id;
    }

    /**
     * Starts an asynchronous GET on the shared client and returns its record. Callers store the
     * record in m_mapExecute while holding m_lock, and the callbacks later run on OkHttp's
     * threads.
     */
    private RunningHttpTask ExecuteTask(final String url, final int id)
    {
        final RunningHttpTask task = new RunningHttpTask();

        task.url = url;
        task.startTime = System.currentTimeMillis();

        Request request = new Request.Builder()
                .url(url)
                .build();

        Call call = s_OkHttpClient.newCall(request);

        task.callRef = new WeakReference<Call>(call);
        call.enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                // A failure is recorded as status 404 with a null body, so LoopHttpTask sees it
                // like a missing page.
                task.statusCode = 404;

                onTaskDone();
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // If reading the body throws, body stays null but the status code is still
                    // recorded.
                    task.body = response.body().bytes();
                }
                catch (Exception ex)
                {

                }

                try  {
                    task.statusCode = response.code();
                }
                catch (Exception ex)
                {
                    task.statusCode = 404;
                }

                onTaskDone();
            }

            // Runs on both success and failure: it first starts the next queued task, then moves
            // this task from running to completed, all under m_lock.
            private void onTaskDone()
            {
                try {
                    m_lock.lock();

                    // The finishing task is still counted here, hence the +1. With ten running,
                    // one finishing gives size 10 < 11, so a queued task starts (11), and removing
                    // the finished one brings it back to 10.
                    if (m_mapExecute.size() < MAX_ORIGINAL_PARALLEL_COUNT + 1)
                    {
                        PendingHttpTask prepareTask = null;

                        // Skips queue entries already removed from m_mapPrepare by FinishHttpTask
                        // or RemoveHttpTask, and ends with null when the queue runs out.
                        do {
                            if (m_listPreparePriority.isEmpty()) {
                                break;
                            }

                            prepareTask = m_listPreparePriority.remove(0);
                            prepareTask = m_mapPrepare.remove(prepareTask.id);
                        }while (prepareTask==null);

                        if (prepareTask!=null)
                        {
                            m_mapExecute.put(prepareTask.id, ExecuteTask(prepareTask.url, prepareTask.id));
                        }
                    }

                    // If the task was already finished or removed, it is absent here and its
                    // result is discarded.
                    RunningHttpTask doneTask = m_mapExecute.remove(id);
                    if (doneTask!=null)
                        m_mapComplete.put(id, doneTask);
                }
                finally {
                    m_lock.unlock();
                }
            }
        });

        return task;
    }


    /**
     * Releases an id wherever it is, checking completed, then running, then pending, and cancels a
     * still-live call after the lock is released. A pending task leaves its queue entry behind for
     * onTaskDone to skip.
     */
    public void FinishHttpTask(int id) {
        RunningHttpTask task = null;

        try {
            m_lock.lock();
            task = m_mapComplete.remove(id);

            if (task == null) {
                task = m_mapExecute.remove(id);
            }

            if (task == null) {
                m_mapPrepare.remove(id);
            }
        }
        finally {
            m_lock.unlock();

            if (task!=null && task.callRef != null) {
                Call call = task.callRef.get();
                if ( call != null && !call.isCanceled()) {
                    call.cancel();
                }
            }
        }
    }

    /**
     * Batch form of FinishHttpTask; a null array does nothing and ids found nowhere are ignored.
     */
    public void RemoveHttpTask(int[] nIDs) {
        if (nIDs==null) return;

        ArrayList<RunningHttpTask> list = new ArrayList<RunningHttpTask>();
        try
        {
            m_lock.lock();

            for (int nID=0; nID<nIDs.length; ++nID)
            {
                RunningHttpTask task = m_mapComplete.remove(nIDs[nID]);
                if (task==null) {
                    task = m_mapExecute.remove(nIDs[nID]);
                }

                if (task!=null)
                {
                    list.add(task);
                }
                else {
                    m_mapPrepare.remove(nIDs[nID]);
                }
            }
        }
        finally {
            m_lock.unlock();

            for (RunningHttpTask task : list) {
                if (task.callRef != null) {
                    Call call = task.callRef.get();
                    if (call != null && !call.isCanceled()) {
                        call.cancel();
                    }
                }
            }
        }
    }

    /**
     * Polls the given ids in order under a time budget. With maxContaimTime > 0 it stops once
     * elapsed + reservedTime exceeds it; with a negative value, once elapsed + busyReservedTime
     * exceeds its magnitude; 0 means no limit. For example, 100 and 30 stop after about 70 ms. The
     * long handles are passed to NEGInterface unchanged.
     */
    public boolean[] LoopHttpTask(int[] nIDs, int[] nTypes, long context, long callback, int maxContaimTime, long reservedTime, long busyReservedTime, long outersource, long rescontext, long loopTag, long handle) {
        int nSize = Math.min(nIDs.length, nTypes.length);

        // An empty id or type array yields null without calling LoopCallBack.
        if (nSize==0) return null;

        int nValidID = 0;
        int total = 0;
        long startTime = System.currentTimeMillis();
        boolean[] bContinues = new boolean[nSize];
        boolean isTimeOut = false;
        for (int i = 0; i<nSize; ++i) {
            int id = nIDs[i];
            int nType = nTypes[i];
            long timerCost = System.currentTimeMillis() - startTime;

            if(maxContaimTime > 0)
                isTimeOut = timerCost + reservedTime > maxContaimTime;
            else if(maxContaimTime < 0)
                isTimeOut = timerCost + busyReservedTime > -maxContaimTime;

            if(isTimeOut) {
                break;
            }

            RunningHttpTask task;
            try {
                m_lock.lock();
                task = m_mapComplete.get(id);
            }
            finally {
                m_lock.unlock();
            }

            // Not completed yet: true tells the caller to keep polling this id.
            if (task==null)
            {
                bContinues[i] = true;
            }
            else {
                bContinues[i] = NEGInterface.LoopHttpTaskCallBack(context, task.url, nType, callback, task.statusCode, task.body, true);
                nValidID++;

                if(task.body != null)
                    total += task.body.length;
            }

            // task is non-null exactly when the callback ran, so every delivered id is released
            // and reported false whatever the callback returned, while undelivered ids stay true.
            if(!bContinues[i] || task != null) {//已取得结果或回调被取消
                bContinues[i] = false;
                FinishHttpTask(id);
            }
        }

        // On timeout every id passed in is removed, including unvisited ones still running or
        // queued, and null is returned without calling LoopCallBack.
        if(isTimeOut) {
            RemoveHttpTask(nIDs);
            return null;
        }

        //异步业务回调
        NEGInterface.LoopCallBack(outersource, -1, rescontext, nValidID > 0 ? 0 : -1, loopTag, nValidID, handle, total);
        // Example: ids {5,6,7}, where 5 and 7 completed with 100- and 200-byte bodies, give
        // {false,true,false}, and LoopCallBack got status 0, count 2 and total 300; with none
        // completed it gets -1.
        return bContinues;
    }

    /**
     * Reads the bytes as ISO-8859-1, where each byte maps to the char of the same value, and
     * re-encodes them as UTF-8, so bytes 0x80–0xFF grow to two bytes (0xE9 becomes 0xC3 0xA9); any
     * exception, such as a null array, yields null.
     */
    public byte[] DecodeHtml(byte[] html)
    {
        byte[] ret = null;
        try
        {
            String strHtml = new String(html, "ISO-8859-1");
            ret = strHtml.getBytes("utf-8");
        }
        catch (Exception e)
        {
        }

        return ret;
    }
}
