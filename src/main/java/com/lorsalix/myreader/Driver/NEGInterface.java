/*
 * Persists chapters produced by a book-caching run into the app's chapter cache store, writing
 * them in batches on a per-book background thread. OnCacheNovelBegin registers a CacheTask for the
 * book key in m_mapcache and starts its CacheUpdateThread. OnCacheNovelCachePerChapter updates the
 * book's progress and, for online chapters, appends a ChapterTask to that entry's shared pending
 * list. The thread periodically moves those tasks into its own list and writes them.
 * OnCacheNovelEnd interrupts the thread, which drains what remains, and then removes the entry;
 * every access to m_mapcache in this class is synchronized on the map itself.
 */
package com.lorsalix.myreader.Driver;

import android.text.TextUtils;
import android.util.Log;

import com.lorsalix.myreader.AppCommon;
import com.lorsalix.myreader.AppHelper;
import com.lorsalix.myreader.AppMain;
import com.lorsalix.myreader.Algo.AlgoConv;
import com.lorsalix.myreader.cache.TimeBasedCache;
import com.lorsalix.myreader.core.PriorityThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.Deflater;

public class NEGInterface
{
    public static native boolean LoopHttpTaskCallBack(long ptrHttpTask,
                                                      String lpKey,
                                                      int dwStatusCode,
                                                      long contentLength,
                                                      int dwReceivedLength,
                                                      byte[] lpData,
                                                      boolean bFinish);

    public static native void    LoopCallBack(long key, long pkg, long lpt, long ptrLootPacket, long offsetLootPk, int tID, long ip, int port);
    public static native int     Init(int port, String basedir, String tmpAuth);
    public static native void    CancelTask(int taskId);
    public static native void    Release();
    public static native int     GetFreePort(int basePort);
    
    public static native int     FindSimlarestChapterIndex(String[] mychapter, String targetChapter);

    public static void Log(String sign, String msg, String extra)
    {
    }

    /**
     * Per-book entry in m_mapcache. pending is the producer side: OnCacheNovelCachePerChapter
     * appends to it under the m_mapcache lock, and CacheUpdateThread.flush moves its contents out
     * under the same lock.
     */
    public static class CacheTask
    {
        public CacheUpdateThread updater;

        public ArrayList<ChapterTask> pending = new ArrayList<>();

        public CacheTask()
        {
        }
    }

    /**
     * One chapter waiting to be written. author is never null once queued, because
     * OnCacheNovelCachePerChapter maps null to the empty string, and flush calls getBytes on it
     * without a check.
     */
    public static class ChapterTask
    {
        int    chapterIndex;
        String bookName;
        String author;
        String sourceUrl;
        String extra;
    }

    /**
     * Writer thread for one book key. It keeps its own pending list, separate from
     * CacheTask.pending, so the writes to the cache store run without holding m_mapcache.
     */
    public static class CacheUpdateThread extends PriorityThread
    {
        private String bookId;
        /**
         * Set by interrupt after the final drain; the run loop tests it once per pass.
         */
        private boolean stopped;
        private ArrayList<ChapterTask> pending = new ArrayList<>();

        public CacheUpdateThread(String bookId)
        {
            super("ThdUpdateDB#" + bookId);
            this.bookId = bookId;
        }

        /**
         * Runs on the caller's thread, not this one. flush(-1, true) writes out every queued
         * chapter, both shared and local, before the loop is told to stop. Because flush is
         * synchronized on this thread object, it waits for any flush already running in run rather
         * than overlapping it. super.interrupt makes a pending sleep throw, which also ends the
         * loop.
         */
        @Override
        public void interrupt()
        {
            super.interrupt();
            flush(-1, true);
            stopped = true;
        }

        @Override
        public void run()
        {
            // Each pass sleeps 120 ms when the local list is empty and 50 ms when it still holds
            // work.
            while (!stopped)
            {
                try
                {
                    if (pending.isEmpty())
                    {
                        sleep(120);
                    }
                    else
                    {
                        sleep(50);
                    }
                }
                catch (Exception e)
                {
                    break;
                }

                // Pulls from the shared list only when the local one is empty and more than 15
                // chapters are queued, then writes at most 15. For example, with 40 queued the
                // first pass moves all 40 and writes 15, and the next two passes write 15 and 10
                // without pulling. With 15 or fewer queued, nothing is written until more arrive
                // or interrupt drains them.
                flush(15, pending.isEmpty());
            }
        }

