package com.lorsalix.myreader.JavaEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.google.gson.reflect.TypeToken;
import com.lorsalix.myreader.JavaEngine.help.BookshelfHelp;
import com.lorsalix.myreader.JavaEngine.model.AnalyzeRule;
import com.lorsalix.myreader.JavaEngine.model.SearchBookModel;
import com.lorsalix.myreader.JavaEngine.model.WebBookModel;
import com.lorsalix.myreader.JavaEngine.model.bean.BookShelfBean;
import com.lorsalix.myreader.JavaEngine.model.bean.BookSourceBean;
import com.lorsalix.myreader.JavaEngine.model.bean.SearchBookBean;
import com.lorsalix.myreader.JavaEngine.utils.EncodingDetect;
import com.lorsalix.myreader.JavaEngine.utils.GsonUtil;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class JavaEngineTest {
    private static final String SITE_A = StubServer.BASE + "site-a/";
    private static final String SITE_B = StubServer.BASE + "site-b/";

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        BookSourceManager.init(RuntimeEnvironment.getApplication());
    }

    /** Records the callbacks of one search. */
    static class Recorder implements SearchBookModel.OnSearchListener {
        final List<SearchBookBean> books = new ArrayList<>();
        final List<String> events = new ArrayList<>();
        boolean onMainThread = true;
        Throwable error;

        private void event(String name) {
            onMainThread &= Looper.myLooper() == Looper.getMainLooper();
            events.add(name);
        }

        public int getItemCount() {
            return 0;
        }

        public void refreshSearchBook() {
        }

        public void refreshFinish(Boolean isAllInvalid) {
            event("refreshFinish");
        }

        public void loadMoreSearchBook(List<SearchBookBean> batch) {
            event("batch");
            books.addAll(batch);
        }

        public void loadMoreFinish(Boolean isAllInvalid) {
            event("loadMoreFinish");
        }

        public void searchBookError(Throwable e) {
            event("searchBookError");
            error = e;
        }
    }

    /** Searches keyword; with staleFirst, first starts a search of another keyword that the second supersedes. */
    private static Recorder search(String keyword, String staleFirst) throws InterruptedException {
        Recorder recorder = new Recorder();
        SearchBookModel model = new SearchBookModel(recorder);
        long searchTime = System.currentTimeMillis();
        model.setPage(0);
        model.searchReNew();
        if (staleFirst != null) {
            model.setSearchTime(searchTime - 1);
            model.search(staleFirst, searchTime - 1, new ArrayList<>(), false);
        }
        model.setSearchTime(searchTime);
        model.search(keyword, searchTime, new ArrayList<>(), false);
        long end = System.currentTimeMillis() + 20000;
        while (!recorder.events.contains("loadMoreFinish") && recorder.error == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        for (int i = 0; i < 10; i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idle();
        }
        model.onRelease();
        return recorder;
    }

    private static Recorder search(String keyword) throws InterruptedException {
        return search(keyword, null);
    }

    private static TreeSet<String> tags(List<SearchBookBean> books) {
        TreeSet<String> set = new TreeSet<>();
        for (SearchBookBean b : books) set.add(b.getTag());
        return set;
    }

    @Test
    public void searchOverBothSourcesGivesABatchEachThenLoadMoreFinish() throws Exception {
        Recorder r = search("lantern");
        assertEquals(Arrays.asList("batch", "batch", "refreshFinish", "loadMoreFinish"), r.events);
        assertTrue(r.onMainThread);
        assertEquals(new TreeSet<>(Arrays.asList(SITE_A, SITE_B)), tags(r.books));
        for (SearchBookBean b : r.books) {
            assertEquals("The Lantern Road", b.getName());
            assertEquals("Mei Lin", b.getAuthor());
        }
    }

    @Test
    public void aSupersededSearchDeliversNothing() throws Exception {
        Recorder r = search("lantern", "mei lin");
        assertEquals(Arrays.asList("batch", "batch", "refreshFinish", "loadMoreFinish"), r.events);
        for (SearchBookBean b : r.books) assertEquals("The Lantern Road", b.getName());
    }

    @Test
    public void aFoundBookGivesItsInfoChaptersAndRealChapterText() throws Exception {
        SearchBookBean found = null;
        for (SearchBookBean b : search("IRON").books) if (SITE_B.equals(b.getTag())) found = b;
        assertNotNull(found);
        // site B: GBK declared in the page only, contents and chapters over several pages
        BookShelfBean book = WebBookModel.getInstance().getBookInfo(BookshelfHelp.getBookFromSearchBook(found))
                .flatMap(bean -> WebBookModel.getInstance().getChapterList(bean)).blockingFirst();
        List<String> file = Files.readAllLines(Paths.get("stubs/books/iron-garden.txt"), StandardCharsets.UTF_8);
        assertEquals(file.get(4).substring("Intro: ".length()), book.getBookInfoBean().getIntroduce());
        assertEquals(3, book.getChapterList().size());
        assertEquals("Chapter 4 The Gardener's Choice", book.getChapter(2).getDurChapterName());
        int at = file.indexOf("## Chapter 2 The Ninth Bed");
        String text = WebBookModel.getInstance().getBookContent(book.getChapter(0), found.getName()).blockingFirst().getDurChapterContent();
        assertEquals(file.get(at + 1) + "\n" + file.get(at + 2), text);
        assertTrue(BookshelfHelp.isChapterCached(BookshelfHelp.getCachePathName(book.getBookInfoBean()), 0, "Chapter 2 The Ninth Bed"));
    }

    @Test
    public void aGbkPageIsReadByItsDeclaredOrGuessedCharset() throws Exception {
        String text = "第一章 灯笼路。夜里，邮局的灯还亮着，她把那封旧信放回抽屉，转身走进了雨里。";
        byte[] declared = ("<html><head><meta charset=\"gbk\"><title>\"encoding\" 灯笼路</title></head><body><p>"
                + text + "</p></body></html>").getBytes("GBK");
        assertEquals("gbk", EncodingDetect.getEncodeInHtml(declared));
        byte[] typeOnly = ("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html\"></head><body><p>"
                + text + text + "</p></body></html>").getBytes("GBK");
        assertTrue(new String(typeOnly, Charset.forName(EncodingDetect.getEncodeInHtml(typeOnly).trim())).contains(text));
    }

    @Test
    public void rulesReadPagesAndTakeTheirBaseFromTheSetting() {
        Document doc = Jsoup.parse("<div class=i><a href='../b/1'>Name</a> <span>x</span><span>y</span></div>", "http://h/s/t/");
        assertEquals("http://h/s/b/1", AnalyzeRule.getString(doc, "div.i a@href"));
        assertEquals("Name", AnalyzeRule.getString(doc, "a"));
        assertEquals(Arrays.asList("x", "y"), AnalyzeRule.getStrings(doc, "span@text"));
        assertEquals("", AnalyzeRule.getString(doc, "p@text"));
        assertEquals("Name", AnalyzeRule.getString(doc.selectFirst("a"), "@text"));

        RuntimeEnvironment.getApplication().getSharedPreferences("setting", Context.MODE_PRIVATE).edit()
                .putString(BookSourceManager.KEY_BASE_URL, "http://127.0.0.1:1/other").commit();
        BookSourceManager.init(RuntimeEnvironment.getApplication());
        BookSourceBean a = BookSourceManager.getInstance().getBookSourceByUrl("http://127.0.0.1:1/other/site-a/");
        assertEquals("http://127.0.0.1:1/other/site-a/search?q={{key}}", a.getSearchUrl());
        assertEquals(2, BookSourceManager.getInstance().getAllBookSource().size());
        assertNull(BookSourceManager.getInstance().getBookSourceByUrl(SITE_A));
    }

    @Test
    public void aSourceAnswering404IsSkipped() throws Exception {
        List<BookSourceBean> broken = GsonUtil.fromJson("[{\"bookSourceName\":\"Gone\",\"bookSourceUrl\":\"" + StubServer.BASE
                + "site-x/\",\"searchUrl\":\"" + StubServer.BASE + "site-x/search?q={{key}}\",\"ruleSearchList\":\"li\"}]",
                new TypeToken<List<BookSourceBean>>() {
                });
        BookSourceManager.getInstance().getAllBookSource().addAll(broken);
        Recorder r = search("lantern");
        assertNull(r.error);
        assertEquals("loadMoreFinish", r.events.get(r.events.size() - 1));
        assertEquals(new TreeSet<>(Arrays.asList(SITE_A, SITE_B)), tags(r.books));
    }

    @Test
    public void everySourceFailingEndsWithSearchBookError() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("setting", Context.MODE_PRIVATE).edit()
                .putString(BookSourceManager.KEY_BASE_URL, StubServer.BASE + "nothing/").commit();
        BookSourceManager.init(RuntimeEnvironment.getApplication());
        Recorder r = search("lantern");
        assertEquals(Arrays.asList("searchBookError"), r.events);
        assertTrue(r.error.getMessage().contains("404"));
    }
}
