package com.lorsalix.myreader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lorsalix.myreader.Algo.AlgoConv;
import com.lorsalix.myreader.Driver.NEGInterface;
import com.lorsalix.myreader.cache.TimeBasedCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.Deflater;

/** The rules the content jobs rest on: ztext replies, cache expiry, the caching progress. */
@RunWith(RobolectricTestRunner.class)
public class ContentRulesTest {
    @Before
    public void setUp() throws Exception {
        TestHost.start();
    }

    private static byte[] ztext(String text) throws Exception {
        byte[] plain = text.getBytes(StandardCharsets.UTF_8);
        byte[] size = new byte[4];
        AlgoConv.int2bytes(plain.length, size, 0, 4);
        byte[] z = AppHelper.deflate(plain, Deflater.BEST_COMPRESSION);
        byte[] out = Arrays.copyOf(size, 4 + z.length);
        System.arraycopy(z, 0, out, 4, z.length);
        return out;
    }

    @Test
    public void aChapterListIsReadFromItsZtextOrRefused() throws Exception {
        byte[] list = ztext("2\nChapter 1 Ä\nhttp://a/1\nChapter 2\nhttp://a/2\n");
        assertEquals("Chapter 1 Ä", AppHelper.parseChapterList(list).get(0).first);
        assertEquals("http://a/2", AppHelper.parseChapterList(list).get(1).second);
        // Cut short, or promising more chapters than it holds: no list.
        assertNull(AppHelper.inflateWithSizeHeader(Arrays.copyOf(list, list.length - 3)));
        assertNull(AppHelper.parseChapterList(ztext("3\nChapter 1\nhttp://a/1\n")));
    }

    @Test
    public void aCachedValueExpiresAfterItsTime() throws Exception {
        TimeBasedCache store = AppMain.getInstance().getChapterCache().getCacheStore();
        byte[] value = {1, 2, 3};
        store.update("/negcover?book=Short", null, value, 1000L);
        store.update("/negcover?book=Long", null, value, -1L);
        assertArrayEquals(value, store.get("/negcover?book=Short", null, false));
        Thread.sleep(1100);
        assertNull(store.get("/negcover?book=Short", null, false));
        assertArrayEquals(value, store.get("/negcover?book=Long", null, false));
    }

    @Test
    public void aBatchPutReplacesAValueAlreadyRead() {
        TimeBasedCache store = AppMain.getInstance().getChapterCache().getCacheStore();
        String key = "/negchapter?book=Batch&chapterindex=0&fmt=ztext";
        byte[] first = {1, 2, 3};
        byte[] second = {4, 5, 6};
        store.update(key, "Batch", first, -1L);
        assertArrayEquals(first, store.get(key, "Batch", false));
        store.beginBatch();
        try {
            store.put(key, "Batch", second, -1L);
            store.commitBatch();
        } finally {
            store.endBatch();
        }
        assertArrayEquals(second, store.get(key, "Batch", false));
    }

    @Test
    public void cachingProgressCountsEachChapterUpToTheLast() {
        final List<String> seen = new ArrayList<>();
        AppMain.getInstance().registCacheNotify(new AppMain.BookCacheNotify() {
            @Override
            public void onEnd(AppMain.BookCacheInfo ci) {
                seen.add("end " + ci.strBookName);
            }

            @Override
            public void onProgress(AppMain.BookCacheInfo ci) {
                seen.add(ci.anProgressCurrent.get() + "/" + ci.nProgressMax);
            }
        });
        // A chapter reported with no caching begun is dropped.
        NEGInterface.OnCacheNovelCachePerChapter("Book", "Author", 0, "c0", "c0", "text", true, 3, 33);
        NEGInterface.OnCacheNovelBegin("Book", "Author", 1);
        assertEquals(true, AppMain.getInstance().isBookCaching("Book", "Author"));
        NEGInterface.OnCacheNovelCachePerChapter("Book", "Author", 1, "c1", "c1", "text", true, 3, 50);
        NEGInterface.OnCacheNovelCachePerChapter("Book", "Author", 2, "c2", "c2", "text", true, 3, 100);
        NEGInterface.OnCacheNovelEnd("Book", "Author");
        assertEquals(Arrays.asList("1/0", "2/3", "3/3", "end Book"), seen);
        assertEquals(false, AppMain.getInstance().isBookCaching("Book", "Author"));
    }
}