        /**
         * count caps how many local chapters are written (-1 means all) and is also the threshold
         * for pulling. data says whether to pull from the shared entry first. Locks are taken in
         * the order: this thread's monitor, then m_mapcache.
         */
        public synchronized void flush(int count, boolean data)
        {
            if (data)
            {
                synchronized (m_mapcache)
                {
                    CacheTask task = m_mapcache.get(bookId);
                    if (task != null)
                    {
                        ArrayList<ChapterTask> cache = task.pending;
                        if (count == -1 || cache.size() > count)
                        {
                            pending.addAll(cache);
                            cache.clear();
                        }
                    }
                }
            }

            if (!pending.isEmpty())
            {
                // All writes of one flush form one batch. commitBatch is reached only if every put
                // succeeded, and endBatch runs in every case.
                TimeBasedCache cache = AppMain.getInstance().getChapterCache().getCacheStore();
                try
                {
                    cache.beginBatch();

                    // Book name and author come from the first task and are reused for every
                    // packet. This works because every task here was taken from the entry of this
                    // thread's own bookId.
                    byte[] bookNameRaw = pending.get(0).bookName.getBytes();
                    byte[] authorRaw = pending.get(0).author.getBytes();
                    int nCount = (count == -1) ? pending.size() : Math.min(count, pending.size());
                    for (int i = 0; i < nCount; ++i)
                    {
                        ChapterTask task = pending.remove(0);

                        byte[] sourceUrlRaw = task.sourceUrl.getBytes();
                        byte[] extraRaw = task.extra.getBytes();
                        // The packet is bookName, author, sourceUrl and extra joined by three
                        // newline bytes, so its size is the four byte lengths plus 3. For lengths
                        // of 3, 2, 10 and 100 bytes, that gives 118.
                        int cacheSize = bookNameRaw.length + 1 + authorRaw.length + 1 + sourceUrlRaw.length + 1 + extraRaw.length;

                        byte[] cacheSizeRaw = new byte[4];
                        AlgoConv.int2bytes(cacheSize, cacheSizeRaw, 0, cacheSizeRaw.length);

                        byte[] packet = new byte[cacheSize];
                        int k = 0;
                        System.arraycopy(bookNameRaw, 0, packet, k, bookNameRaw.length);
                        k += bookNameRaw.length;
                        packet[k++] = '\n';

                        System.arraycopy(authorRaw, 0, packet, k, authorRaw.length);
                        k += authorRaw.length;
                        packet[k++] = '\n';

                        System.arraycopy(sourceUrlRaw, 0, packet, k, sourceUrlRaw.length);
                        k += sourceUrlRaw.length;
                        packet[k++] = '\n';

                        System.arraycopy(extraRaw, 0, packet, k, extraRaw.length);

                        byte[] deflate = AppHelper.deflate(packet, Deflater.BEST_COMPRESSION);

                        // The stored value is the 4-byte uncompressed size followed by the
                        // deflated packet.
                        byte[] cache_val = new byte[cacheSizeRaw.length + deflate.length];
                        System.arraycopy(cacheSizeRaw, 0, cache_val, 0, cacheSizeRaw.length);
                        System.arraycopy(deflate, 0, cache_val, cacheSizeRaw.length, deflate.length);

                        // A book with an empty author gets a key with no author parameter. For
                        // example, book X at index 7 gives
                        // /negchapter?book=X&chapterindex=7&fmt=ztext.
                        String key = TextUtils.isEmpty(task.author) ?
                                String.format("/negchapter?book=%s&chapterindex=%d&fmt=ztext", task.bookName, task.chapterIndex) :
                                String.format("/negchapter?book=%s&author=%s&chapterindex=%d&fmt=ztext", task.bookName, task.author, task.chapterIndex);
                        String flag = AppCommon.concatThree(task.bookName, task.author, task.sourceUrl);
                        cache.put(key, flag, cache_val, -1L);
                    }
                    cache.commitBatch();
                }
                catch (Exception e)
                {
                    Log.e("#DEBUG#", "NEGInterface::Flush(): occur exception");
                }
                finally
                {
                    cache.endBatch();
                }
            }
        }
    }

