package com.lorsalix.myreader.JavaEngine.model.bean;

/**
 * One chapter of a book's table of contents on one source. noteUrl and tag name the book and the
 * source it came from, so the content can be fetched with the right rules.
 */
public class ChapterListBean {
    private String noteUrl;
    private int durChapterIndex;
    private String durChapterUrl;
    private String durChapterName;
    private String tag;

    public ChapterListBean() {
    }

    public ChapterListBean(String noteUrl, int durChapterIndex, String durChapterUrl, String durChapterName, String tag) {
        this.noteUrl = noteUrl;
        this.durChapterIndex = durChapterIndex;
        this.durChapterUrl = durChapterUrl;
        this.durChapterName = durChapterName;
        this.tag = tag;
    }

    public String getNoteUrl() {
        return noteUrl;
    }

    public void setNoteUrl(String noteUrl) {
        this.noteUrl = noteUrl;
    }

    public int getDurChapterIndex() {
        return durChapterIndex;
    }

    public void setDurChapterIndex(int durChapterIndex) {
        this.durChapterIndex = durChapterIndex;
    }

    public String getDurChapterUrl() {
        return durChapterUrl;
    }

    public void setDurChapterUrl(String durChapterUrl) {
        this.durChapterUrl = durChapterUrl;
    }

    public String getDurChapterName() {
        return durChapterName;
    }

    public void setDurChapterName(String durChapterName) {
        this.durChapterName = durChapterName;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    @Override
    public String toString() {
        return "ChapterListBean{" + durChapterIndex + " '" + durChapterName + "' " + durChapterUrl + "}";
    }
}
