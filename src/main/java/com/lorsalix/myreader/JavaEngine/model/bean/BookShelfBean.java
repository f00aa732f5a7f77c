package com.lorsalix.myreader.JavaEngine.model.bean;

import java.util.List;

/**
 * A book as the Java engine reads it: its detail page (noteUrl), its source (tag) and its details
 * with the chapter list.
 */
public class BookShelfBean {
    private String noteUrl;
    private String tag;
    private BookInfoBean bookInfoBean = new BookInfoBean();

    public String getNoteUrl() {
        return noteUrl;
    }

    public void setNoteUrl(String noteUrl) {
        this.noteUrl = noteUrl;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public BookInfoBean getBookInfoBean() {
        return bookInfoBean;
    }

    public void setBookInfoBean(BookInfoBean bookInfoBean) {
        this.bookInfoBean = bookInfoBean;
    }

    /** The same list as getBookInfoBean().getChapterList(). */
    public List<ChapterListBean> getChapterList() {
        return bookInfoBean.getChapterList();
    }

    /** The chapter at index, or null when the list has none there. */
    public ChapterListBean getChapter(int index) {
        List<ChapterListBean> list = getChapterList();
        if (list == null || index < 0 || index >= list.size()) {
            return null;
        }
        return list.get(index);
    }

    @Override
    public String toString() {
        return "BookShelfBean{noteUrl='" + noteUrl + "', tag='" + tag + "', " + bookInfoBean + "}";
    }
}
