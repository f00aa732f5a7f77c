package com.lorsalix.myreader.Act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsalix.myreader.AppCommon;
import com.lorsalix.myreader.AppMain;
import com.lorsalix.myreader.JavaEngine.BookSourceManager;
import com.lorsalix.myreader.JavaEngine.TestActivity;
import com.lorsalix.myreader.JavaEngine.model.WebBookModel;
import com.lorsalix.myreader.JavaEngine.model.bean.BookInfoBean;
import com.lorsalix.myreader.JavaEngine.model.bean.ChapterListBean;
import com.lorsalix.myreader.JavaEngine.model.bean.SearchBookBean;
import com.lorsalix.myreader.JavaEngine.utils.BitIntentDataManager;
import com.lorsalix.myreader.R;
import com.lorsalix.myreader.TestHost;
import com.lorsalix.myreader.UIExt.FlowLayout;
import com.lorsalix.myreader.core.SettingsStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.StubServer;

/** Search, its results, book info, the Java engine's storage in AppMain, and the developer screens. */
@RunWith(RobolectricTestRunner.class)
public class BookSearchTest {
    private static final String SITE_A = StubServer.BASE + "site-a/";
    private static final String SITE_B = StubServer.BASE + "site-b/";

    @Before
    public void setUp() throws Exception {
        TestHost.start();
    }

    /** Runs the main looper until done holds (at most 20 s). */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    private static long logCount(String tag, String part) {
        return ShadowLog.getLogsForTag(tag).stream().filter(l -> l.msg.contains(part)).count();
    }

    private static SearchBookBean bean(String name, String tag, String noteUrl) {
        SearchBookBean b = new SearchBookBean();
        b.setName(name);
        b.setAuthor("Mei Lin");
        b.setTag(tag);
        b.setNoteUrl(noteUrl);
        return b;
    }

    @Test
    public void foundBooksAndChapterListsAreKeptInTheDatabase() {
        AppMain main = AppMain.getInstance();
        main.cacheSearchBooks(Arrays.asList(bean("The Lantern Road", SITE_A, SITE_A + "book/1"),
                bean("The Lantern Road", SITE_B, SITE_B + "info.html?id=1"), bean("Quiet Harbour", SITE_A, SITE_A + "book/2")));
        List<SearchBookBean> kept = main.getSearchBooks("The Lantern Road", "Mei Lin");
        assertEquals(2, kept.size());
        Iterator<SearchBookBean> it = kept.iterator();
        it.next();
        it.remove();
        main.cleanSearchBooks();
        assertTrue(main.getSearchBooks("Quiet Harbour", "Mei Lin").isEmpty());

        String note = SITE_B + "info.html?id=1";
        main.saveChapterList(Arrays.asList(new ChapterListBean(note, 0, "u0", "Ch.2", SITE_B), new ChapterListBean(note, 1, "u1", "Ch.3", SITE_B)));
        main.saveChapterList(Arrays.asList(new ChapterListBean(note, 0, "v0", "Ch.2", SITE_B)));
        List<ChapterListBean> chapters = main.getChapterList(note);
        assertEquals(1, chapters.size());
        assertEquals("v0", chapters.get(0).getDurChapterUrl());
        assertEquals(SITE_B, chapters.get(0).getTag());
        main.deleteChapterList(note);
        assertTrue(main.getChapterList(note).isEmpty());
    }

    @Test
    public void bookInfoShowsTheChaptersAddsToTheShelfAndOpensTheReader() throws Exception {
        SearchBookBean found = WebBookModel.getInstance().searchBook(BookSourceManager.getInstance().getBookSourceByUrl(SITE_A),
                "lantern", 0).blockingFirst().get(0);
        AppCommon.CacheItem item = new AppCommon.CacheItem(); // as SearchCallback makes it
        item.filePath = found.getName();
        item.fileName = found.getAuthor();
        item.fileType = found.getIntroduce();
        item.title = found.getTag();
        item.author = found.getNoteUrl();
        item.publisher = found.getOrigin();
        item.sizeCode = 1;
        Intent intent = new Intent(AppMain.getInstance(), ActBookInfo.class).putExtra("EngineType", 1).putExtra("book", item);
        ActBookInfo info = Robolectric.buildActivity(ActBookInfo.class, intent).setup().get();
        ListView chapters = info.findViewById(R.id.lvChapters);
        waitFor(() -> chapters.getAdapter().getCount() == 5);
        waitFor(() -> AppMain.getInstance().getChapterList(found.getNoteUrl()).size() == 5);
        assertEquals(SITE_A, AppMain.getInstance().getChapterList(found.getNoteUrl()).get(4).getTag());

        info.findViewById(R.id.btnAddShelf).performClick();
        waitFor(() -> AppMain.getInstance().getBookInfo("The Lantern Road", "Mei Lin", true) != null);
        AppCommon.CacheItem shelf = AppMain.getInstance().getBookInfo("The Lantern Road", "Mei Lin", true);
        assertEquals(1, shelf.sizeCode);
        assertEquals(SITE_A, shelf.title);
        assertEquals(found.getNoteUrl(), shelf.author);
        assertEquals(5, shelf.width);
        assertEquals("Chapter 5 The Last Lantern", shelf.language);

        info.findViewById(R.id.btnStartRead).performClick();
        Intent[] read = new Intent[1];
        waitFor(() -> (read[0] = shadowOf(info).getNextStartedActivity()) != null);
        assertEquals(info.getPackageName() + ".Act.ActBookRead", read[0].getComponent().getClassName());
        assertEquals(1, read[0].getIntExtra("EngineType", 0));
        BookInfoBean book = (BookInfoBean) BitIntentDataManager.getInstance().getData(read[0].getStringExtra("dataKey"));
        assertEquals(5, book.getChapterList().size());
        assertEquals(SITE_A, book.getTag());
    }

