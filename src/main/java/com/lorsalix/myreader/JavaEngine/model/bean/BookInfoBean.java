package com.lorsalix.myreader.JavaEngine.model.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * A book's details on one source: noteUrl is its detail page, chapterUrl its table of contents.
 * Passed between screens through BitIntentDataManager, so it need not be Serializable.
 */
public class BookInfoBean {
    private String name;
    private String author;
    private String tag;
    private String origin;
    private String noteUrl;
    private String chapterUrl;
    private String coverUrl;
    private String introduce;
    private List<ChapterListBean> chapterList = new ArrayList<>();

    public BookInfoBean() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getOrigin() {
        return origin;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public String getNoteUrl() {
        return noteUrl;
    }

    public void setNoteUrl(String noteUrl) {
        this.noteUrl = noteUrl;
    }

    public String getChapterUrl() {
        return chapterUrl;
    }

    public void setChapterUrl(String chapterUrl) {
        this.chapterUrl = chapterUrl;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public String getIntroduce() {
        return introduce;
    }

    public void setIntroduce(String introduce) {
        this.introduce = introduce;
    }

    public List<ChapterListBean> getChapterList() {
        return chapterList;
    }

    public void setChapterList(List<ChapterListBean> chapterList) {
        this.chapterList = chapterList;
    }

    @Override
    public String toString() {
        return "BookInfoBean{name='" + name + "', author='" + author + "', origin='" + origin + "', tag='" + tag
                + "', noteUrl='" + noteUrl + "', chapterUrl='" + chapterUrl + "', chapters="
                + (chapterList == null ? 0 : chapterList.size()) + "}";
    }
}
