package com.lorsalix.myreader.Act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsalix.myreader.AppCommon;
import com.lorsalix.myreader.AppMain;
import com.lorsalix.myreader.R;
import com.lorsalix.myreader.TestHost;
import com.lorsalix.myreader.core.SettingsStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPowerManager;

import java.time.Duration;

/** The reader, opened from the shelf, reading "The Lantern Road" (5 chapters) from the engine stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w160dp-h240dp") // a small screen: a chapter takes several pages
public class ActBookReadTest {
    private static final String BOOK = "The Lantern Road";
    private static final String AUTHOR = "Mei Lin";

    @Before
    public void setUp() throws Exception {
        TestHost.start();
        AppMain.engineStatus = -3; // a fresh process: the last test's onTerminate released the engine
        assertEquals(0, AppMain.getInstance().startEngine());
        SettingsStore ss = SettingsStore.getInstance();
        ss.setBoolean("UI.ShowLicense" + AppCommon.buildNumber, true);
        ss.setBoolean("UI.ShowSelectSexAct" + AppCommon.buildNumber, true);
        ss.setInt("UI.FontSizeSettingIndex", 29); // the largest type: a chapter takes several pages
        AppCommon.CacheItem item = new AppCommon.CacheItem();
        item.filePath = BOOK;
        item.fileName = AUTHOR;
        item.width = 5;
        AppMain.getInstance().addBookShelfItem(item);
    }

    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Thread.sleep(20);
    }

    /** The shelf opens the book; returns the reader once a page of text shows. */
    private static ActivityController<ActBookRead> openFromShelf() throws Exception {
        ActBookShelf shelf = Robolectric.buildActivity(ActBookShelf.class).setup().get();
        ListView list = shelf.findViewById(R.id.lvBooks);
        shadowOf(list).populateItems();
        assertTrue(shadowOf(list).performItemClick(0));
        Intent read = shadowOf(shelf).getNextStartedActivity();
        ActivityController<ActBookRead> controller = Robolectric.buildActivity(ActBookRead.class, read).setup();
        waitForPage(controller.get(), "");
        return controller;
    }

    /** Waits until the page shown differs from before (and the loading panel is gone). */
    static void waitForPage(ActBookRead reader, String before) throws Exception {
        for (int i = 0; i < 200 && (text(reader, R.id.tvChapterPart).isEmpty() || text(reader, R.id.tvChapterPart).equals(before)
                || reader.findViewById(R.id.layout_loading).isShown()); i++) {
            idle();
        }
        assertNotEquals(before, text(reader, R.id.tvChapterPart));
    }

    /** A text of the main page (the root holds the formatter, the main page and the shadow page). */
    static String text(ActBookRead reader, int id) {
        View page = ((ViewGroup) reader.findViewById(R.id.layoutRoot)).getChildAt(1);
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private static void tap(ActBookRead reader, float xFraction) throws Exception {
        View page = ((ViewGroup) reader.findViewById(R.id.layoutRoot)).getChildAt(1).findViewById(R.id.tvChapterPart);
        float x = page.getWidth() * xFraction, y = page.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
        for (int i = 0; i < 10; i++) idle();
    }

    @Test
    public void opensAtTheSavedChapterAndTurnsPagesAndChapters() throws Exception {
        AppMain.getInstance().updateBook(BOOK, AUTHOR, 2, 0, false);
        ActBookRead reader = openFromShelf().get();
        assertEquals("Chapter 3 The Road Opens", text(reader, R.id.tvChapterName));
        String first = text(reader, R.id.tvChapterPart);
        assertTrue(text(reader, R.id.tvChapterProgress).matches("1/[2-9]\\d*"));

        tap(reader, 0.9f); // the right side: next page, with the slide
        assertTrue(text(reader, R.id.tvChapterProgress).startsWith("2/"));
        tap(reader, 0.1f); // the left side: back
        assertEquals(first, text(reader, R.id.tvChapterPart));

        SettingsStore.getInstance().setInt("UI.VolumeTurnPage", 1);
        reader.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        for (int i = 0; i < 10; i++) idle();
        assertTrue(text(reader, R.id.tvChapterProgress).startsWith("2/"));

        String before = text(reader, R.id.tvChapterPart);
        reader.findViewById(R.id.btnNext).performClick();
        waitForPage(reader, before);
        assertTrue(text(reader, R.id.tvChapterName).startsWith("Chapter 4"));
    }

    @Test
    public void aChapterPickedInTheChapterListOpens() throws Exception {
        ActBookRead reader = openFromShelf().get();
        reader.findViewById(R.id.layoutChapters).performClick();
        Intent pick = shadowOf(reader).getNextStartedActivity();
        assertEquals(ActBookChapterList.class.getName(), pick.getComponent().getClassName());
        ActBookChapterList chapters = Robolectric.buildActivity(ActBookChapterList.class, pick).setup().get();
        android.widget.GridView grid = chapters.findViewById(R.id.gvChapterList);
        for (int i = 0; i < 200 && grid.getCount() < 5; i++) idle();
        for (int i = 0; i < grid.getCount(); i++) {
            View row = grid.getAdapter().getView(i, null, grid);
            if (Integer.valueOf(4).equals(row.getTag())) row.performClick(); // the fifth chapter
        }
        assertTrue(chapters.isFinishing());

        String before = text(reader, R.id.tvChapterPart);
        shadowOf(reader).receiveResult(pick, shadowOf(chapters).getResultCode(), shadowOf(chapters).getResultIntent());
        waitForPage(reader, before);
        assertEquals("Chapter 5 The Last Lantern", text(reader, R.id.tvChapterName));
    }

    @Test
    public void theReadingHabitsOfTheSettingsScreenApply() throws Exception {
        SettingsStore.getInstance().setString("UI.ClickAreaHabit", AppCommon.TouchZone.LEFT_HAND.toString());
        SettingsStore.getInstance().setString("UI.TurnPageStyle", AppCommon.ScrollMode.HORIZONTAL_NO_ANI.toString());
        SettingsStore.getInstance().setBoolean("UI.HorizontalScreenRead", true);
        ActBookRead reader = openFromShelf().get();
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, reader.getRequestedOrientation());
        View shadowPage = ((ViewGroup) reader.findViewById(R.id.layoutRoot)).getChildAt(2);
        tap(reader, 0.1f); // left hand: the left side turns forward
        assertTrue(text(reader, R.id.tvChapterProgress).startsWith("2/"));
        assertEquals("no slide", View.GONE, shadowPage.getVisibility());
        tap(reader, 0.9f);
        assertTrue(text(reader, R.id.tvChapterProgress).startsWith("1/"));
    }

    @Test
    public void theProgressIsSavedOnLeavingShownOnTheShelfAndReopened() throws Exception {
        ActivityController<ActBookRead> controller = openFromShelf();
        ActBookRead reader = controller.get();
        String before = text(reader, R.id.tvChapterPart);
        reader.findViewById(R.id.btnNext).performClick();
        waitForPage(reader, before);
        tap(reader, 0.9f);
        String page = text(reader, R.id.tvChapterPart), progress = text(reader, R.id.tvChapterProgress);
        controller.pause().stop().destroy();

        AppCommon.BookInfo info = AppMain.getInstance().getReadInfo(BOOK, AUTHOR);
        assertEquals(1, info.chapterIndex);
        assertEquals("Chapter 2 Lights on the Hill", info.chapterName);
        assertTrue(info.percent > 0);
        assertTrue(System.currentTimeMillis() - info.readTime < 60000);
        boolean inHistory = false; // the reading history's records
        for (com.lorsalix.myreader.Driver.AccountManager.ProfileEntry e : AppMain.getInstance().getReadRecords()) {
            inHistory |= BOOK.equals(e.bookName) && info.chapterName.equals(e.chapterName) && e.readTime == info.readTime;
        }
        assertTrue(inHistory);
        ActBookShelf shelf = Robolectric.buildActivity(ActBookShelf.class).setup().get();
        ListView list = shelf.findViewById(R.id.lvBooks);
        shadowOf(list).populateItems();
        assertEquals("Chapter 2 of 5", ((TextView) list.getChildAt(0).findViewById(R.id.labelProgress)).getText().toString());

        ActBookRead again = openFromShelf().get();
        assertEquals(page, text(again, R.id.tvChapterPart));
        assertEquals(progress, text(again, R.id.tvChapterProgress));
    }

    @Test
    public void theCacheMenuCachesTheBookAndShowsItsProgress() throws Exception {
        ActBookRead reader = openFromShelf().get();
        reader.findViewById(R.id.layoutCache).performClick();
        android.app.Dialog menu = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        menu.findViewById(R.id.layoutAll).performClick();
        assertFalse(menu.isShowing());
        TextView label = reader.findViewById(R.id.tvCache);
        boolean sawPercent = false;
        for (int i = 0; i < 300 && !(sawPercent && label.getText().toString().equals(reader.getString(R.string.btn_cache))); i++) {
            idle();
            sawPercent |= label.getText().toString().endsWith("%");
        }
        assertTrue(sawPercent);
        assertEquals(reader.getString(R.string.btn_cache), label.getText().toString());
    }

    /** A book site A finds ("Quiet Harbour", 3 chapters), on the shelf as ActBookInfo adds it; returns the reader's opener. */
    private static ActBookShelf shelveFoundBook(com.lorsalix.myreader.JavaEngine.model.bean.SearchBookBean[] found) throws Exception {
        found[0] = com.lorsalix.myreader.JavaEngine.model.WebBookModel.getInstance()
                .searchBook(com.lorsalix.myreader.JavaEngine.BookSourceManager.getInstance().getBookSourceByUrl(stubs.StubServer.BASE + "site-a/"),
                        "harbour", 0).blockingFirst().get(0);
        AppCommon.CacheItem item = new AppCommon.CacheItem();
        item.filePath = found[0].getName();
        item.fileName = found[0].getAuthor();
        item.title = found[0].getTag();
        item.author = found[0].getNoteUrl();
        item.sizeCode = 1;
        AppMain.getInstance().addBookShelfItem(item);
        return Robolectric.buildActivity(ActBookShelf.class).setup().get();
    }

    private static ActBookRead openFound(ActBookShelf shelf, com.lorsalix.myreader.JavaEngine.model.bean.SearchBookBean found) throws Exception {
        com.lorsalix.myreader.AppHelper.openBookRead(shelf, found.getName(), found.getAuthor());
        ActBookRead reader = Robolectric.buildActivity(ActBookRead.class, shadowOf(shelf).getNextStartedActivity()).setup().get();
        waitForPage(reader, "");
        return reader;
    }

    @Test
    public void aFoundBookOnTheShelfCachesWholeIntoItsChapterFiles() throws Exception {
        com.lorsalix.myreader.JavaEngine.model.bean.SearchBookBean[] found = new com.lorsalix.myreader.JavaEngine.model.bean.SearchBookBean[1];
        ActBookRead reader = openFound(shelveFoundBook(found), found[0]);
        reader.findViewById(R.id.layoutCache).performClick();
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.layoutAll).performClick();
        TextView label = reader.findViewById(R.id.tvCache);
        for (int i = 0; i < 300 && !label.getText().toString().equals(reader.getString(R.string.btn_cache)); i++) idle();
        assertEquals(reader.getString(R.string.btn_cache), label.getText().toString());

        reader.findViewById(R.id.layoutChapters).performClick();
        ActBookChapterList chapters = Robolectric.buildActivity(ActBookChapterList.class, shadowOf(reader).getNextStartedActivity()).setup().get();
        TextView count = chapters.findViewById(R.id.tvChapterCount);
        for (int i = 0; i < 200 && count.getText().length() == 0; i++) idle();
        assertTrue(count.getText().toString(), count.getText().toString().startsWith("3/3 "));
    }

    @Test
    public void theChaptersAFoundBookFetchesAtOnceAllShowAndAreKept() throws Exception {
        com.lorsalix.myreader.JavaEngine.model.bean.SearchBookBean[] found = new com.lorsalix.myreader.JavaEngine.model.bean.SearchBookBean[1];
        ActBookShelf shelf = shelveFoundBook(found);
        AppMain.getInstance().updateBook(found[0].getName(), found[0].getAuthor(), 1, 0, false); // the middle one: it and both neighbours at once
        java.io.File folder = new java.io.File(AppMain.getInstance().getFilesDir(), "book_cache/" + com.lorsalix.myreader.JavaEngine.help.BookshelfHelp
                .getCachePathName(com.lorsalix.myreader.JavaEngine.help.BookshelfHelp.getBookFromSearchBook(found[0]).getBookInfoBean()));
        for (int n = 0; n < 3; n++) { // each open without the book's folder: the three fetches race to make it
            com.lorsalix.myreader.JavaEngine.help.BookshelfHelp.deleteBookCache(found[0].getName(), found[0].getTag());
            ActBookRead reader = openFound(shelf, found[0]);
            assertEquals("Chapter 2 The Old Address", text(reader, R.id.tvChapterName));
            for (int i = 0; i < 100 && (folder.list() == null || folder.list().length < 3); i++) idle();
            assertEquals(3, folder.list().length);
        }
    }

    @Test
    public void nothingBreaksBeforeTheChapterListOrWithoutTheSystemGrants() throws Exception {
        AppCommon.CacheItem item = new AppCommon.CacheItem();
        item.filePath = "A Book No Source Has";
        item.fileName = "Nobody";
        item.width = 3;
        AppMain.getInstance().addBookShelfItem(item);
        Intent read = new Intent().putExtra("BookName", item.filePath).putExtra("BookAuthor", item.fileName);
        ActBookRead reader = Robolectric.buildActivity(ActBookRead.class, read.setClass(AppMain.getInstance(), ActBookRead.class)).setup().get();
        for (int i = 0; i < 200 && !reader.findViewById(R.id.layout_request_fail_tips).isShown(); i++) idle();
        assertTrue("the list fails: the retry tip shows", reader.findViewById(R.id.layout_request_fail_tips).isShown());
        reader.findViewById(R.id.btnNext).performClick();
        reader.findViewById(R.id.btnPrev).performClick();
        reader.findViewById(R.id.vSrcInfo).performClick();

        // Brightness by hand: the window's, the system mode is left alone without the grant.
        android.app.AppOpsManager ops = (android.app.AppOpsManager) reader.getSystemService(android.content.Context.APP_OPS_SERVICE);
        shadowOf(ops).setMode(android.app.AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), reader.getPackageName(),
                android.app.AppOpsManager.MODE_ERRORED);
        assertFalse(Settings.System.canWrite(reader));
        reader.findViewById(R.id.vFixSysBright).performClick();
        assertEquals((500 + 4) / 1000.f, reader.getWindow().getAttributes().screenBrightness, 0.001f);
        assertEquals(-1, Settings.System.getInt(reader.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, -1));

        // Ten idle minutes release the screen lock on the next minute tick.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        java.lang.reflect.Field last = ActBookRead.class.getDeclaredField("m_lLastOperateTime");
        last.setAccessible(true);
        last.setLong(reader, System.currentTimeMillis() - 11 * 60 * 1000L);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertFalse(lock.isHeld());
    }

    @Test
    public void aFoundBookOpensFromBookInfoAndReadsFromItsSource() throws Exception {
        com.lorsalix.myreader.JavaEngine.model.bean.SearchBookBean found = com.lorsalix.myreader.JavaEngine.model.WebBookModel.getInstance()
                .searchBook(com.lorsalix.myreader.JavaEngine.BookSourceManager.getInstance().getBookSourceByUrl(stubs.StubServer.BASE + "site-a/"),
                        "harbour", 0).blockingFirst().get(0);
        AppCommon.CacheItem item = new AppCommon.CacheItem(); // as SearchCallback makes it
        item.filePath = found.getName();
        item.fileName = found.getAuthor();
        item.title = found.getTag();
        item.author = found.getNoteUrl();
        item.publisher = found.getOrigin();
        item.sizeCode = 1;
        ActivityController<ActBookInfo> details = Robolectric.buildActivity(ActBookInfo.class,
                new Intent(AppMain.getInstance(), ActBookInfo.class).putExtra("EngineType", 1).putExtra("book", item)).setup();
        ActBookInfo info = details.get();
        ListView chapters = info.findViewById(R.id.lvChapters);
        for (int i = 0; i < 200 && chapters.getAdapter().getCount() == 0; i++) idle();
        info.findViewById(R.id.btnStartRead).performClick();
        Intent read = null;
        for (int i = 0; i < 200 && (read = shadowOf(info).getNextStartedActivity()) == null; i++) idle();
        details.pause().stop();
        ActivityController<ActBookRead> controller = Robolectric.buildActivity(ActBookRead.class, read).setup();
        ActBookRead reader = controller.get();
        waitForPage(reader, "");
        assertEquals("Chapter 1 The Morning Post", text(reader, R.id.tvChapterName));
        assertTrue(text(reader, R.id.tvChapterPart).contains("postmistress")); // the stand-in's chapter text
        String before = text(reader, R.id.tvChapterPart);
        reader.findViewById(R.id.btnNext).performClick();
        waitForPage(reader, before);
        assertEquals("Chapter 2 The Old Address", text(reader, R.id.tvChapterName));
        assertEquals(1, AppMain.getInstance().getReadInfo(found.getName(), found.getAuthor()).chapterIndex);
        controller.pause().stop().destroy();

        // Back on the details: "Read" put the book on the shelf; a second add says nothing.
        details.restart().start().resume();
        TextView add = info.findViewById(R.id.btnAddShelf);
        assertEquals(info.getString(R.string.label_in_shelf), add.getText().toString());
        add.performClick();
        java.util.concurrent.CountDownLatch added = new java.util.concurrent.CountDownLatch(1);
        android.os.AsyncTask.execute(added::countDown); // runs after the add (one serial executor)
        added.await();
        idle();
        assertNotEquals(info.getString(R.string.toast_add_shelf_success), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        // From the shelf (no dataKey): the shelf entry and the kept chapter list.
        com.lorsalix.myreader.AppHelper.openBookRead(info, found.getName(), found.getAuthor());
        ActBookRead again = Robolectric.buildActivity(ActBookRead.class, shadowOf(info).getNextStartedActivity()).setup().get();
        waitForPage(again, "");
        assertEquals("Chapter 2 The Old Address", text(again, R.id.tvChapterName));
    }

    @Test
    public void aFoundBookOnTheShelfShowsAndReadsItsSitesNewChapter() throws Exception {
        java.io.File file = new java.io.File("stubs/books/zz-salt-mill.txt"); // a temp book of the site stand-in
        try {
            java.nio.file.Files.write(file.toPath(), ("Title: The Salt Mill\nAuthor: Ada Brine\nTags: history\nSources: north-a\nIntro: A mill.\n"
                    + "## Chapter 1 The Pans\nThe pans steamed.\n## Chapter 2 The Wheel\nThe wheel turned.\n"
                    + "## Chapter 3 The Flood\nThe sea came over the wall at night.\n").getBytes("UTF-8")); // its new chapter 3
            AppCommon.CacheItem item = new AppCommon.CacheItem(); // as "Add to shelf" put it, before its details loaded
            item.filePath = "The Salt Mill";
            item.fileName = "Ada Brine";
            item.sizeCode = 1;
            item.title = stubs.StubServer.BASE + "site-a/";
            item.author = item.title + "book/zz-salt-mill";
            item.width = 2;
            item.language = "Chapter 2 The Wheel";
            AppMain.getInstance().addBookShelfItem(item);
            AppMain.getInstance().updateBook(item.filePath, item.fileName, 1, 0, false); // read to its last chapter

            ActBookShelf shelf = Robolectric.buildActivity(ActBookShelf.class).setup().get();
            ListView list = shelf.findViewById(R.id.lvBooks);
            for (int i = 0; i < 200 && AppMain.getInstance().getChapterList(item.author).size() < 3; i++) idle();
            shadowOf(list).populateItems();
            View row = shadowOf(list).findItemContainingText("The Salt Mill");
            assertEquals("Chapter 2 of 3", ((TextView) row.findViewById(R.id.labelProgress)).getText().toString());
            assertEquals("Chapter 3 The Flood", ((TextView) row.findViewById(R.id.labelLatest)).getText().toString());
            shadowOf(list).clickFirstItemContainingText("The Salt Mill");
            ActBookRead reader = Robolectric.buildActivity(ActBookRead.class, shadowOf(shelf).getNextStartedActivity()).setup().get();
            waitForPage(reader, "");
            String before = text(reader, R.id.tvChapterPart);
            reader.findViewById(R.id.btnNext).performClick();
            waitForPage(reader, before);
            assertEquals("Chapter 3 The Flood", text(reader, R.id.tvChapterName));
        } finally {
            file.delete();
        }
    }

    @Test
    public void aBookCachedWholeReadsWithTheEngineStopped() throws Exception {
        final String book = "The Iron Garden", author = "Zhou Heng";
        AppCommon.CacheItem item = new AppCommon.CacheItem();
        item.filePath = book;
        item.fileName = author;
        item.width = 4;
        AppMain.getInstance().addBookShelfItem(item);
        final java.util.concurrent.atomic.AtomicBoolean ended = new java.util.concurrent.atomic.AtomicBoolean();
        AppMain.getInstance().registCacheNotify(new AppMain.BookCacheNotify() {
            @Override
            public void onEnd(AppMain.BookCacheInfo ci) {
                ended.set(true);
            }

            @Override
            public void onProgress(AppMain.BookCacheInfo ci) {
            }
        });
        assertTrue(AppMain.getInstance().cacheBook(book, author, -1, -1));
        final java.util.concurrent.atomic.AtomicInteger listed = new java.util.concurrent.atomic.AtomicInteger();
        com.lorsalix.myreader.AppHelper.loadChapterList(com.lorsalix.myreader.AppConfig.SERVER, book, author, new com.lorsalix.myreader.AppHelper.ChapterListCallback() {
            @Override
            public void onChapterList(com.lorsalix.myreader.cache.CachedHttpDispatcher.RequestEntry r, java.util.ArrayList<android.util.Pair<String, String>> list, boolean fromCache) {
                listed.set(list.size()); // as the chapter list screen loads it
            }
        }, false, true, com.lorsalix.myreader.cache.HttpEngine.RequestPriority.HIGH);
        for (int i = 0; i < 200 && !(ended.get() && listed.get() == 4); i++) idle();
        assertTrue(ended.get());
        com.lorsalix.myreader.Driver.NEGInterface.Release();
        AppMain.engineStatus = -3;

        Intent read = new Intent(AppMain.getInstance(), ActBookRead.class).putExtra("BookName", book).putExtra("BookAuthor", author);
        ActBookRead reader = Robolectric.buildActivity(ActBookRead.class, read).setup().get();
        waitForPage(reader, "");
        assertEquals("Chapter 1 Soil Samples", text(reader, R.id.tvChapterName));
        assertTrue(text(reader, R.id.tvChapterPart).contains("garden deck"));
        String before = text(reader, R.id.tvChapterPart);
        reader.findViewById(R.id.btnNext).performClick();
        waitForPage(reader, before);
        assertEquals("Chapter 2 The Ninth Bed", text(reader, R.id.tvChapterName));
    }

    @Test
    public void theErrorReportTypeSizeAndNightModeMenus() throws Exception {
        ActBookRead reader = openFromShelf().get();
        reader.findViewById(R.id.layoutFeedback).performClick();
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.layoutErrorContentMiss).performClick();
        String sent = reader.getString(R.string.toast_feedback_commit);
        for (int i = 0; i < 200 && !sent.equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()); i++) idle();
        assertEquals(sent, org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        reader.findViewById(R.id.btnFontSizeDecrease).performClick();
        idle();
        assertEquals(28, SettingsStore.getInstance().getInt("UI.FontSizeSettingIndex", -1));
        assertTrue(text(reader, R.id.tvChapterProgress).startsWith("1/"));

        reader.findViewById(R.id.layoutNightMode).performClick();
        assertEquals(1, SettingsStore.getInstance().getInt("UI.CurrentTheme", 0));
    }
}
