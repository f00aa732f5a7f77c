package com.lorsalix.myreader.JavaEngine.model.bean;

/**
 * The text of one chapter, as the source's content rule gave it.
 */
public class BookContentBean {
    private String durChapterUrl;
    private int durChapterIndex;
    private String durChapterContent;
    private String tag;

    public BookContentBean(String durChapterUrl, int durChapterIndex, String durChapterContent, String tag) {
        this.durChapterUrl = durChapterUrl;
        this.durChapterIndex = durChapterIndex;
        this.durChapterContent = durChapterContent;
        this.tag = tag;
    }

    public String getDurChapterUrl() {
        return durChapterUrl;
    }

    public int getDurChapterIndex() {
        return durChapterIndex;
    }

    public String getDurChapterContent() {
        return durChapterContent;
    }

    public String getTag() {
        return tag;
    }
}