    /**
     * Maps a book key (AppMain.buildKey of name and author) to its CacheTask.
     */
    public static HashMap<String, CacheTask> m_mapcache = new HashMap<>();

    /**
     * Starts caching for a book. If an entry already exists for the key, its updater is
     * interrupted first. That interrupt writes out the old entry's queued chapters while the entry
     * is still in the map, and only then is the entry replaced by a new one with a new thread.
     */
    public static void OnCacheNovelBegin(String book, String author, int lastCacheIndex)
    {
        AppMain.getInstance().setLastIndex(book, author, lastCacheIndex);

        String bookId = AppMain.buildKey(book, author);
        CacheTask previous;
        synchronized (m_mapcache)
        {
            previous = m_mapcache.get(bookId);
        }
        if (previous != null)
        {
            previous.updater.interrupt();
        }
        synchronized (m_mapcache)
        {
            CacheTask task = new CacheTask();
            task.updater = new CacheUpdateThread(bookId);
            m_mapcache.put(bookId, task);
            task.updater.start();
        }
    }

    public static void OnCacheNovelEnd(String book, String author)
    {
        AppMain.getInstance().finishCache(book, author, null);

        String bookId = AppMain.buildKey(book, author);
        CacheTask task;
        synchronized (m_mapcache)
        {
            task = m_mapcache.get(bookId);
        }
        if (task != null)
        {
            // The updater is interrupted before the entry is removed, because its final flush
            // looks the entry up by bookId to drain the remaining chapters. The interrupt runs
            // without holding m_mapcache so that flush can take the locks in its own order.
            task.updater.interrupt();
            synchronized (m_mapcache)
            {
                // Removed only if the entry is still the one just interrupted, so an entry put by
                // a later OnCacheNovelBegin for the same key is kept.
                if (m_mapcache.get(bookId) == task)
                {
                    m_mapcache.remove(bookId);
                }
            }
        }
    }

    /**
     * Handles one cached chapter. If the book is not in AppMain's book cache, the call returns
     * without counting or queuing. Queuing expects an entry registered by OnCacheNovelBegin under
     * the same book key.
     */
    public static void OnCacheNovelCachePerChapter(String book, String author, int nCache, String chapterName, String sourceURL, String content, boolean online, int nChapters, int percent)
    {
        AppMain main = AppMain.getInstance();
        String bookId = AppMain.buildKey(book, author);

        AppMain.BookCache bookCache = main.getBookCache();
        AppMain.BookInfo info;
        try
        {
            bookCache.lock.readLock().lock();
            info = bookCache.books.get(bookId);
            if (info == null)
            {
                return;
            }

            // progress counts every chapter reported, up to nChapters. cachedCount and the write
            // queue count only online ones. Listeners are told the counts with this chapter in.
            info.chapterCount = nChapters;
            info.progress.incrementAndGet();
            if (online)
            {
                info.cachedCount++;
            }

            for (AppMain.BookListener listener : bookCache.listeners)
            {
                listener.onBookChanged(info);
            }
        }
        finally
        {
            bookCache.lock.readLock().unlock();
        }

        if (online)
        {
            synchronized (m_mapcache)
            {
                ChapterTask task = new ChapterTask();
                task.chapterIndex = nCache;
                task.bookName = book;
                // Null author becomes empty so that flush can encode it and build the author-less
                // key. The map lookup below still uses the original author, matching the key
                // OnCacheNovelBegin used.
                task.author = author == null ? "" : author;
                task.sourceUrl = sourceURL;
                task.extra = content;

                CacheTask find = m_mapcache.get(AppMain.buildKey(book, author));
                find.pending.add(task);
            }
        }
    }
}
