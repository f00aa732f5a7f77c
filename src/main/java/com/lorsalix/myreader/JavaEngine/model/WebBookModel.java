package com.lorsalix.myreader.JavaEngine.model;

import com.lorsalix.myreader.JavaEngine.BookSourceManager;
import com.lorsalix.myreader.JavaEngine.help.BookshelfHelp;
import com.lorsalix.myreader.JavaEngine.model.bean.BookContentBean;
import com.lorsalix.myreader.JavaEngine.model.bean.BookInfoBean;
import com.lorsalix.myreader.JavaEngine.model.bean.BookShelfBean;
import com.lorsalix.myreader.JavaEngine.model.bean.BookSourceBean;
import com.lorsalix.myreader.JavaEngine.model.bean.ChapterListBean;
import com.lorsalix.myreader.JavaEngine.model.bean.SearchBookBean;
import com.lorsalix.myreader.JavaEngine.utils.EncodingDetect;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Reads books from the web with the rules of their source (BookSourceManager, looked up by the
 * book's tag): pages fetched with OkHttp, decoded in the charset the server or the page declares
 * (else the one EncodingDetect guesses) and parsed with jsoup. Every method works when subscribed,
 * on the subscriber's scheduler.
 */
public class WebBookModel {
    private static final WebBookModel instance = new WebBookModel();
    private static final int MAX_PAGES = 100;

    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build();

    public static WebBookModel getInstance() {
        return instance;
    }

    private WebBookModel() {
    }

    /** One page of a source's search results for keyword (page 0 is the first). */
    public Observable<List<SearchBookBean>> searchBook(final BookSourceBean source, final String keyword, final int page) {
        return Observable.fromCallable(() -> {
            String charset = source.getCharset() == null || source.getCharset().isEmpty() ? "UTF-8" : source.getCharset();
            String url = source.getSearchUrl()
                    .replace("{{key}}", URLEncoder.encode(keyword, charset))
                    .replace("{{page}}", String.valueOf(page + 1));
            Document doc = getDocument(url);
            List<SearchBookBean> books = new ArrayList<>();
            for (Element item : AnalyzeRule.getElements(doc, source.getRuleSearchList())) {
                SearchBookBean book = new SearchBookBean();
                book.setTag(source.getBookSourceUrl());
                book.setOrigin(source.getBookSourceName());
                book.setName(AnalyzeRule.getString(item, source.getRuleSearchName()));
                book.setAuthor(AnalyzeRule.getString(item, source.getRuleSearchAuthor()));
                book.setKind(AnalyzeRule.getString(item, source.getRuleSearchKind()));
                book.setIntroduce(AnalyzeRule.getString(item, source.getRuleSearchIntroduce()));
                book.setCoverUrl(AnalyzeRule.getString(item, source.getRuleSearchCoverUrl()));
                book.setNoteUrl(AnalyzeRule.getString(item, source.getRuleSearchNoteUrl()));
                book.setWeight(source.getWeight());
                if (!book.getName().isEmpty() && !book.getNoteUrl().isEmpty()) {
                    books.add(book);
                }
            }
            return books;
        });
    }

    /** Loads the book's detail page (noteUrl) and fills its BookInfoBean. */
    public Observable<BookShelfBean> getBookInfo(final BookShelfBean bookShelfBean) {
        return Observable.fromCallable(() -> {
            BookSourceBean source = getSource(bookShelfBean.getTag());
            Document doc = getDocument(bookShelfBean.getNoteUrl());
            BookInfoBean info = bookShelfBean.getBookInfoBean();
            info.setNoteUrl(bookShelfBean.getNoteUrl());
            info.setTag(bookShelfBean.getTag());
            info.setOrigin(source.getBookSourceName());
            String name = AnalyzeRule.getString(doc, source.getRuleBookName());
            if (!name.isEmpty()) {
                info.setName(name);
            }
            String author = AnalyzeRule.getString(doc, source.getRuleBookAuthor());
            if (!author.isEmpty()) {
                info.setAuthor(author);
            }
            String introduce = AnalyzeRule.getString(doc, source.getRuleIntroduce());
            if (!introduce.isEmpty()) {
                info.setIntroduce(introduce);
            }
            String coverUrl = AnalyzeRule.getString(doc, source.getRuleCoverUrl());
            if (!coverUrl.isEmpty()) {
                info.setCoverUrl(coverUrl);
            }
            // With no table-of-contents link the chapters are listed on the detail page itself.
            String chapterUrl = AnalyzeRule.getString(doc, source.getRuleChapterUrl());
            info.setChapterUrl(chapterUrl.isEmpty() ? bookShelfBean.getNoteUrl() : chapterUrl);
            return bookShelfBean;
        });
    }

    /** Loads the table of contents (chapterUrl, following its next pages) into the chapter list. */
    public Observable<BookShelfBean> getChapterList(final BookShelfBean bookShelfBean) {
        return Observable.fromCallable(() -> {
            BookSourceBean source = getSource(bookShelfBean.getTag());
            BookInfoBean info = bookShelfBean.getBookInfoBean();
            List<ChapterListBean> chapters = new ArrayList<>();
            Set<String> seen = new HashSet<>();
            String url = info.getChapterUrl() == null ? bookShelfBean.getNoteUrl() : info.getChapterUrl();
            while (url != null && !url.isEmpty() && seen.add(url) && seen.size() <= MAX_PAGES) {
                Document doc = getDocument(url);
                for (Element item : AnalyzeRule.getElements(doc, source.getRuleChapterList())) {
                    String name = AnalyzeRule.getString(item, source.getRuleChapterName());
                    String chapterUrl = AnalyzeRule.getString(item, source.getRuleContentUrl());
                    if (!chapterUrl.isEmpty()) {
                        chapters.add(new ChapterListBean(bookShelfBean.getNoteUrl(), chapters.size(), chapterUrl, name, bookShelfBean.getTag()));
                    }
                }
                url = AnalyzeRule.getString(doc, source.getRuleChapterUrlNext());
            }
            info.setChapterList(chapters);
            return bookShelfBean;
        });
    }

    /**
     * Loads a chapter's text (following its next pages, one paragraph a line) and writes it into
     * the book's chapter cache (BookshelfHelp).
     */
    public Observable<BookContentBean> getBookContent(final ChapterListBean chapter, final String bookName) {
        return Observable.fromCallable(() -> {
            BookSourceBean source = getSource(chapter.getTag());
            StringBuilder content = new StringBuilder();
            Set<String> seen = new HashSet<>();
            String url = chapter.getDurChapterUrl();
            while (url != null && !url.isEmpty() && seen.add(url) && seen.size() <= MAX_PAGES) {
                Document doc = getDocument(url);
                for (String paragraph : AnalyzeRule.getStrings(doc, source.getRuleBookContent())) {
                    if (content.length() > 0) {
                        content.append('\n');
                    }
                    content.append(paragraph);
                }
                url = AnalyzeRule.getString(doc, source.getRuleContentUrlNext());
            }
            String text = content.toString();
            BookshelfHelp.saveChapterInfo(bookName, chapter.getTag(), chapter.getDurChapterIndex(), chapter.getDurChapterName(), text);
            return new BookContentBean(chapter.getDurChapterUrl(), chapter.getDurChapterIndex(), text, chapter.getTag());
        });
    }

    private BookSourceBean getSource(String tag) throws IOException {
        BookSourceBean source = BookSourceManager.getInstance().getBookSourceByUrl(tag);
        if (source == null) {
            throw new IOException("no book source " + tag);
        }
        return source;
    }

    /** Fetches url and parses it; an answer other than 2xx is an IOException. */
    Document getDocument(String url) throws IOException {
        Request request = new Request.Builder().url(url).build();
        try (Response response = client.newCall(request).execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                throw new IOException("HTTP " + response.code() + " " + url);
            }
            byte[] bytes = body.bytes();
            MediaType type = body.contentType();
            Charset charset = type == null ? null : type.charset();
            if (charset == null) {
                try {
                    charset = Charset.forName(EncodingDetect.getEncodeInHtml(bytes).trim());
                } catch (RuntimeException e) {
                    charset = Charset.forName("UTF-8");
                }
            }
            return Jsoup.parse(new String(bytes, charset), url);
        }
    }
}
