package com.lorsalix.myreader.JavaEngine.model.bean;

import java.util.LinkedHashSet;

/**
 * One book found by a search on one source. Plain fields, so Gson or a database row can store it.
 * tag is the source's bookSourceUrl (the key of BookSourceManager.getBookSourceByUrl); originUrls
 * holds the tags of every source that found the same book, starting with its own.
 */
public class SearchBookBean {
    private String noteUrl;
    private String coverUrl;
    private String name;
    private String author;
    private String tag;
    private String kind;
    private String origin;
    private String introduce;
    private boolean isCurrentSource = false;
    private int searchTime;
    private int weight;
    private LinkedHashSet<String> originUrls;

    public SearchBookBean() {
    }

    public String getNoteUrl() {
        return noteUrl;
    }

    public void setNoteUrl(String noteUrl) {
        this.noteUrl = noteUrl;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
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

    public String getKind() {
        return kind;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public String getOrigin() {
        return origin;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public String getIntroduce() {
        return introduce;
    }

    public void setIntroduce(String introduce) {
        this.introduce = introduce;
    }

    public boolean getIsCurrentSource() {
        return isCurrentSource;
    }

    public void setIsCurrentSource(boolean isCurrentSource) {
        this.isCurrentSource = isCurrentSource;
    }

    public int getSearchTime() {
        return searchTime;
    }

    public void setSearchTime(int searchTime) {
        this.searchTime = searchTime;
    }

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public LinkedHashSet<String> getOriginUrls() {
        if (originUrls == null) {
            originUrls = new LinkedHashSet<>();
            if (tag != null) {
                originUrls.add(tag);
            }
        }
        return originUrls;
    }

    public void addOriginUrl(String originUrl) {
        getOriginUrls().add(originUrl);
    }

    @Override
    public String toString() {
        return "SearchBookBean{name='" + name + "', author='" + author + "', kind='" + kind
                + "', origin='" + origin + "', tag='" + tag + "', noteUrl='" + noteUrl
                + "', originUrls=" + getOriginUrls() + "}";
    }
}