    @Test
    public void theDeveloperScreensRunFromAnIntent() throws Exception {
        CheckBookSourceActivity check = Robolectric.buildActivity(CheckBookSourceActivity.class,
                new Intent(AppMain.getInstance(), CheckBookSourceActivity.class)).setup().get();
        ((EditText) check.findViewById(R.id.editText)).setText("lantern");
        check.findViewById(R.id.btn_stop_search).performClick(); // a stop leaves later checks running
        check.findViewById(R.id.btn_search).performClick();
        waitFor(() -> logCount("CheckSourceTask", ": 1 books") == 2);

        TestActivity test = Robolectric.buildActivity(TestActivity.class, new Intent(AppMain.getInstance(), TestActivity.class)).setup().get();
        test.findViewById(R.id.btn_search).performClick();
        waitFor(() -> logCount("SearchBookBean", "共搜索0本书") == 1);
        assertEquals(0, ((ListView) test.findViewById(R.id.listview)).getAdapter().getCount());
    }

    @Test
    public void theShelfOpensSearchWhichRefusesAnEmptyKeywordSuggestsKeepsRecentKeywordsAndOpensResults() throws Exception {
        SettingsStore.getInstance().setBoolean("UI.ShowLicense" + AppCommon.buildNumber, true);
        SettingsStore.getInstance().setBoolean("UI.ShowSelectSexAct" + AppCommon.buildNumber, true);
        ActBookShelf shelf = Robolectric.buildActivity(ActBookShelf.class).setup().get();
        shelf.findViewById(R.id.btnSearch).performClick();
        Intent open = shadowOf(shelf).getNextStartedActivity();
        assertEquals(ActBookSearch.class.getName(), open.getComponent().getClassName());

        ActBookSearch search = Robolectric.buildActivity(ActBookSearch.class, open).setup().get();
        search.findViewById(R.id.btnSearch).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(search.getString(R.string.toast_search_searchtextisempty), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(search).getNextStartedActivity());

        ((EditText) search.findViewById(R.id.editSearch)).setText("lantern");
        shadowOf(Looper.getMainLooper()).idle();
        GridView suggestions = search.findViewById(R.id.gvSearchRecommendList);
        assertEquals(View.VISIBLE, suggestions.getVisibility());
        assertEquals(1, suggestions.getAdapter().getCount());
        View row = suggestions.getAdapter().getView(0, null, suggestions);
        assertEquals("The Lantern Road", ((TextView) row.findViewById(R.id.tvBookName)).getText().toString());

        search.findViewById(R.id.btnSearch).performClick();
        Intent results = shadowOf(search).getNextStartedActivity();
        assertEquals(ActBookSearchResult.class.getName(), results.getComponent().getClassName());
        assertEquals("lantern", results.getStringExtra("SearchText"));

        ActBookSearch again = Robolectric.buildActivity(ActBookSearch.class).setup().get();
        FlowLayout recent = again.findViewById(R.id.flRecently);
        assertEquals(1, recent.getChildCount());
        assertEquals("lantern", ((TextView) recent.getChildAt(0).findViewById(R.id.tvKeyWord)).getText().toString());
        again.findViewById(R.id.vCleanSearchHistory).performClick();
        assertEquals(0, recent.getChildCount());
        assertEquals("", SettingsStore.getInstance().getString("UI.Search.RecentlyKeyWord", null));
    }

    @Test
    public void hotKeywordsComeFromTheStandInOnceFetched() throws Exception {
        Robolectric.buildActivity(ActBookSearch.class).setup();
        waitFor(() -> !SettingsStore.getInstance().getString("UI.HotWords.z887", "").isEmpty());
        ActBookSearch search = Robolectric.buildActivity(ActBookSearch.class).setup().get();
        FlowLayout hot = search.findViewById(R.id.flHot);
        waitFor(() -> hot.getChildCount() == 5);
        List<String> words = new ArrayList<>();
        for (int i = 0; i < hot.getChildCount(); i++) {
            words.add(((TextView) hot.getChildAt(i).findViewById(R.id.tvKeyWord)).getText().toString());
        }
        assertEquals(Arrays.asList("The Iron Garden", "The Lantern Road", "Quiet Harbour", "Zhou Heng", "Mei Lin"), words);
    }

