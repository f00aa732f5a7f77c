package com.lorsalix.myreader.JavaEngine.help;

import com.lorsalix.myreader.JavaEngine.BookSourceManager;
import com.lorsalix.myreader.JavaEngine.model.bean.BookInfoBean;
import com.lorsalix.myreader.JavaEngine.model.bean.BookShelfBean;
import com.lorsalix.myreader.JavaEngine.model.bean.SearchBookBean;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Books of the Java engine: a found book made a shelf book, and the on-disk chapter cache, one
 * folder per book and source (named from the book name and the source tag) under the app's files
 * folder "book_cache", one file per chapter named from its index and name.
 */
public class BookshelfHelp {
    private static final String CACHE_DIR = "book_cache";

    private BookshelfHelp() {
    }

    public static BookShelfBean getBookFromSearchBook(SearchBookBean searchBookBean) {
        BookShelfBean bookShelfBean = new BookShelfBean();
        bookShelfBean.setTag(searchBookBean.getTag());
        bookShelfBean.setNoteUrl(searchBookBean.getNoteUrl());
        BookInfoBean bookInfo = bookShelfBean.getBookInfoBean();
        bookInfo.setNoteUrl(searchBookBean.getNoteUrl());
        bookInfo.setTag(searchBookBean.getTag());
        bookInfo.setName(searchBookBean.getName());
        bookInfo.setAuthor(searchBookBean.getAuthor());
        bookInfo.setOrigin(searchBookBean.getOrigin());
        bookInfo.setCoverUrl(searchBookBean.getCoverUrl());
        bookInfo.setIntroduce(searchBookBean.getIntroduce());
        return bookShelfBean;
    }

    public static String getCachePathName(BookInfoBean book) {
        return getCachePathName(book.getName(), book.getTag());
    }

    static String getCachePathName(String bookName, String tag) {
        return formatFileName(bookName + "-" + tag);
    }

    public static boolean isChapterCached(String cachePath, int chapterIndex, String chapterName) {
        return getChapterFile(cachePath, chapterIndex, chapterName).isFile();
    }

    /** Writes a chapter's text into the book's cache folder. */
    public static void saveChapterInfo(String bookName, String tag, int chapterIndex, String chapterName, String content) throws IOException {
        File file = getChapterFile(getCachePathName(bookName, tag), chapterIndex, chapterName);
        File dir = file.getParentFile();
        if (!dir.mkdirs() && !dir.isDirectory()) {
            throw new IOException("cannot make " + dir);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Deletes the cached chapters of that book on that source. */
    public static void deleteBookCache(String bookName, String tag) {
        File dir = new File(getCacheRoot(), getCachePathName(bookName, tag));
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
        dir.delete();
    }

    /** Deletes the cached chapters of every book. */
    public static void clearCache() {
        File[] dirs = getCacheRoot().listFiles();
        if (dirs != null) {
            for (File dir : dirs) {
                File[] files = dir.listFiles();
                if (files != null) {
                    for (File f : files) {
                        f.delete();
                    }
                }
                dir.delete();
            }
        }
    }

    private static File getChapterFile(String cachePath, int chapterIndex, String chapterName) {
        return new File(new File(getCacheRoot(), cachePath), String.format("%05d-%s.nb", chapterIndex, formatFileName(chapterName)));
    }

    private static File getCacheRoot() {
        return new File(BookSourceManager.getContext().getFilesDir(), CACHE_DIR);
    }

    private static String formatFileName(String name) {
        return String.valueOf(name).replaceAll("[\\\\/:*?\"<>|.\\s]", "_");
    }
}
