package com.lorsalix.myreader.Act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.lorsalix.myreader.AppConfig;
import com.lorsalix.myreader.AppHelper;
import com.lorsalix.myreader.AppMain;
import com.lorsalix.myreader.R;
import com.lorsalix.myreader.TestHost;
import com.lorsalix.myreader.Driver.NEGInterface;
import com.lorsalix.myreader.cache.CachedHttpDispatcher;
import com.lorsalix.myreader.cache.HttpEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * The content jobs with the engine stand-in running: the chapter list, the source switch,
 * whole-book caching read back from the cache, and the statistics of the cache.
 */
@RunWith(RobolectricTestRunner.class)
public class BookContentTest {
    private static final String LANTERN = "The Lantern Road";
    private static final String IRON = "The Iron Garden";
    private static final String HARBOUR = "Quiet Harbour";

    @Before
    public void setUp() throws Exception {
        TestHost.start();
        AppMain.engineStatus = -3; // a fresh process, whatever the last test left
        assertEquals(0, AppMain.getInstance().startEngine());
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /** The process ends: the engine stops, and the next test's application starts it again. */
    @After
    public void tearDown() {
        if (AppMain.engineStatus == 0) NEGInterface.Release();
        AppMain.engineStatus = -3;
    }

    @Test
    public void theChapterListReturnsThePickedChapter() throws Exception {
        Intent intent = new Intent(AppMain.getInstance(), ActBookChapterList.class)
                .putExtra("BookName", HARBOUR).putExtra("BookAuthor", "Mei Lin").putExtra("ChapterName", "Chapter 2 The Old Address");
        ActBookChapterList act = Robolectric.buildActivity(ActBookChapterList.class, intent).setup().get();
        GridView grid = act.findViewById(R.id.gvChapterList);
        waitFor(() -> grid.getAdapter().getCount() == 3);
        assertTrue(((TextView) act.findViewById(R.id.tvChapterCount)).getText().toString().endsWith("/3 chapters cached"));
        // Newest first: row 2 is the first chapter.
        View row = grid.getAdapter().getView(2, null, grid);
        assertEquals("Chapter 1 The Morning Post", ((TextView) row.findViewById(R.id.tvChapterName)).getText().toString());
        row.performClick();
        assertEquals(101, shadowOf(act).getResultCode());
        assertEquals(0, shadowOf(act).getResultIntent().getIntExtra("SelectedChapterIndex", -1));
        assertTrue(act.isFinishing());
    }

    @Test
    public void aJavaEngineChapterListWhoseHandedBookIsGoneShowsTheFailTips() throws Exception {
        com.lorsalix.myreader.core.SettingsStore ss = com.lorsalix.myreader.core.SettingsStore.getInstance();
        boolean javaEngine = ss.getBoolean("JavaEngineEnable", false);
        ss.setBoolean("JavaEngineEnable", true);
        try {
            // The handed-over book is kept in memory only, so a new process finds none under the key.
            Intent intent = new Intent(AppMain.getInstance(), ActBookChapterList.class).putExtra("EngineType", 1)
                    .putExtra("BookName", HARBOUR).putExtra("BookAuthor", "Mei Lin").putExtra("dataKey", "chapters-of-harbour");
            ActBookChapterList page = Robolectric.buildActivity(ActBookChapterList.class, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(View.VISIBLE, page.findViewById(R.id.layout_request_fail_tips).getVisibility());
        } finally {
            ss.setBoolean("JavaEngineEnable", javaEngine);
        }
    }

    @Test
    public void aSourceListStillFetchingReachesTheRecreatedScreen() throws Exception {
        com.lorsalix.myreader.core.SettingsStore ss = com.lorsalix.myreader.core.SettingsStore.getInstance();
        boolean javaEngine = ss.getBoolean("JavaEngineEnable", false);
        ss.setBoolean("JavaEngineEnable", true);
        try {
            Intent intent = new Intent(AppMain.getInstance(), ActSelectBookSrc.class).putExtra("EngineType", 1)
                    .putExtra("BookName", LANTERN).putExtra("Author", "Mei Lin");
            ActSelectBookSrc act;
            synchronized (AppMain.getInstance()) { // the fetch waits at the book database until the screen is recreated
                act = Robolectric.buildActivity(ActSelectBookSrc.class, intent).setup().recreate().get();
            }
            GridView grid = act.findViewById(R.id.gvItems);
            waitFor(() -> ActSelectBookSrc.getSourceThread == null && grid.getAdapter().getCount() > 0
                    && act.findViewById(R.id.loading).getVisibility() == View.INVISIBLE);
        } finally {
            ss.setBoolean("JavaEngineEnable", javaEngine);
        }
    }

    @Test
    public void theSourceSwitchResumesAtTheSameChapter() throws Exception {
        com.lorsalix.myreader.AppCommon.CacheItem item = new com.lorsalix.myreader.AppCommon.CacheItem();
        item.filePath = LANTERN;
        item.fileName = "Mei Lin";
        AppMain.getInstance().addBookShelfItem(item);
        Intent read = new Intent(AppMain.getInstance(), ActBookRead.class).putExtra("BookName", LANTERN).putExtra("BookAuthor", "Mei Lin");
        org.robolectric.android.controller.ActivityController<ActBookRead> reader = Robolectric.buildActivity(ActBookRead.class, read).setup();
        ActBookReadTest.waitForPage(reader.get(), "");
        assertEquals("Chapter 1 The Unlit Lamp", ActBookReadTest.text(reader.get(), R.id.tvChapterName));
        reader.pause().stop().destroy();
        Intent intent = new Intent(AppMain.getInstance(), ActSelectBookSrc.class)
                .putExtra("BookName", LANTERN).putExtra("Author", "Mei Lin").putExtra("ChapterName", "Chapter 3 The Road Opens");
        ActSelectBookSrc act = Robolectric.buildActivity(ActSelectBookSrc.class, intent).setup().get();
        GridView grid = act.findViewById(R.id.gvItems);
        waitFor(() -> ActSelectBookSrc.getSourceThread == null && grid.getAdapter().getCount() > 0);
        int south = -1;
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View row = grid.getAdapter().getView(i, null, grid);
            if ("south-b".equals(((TextView) row.findViewById(R.id.labelName)).getText().toString())) south = i;
        }
        assertTrue(south > 0);
        grid.getAdapter().getView(south, null, grid).findViewById(R.id.SettingLayout).performClick();
        Dialog warning = ShadowDialog.getLatestDialog();
        warning.findViewById(R.id.btnOK).performClick();
        waitFor(() -> act.isFinishing());
        assertEquals(104, shadowOf(act).getResultCode());
        // "Ch.2 The Road Opens" is that chapter on a source without the first one.
        assertEquals(1, shadowOf(act).getResultIntent().getIntExtra("AdjustChapterIndex", -1));

        final AtomicReference<String> first = new AtomicReference<>();
        AppHelper.loadChapterList(AppConfig.SERVER, LANTERN, "Mei Lin", new AppHelper.ChapterListCallback() {
            @Override
            public void onChapterList(CachedHttpDispatcher.RequestEntry request, ArrayList<android.util.Pair<String, String>> list, boolean fromCache) {
                first.set(list.get(0).first);
            }
        }, false, true, HttpEngine.RequestPriority.HIGH);
        waitFor(() -> first.get() != null);
        assertEquals("Ch.1 Lights on the Hill", first.get());
        // The reader reads the new source too, not what it cached of the old one.
        ActBookRead again = Robolectric.buildActivity(ActBookRead.class, read).setup().get();
        ActBookReadTest.waitForPage(again, "");
        assertEquals("Ch.1 Lights on the Hill", ActBookReadTest.text(again, R.id.tvChapterName));
    }

    @Test
    public void aCachedBookIsReadFromTheCache() throws Exception {
        final List<String> progress = new ArrayList<>();
        final AtomicReference<String> end = new AtomicReference<>();
        AppMain main = AppMain.getInstance();
        main.registCacheNotify(new AppMain.BookCacheNotify() {
            @Override
            public void onEnd(AppMain.BookCacheInfo ci) {
                end.set(ci.strBookName);
            }

            @Override
            public void onProgress(AppMain.BookCacheInfo ci) {
                synchronized (progress) {
                    progress.add(ci.anProgressCurrent.get() + "/" + ci.nProgressMax);
                }
            }
        });
        assertTrue(main.cacheBook(IRON, "Zhou Heng", -1, -1));
        waitFor(() -> end.get() != null);
        assertEquals(IRON, end.get());
        synchronized (progress) {
            assertEquals("4/4", progress.get(progress.size() - 1));
        }
        assertTrue(!main.isBookCaching(IRON, "Zhou Heng"));

        final AtomicReference<String> chapter = new AtomicReference<>();
        CachedHttpDispatcher.DispatchCallback cacheOnly = new CachedHttpDispatcher.DispatchCallback() {
            @Override
            public boolean onResult(CachedHttpDispatcher.RequestEntry[] r, int i, HttpEngine.ErrorCode e, int s, byte[] data, boolean fromCache) {
                if (fromCache) chapter.set(new String(AppHelper.inflateWithSizeHeader(data), StandardCharsets.UTF_8));
                return true;
            }
        };
        waitFor(() -> {
            main.getChapterCache().requestWithFlags(AppHelper.buildUrl("negchapter?book=%s&author=%s&chapterindex=%s&fmt=ztext",
                    AppConfig.SERVER, IRON, "Zhou Heng", 2), cacheOnly, true, false, false, 0, HttpEngine.RequestPriority.HIGH);
            return chapter.get() != null;
        });
        String[] lines = chapter.get().split("\n", 4);
        assertEquals(IRON, lines[0]);
        assertEquals("Zhou Heng", lines[1]);
        assertTrue(lines[2].startsWith("Chapter 3"));
        // The chapter list marks them cached.
        Intent intent = new Intent(main, ActBookChapterList.class).putExtra("BookName", IRON).putExtra("BookAuthor", "Zhou Heng");
        ActBookChapterList list = Robolectric.buildActivity(ActBookChapterList.class, intent).setup().get();
        TextView count = list.findViewById(R.id.tvChapterCount);
        waitFor(() -> count.getText().toString().startsWith("4/4 "));
    }

    @Test
    public void theStatisticsCountTheRequests() throws Exception {
        final AtomicReference<Boolean> done = new AtomicReference<>();
        AppHelper.loadChapterList(AppConfig.SERVER, HARBOUR, "Mei Lin", new AppHelper.ChapterListCallback() {
            @Override
            public void onFinish() {
                done.set(true);
            }

            @Override
            public void onChapterList(CachedHttpDispatcher.RequestEntry request, ArrayList<android.util.Pair<String, String>> list, boolean fromCache) {
            }
        }, false, true, HttpEngine.RequestPriority.HIGH);
        waitFor(() -> done.get() != null);
        long requests = AppMain.getInstance().getChapterCache().getStats().requestCount.get();

        ActStatistics act = Robolectric.buildActivity(ActStatistics.class).setup().get();
        GridView grid = act.findViewById(R.id.gvItems);
        waitFor(() -> grid.getAdapter().getCount() == 22);
        // Item 6 is "Requests": its key in cell 12, its value in cell 13, each in its own layout.
        View key = grid.getAdapter().getView(12, null, grid);
        View value = grid.getAdapter().getView(13, null, grid);
        assertEquals("Requests", ((TextView) key.findViewById(R.id.tvKeyName)).getText().toString());
        assertTrue(Long.parseLong(((TextView) value.findViewById(R.id.tvValue)).getText().toString()) >= requests);
        TextView lists = grid.getAdapter().getView(5, null, grid).findViewById(R.id.tvValue);
        assertTrue(Integer.parseInt(lists.getText().toString()) >= 1);
    }
}