    @Test
    public void resultsOfBothSourcesAreMergedRankedBySimilarityAndOpenBookInfo() throws Exception {
        Intent intent = new Intent(AppMain.getInstance(), ActBookSearchResult.class).putExtra("SearchText", "lin");
        ActBookSearchResult result = Robolectric.buildActivity(ActBookSearchResult.class, intent).setup().get();
        waitFor(() -> result.findViewById(R.id.loading).getVisibility() == View.GONE);
        // merged order is The Lantern Road, Quiet Harbour; "Quiet Harbour" is nearer to "lin"
        assertEquals(2, result.resultBooks.size());
        assertEquals("Quiet Harbour", result.resultBooks.get(0).filePath);
        assertEquals(Arrays.asList(SITE_A), new ArrayList<>(result.resultBooks.get(0).tags));
        assertEquals("The Lantern Road", result.resultBooks.get(1).filePath);
        assertEquals(2, result.resultBooks.get(1).tags.size());

        // a repeated finish leaves the list as it was
        SearchCallback callback = new SearchCallback(result, 0, new ArrayList(), "lin");
        callback.loadMoreFinish(false);
        callback.loadMoreFinish(false);
        assertEquals(2, result.resultBooks.size());

        ListView list = result.findViewById(R.id.gvSearchResultList);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Quiet Harbour", ((TextView) row.findViewById(R.id.labelBookName)).getText().toString());
        row.performClick();
        Intent info = shadowOf(result).getNextStartedActivity();
        assertEquals(ActBookInfo.class.getName(), info.getComponent().getClassName());
        assertEquals(1, info.getIntExtra("EngineType", 0));
        assertEquals(SITE_A, ((AppCommon.CacheItem) info.getSerializableExtra("book")).title);
    }

    @Test
    public void aRefreshBeforeTheSortedListIsShownKeepsTheSearchRunning() throws Exception {
        System.setProperty("stub.siteA.searchDelayMs", "1000"); // the search ends after the screen is up
        try {
            Intent intent = new Intent(AppMain.getInstance(), ActBookSearchResult.class).putExtra("SearchText", "lin");
            ActBookSearchResult result = Robolectric.buildActivity(ActBookSearchResult.class, intent).setup().get();
            long end = System.currentTimeMillis() + 20000;
            while (result.resultBooks.size() < 2) { // one task at a time, up to the merge
                assertTrue("timed out", System.currentTimeMillis() < end);
                shadowOf(Looper.getMainLooper()).runOneTask();
                Thread.sleep(5);
            }
            Thread.sleep(1000); // the sort runs off the UI thread; its list is not shown yet
            result.findViewById(R.id.iv_refresh).performClick();
            assertEquals(2, result.resultBooks.size());
            assertEquals(result.getString(R.string.toast_in_the_search_tips), ShadowToast.getTextOfLatestToast());
        } finally {
            System.clearProperty("stub.siteA.searchDelayMs");
        }
    }

    @Test
    public void bothBooksOfAnAuthorAreListedWhenTheLaterSourceHasOneOfThem() throws Exception {
        System.setProperty("stub.siteA.searchDelayMs", "1000"); // site B (The Lantern Road only) answers first
        try {
            Intent intent = new Intent(AppMain.getInstance(), ActBookSearchResult.class).putExtra("SearchText", "Mei Lin");
            ActBookSearchResult result = Robolectric.buildActivity(ActBookSearchResult.class, intent).setup().get();
            waitFor(() -> result.findViewById(R.id.loading).getVisibility() == View.GONE);
            ListView list = result.findViewById(R.id.gvSearchResultList);
            shadowOf(list).populateItems();
            assertNotNull(shadowOf(list).findItemContainingText("The Lantern Road"));
            assertNotNull(shadowOf(list).findItemContainingText("Quiet Harbour"));
        } finally {
            System.clearProperty("stub.siteA.searchDelayMs");
        }
    }

    @Test
    public void aSearchWhoseSourcesAllFailEndsWithTheEmptyNotice() throws Exception {
        AppMain.getInstance().getSharedPreferences("setting", Context.MODE_PRIVATE).edit()
                .putString(BookSourceManager.KEY_BASE_URL, StubServer.BASE + "nothing/").commit();
        BookSourceManager.init(AppMain.getInstance());
        Intent intent = new Intent(AppMain.getInstance(), ActBookSearchResult.class).putExtra("SearchText", "lin");
        ActBookSearchResult result = Robolectric.buildActivity(ActBookSearchResult.class, intent).setup().get();
        waitFor(() -> result.findViewById(R.id.loading).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, result.findViewById(R.id.layoutEmpty).getVisibility());
        assertTrue(result.resultBooks.isEmpty());
    }
}
