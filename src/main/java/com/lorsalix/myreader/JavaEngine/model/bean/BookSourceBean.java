package com.lorsalix.myreader.JavaEngine.model.bean;

/**
 * One book source: a web site and the rules that read it. Built by Gson from the rule file
 * (assets/booksources.json, see BookSourceManager), so the JSON keys are the field names.
 * <p>
 * URLs: bookSourceUrl (the source's key, and the "tag" of every book it finds) and searchUrl may
 * start with "{{base}}", which BookSourceManager fills from the setting; searchUrl holds "{{key}}"
 * (the keyword, URL-encoded in charset) and may hold "{{page}}" (1 for the first page).
 * <p>
 * Rules (see model.AnalyzeRule): "css selector@what", where what is "text", "ownText", "html" or an
 * attribute name ("href" and "src" give absolute URLs); an empty selector means the element itself.
 * List rules (ruleSearchList, ruleChapterList) are a css selector alone; the rules after them are
 * read inside each listed element. The *Next rules give the URL of the next page, if any.
 */
public class BookSourceBean {
    private String bookSourceUrl;
    private String bookSourceName;
    private boolean enable = true;
    private int weight;
    private String charset;

    private String searchUrl;
    private String ruleSearchList;
    private String ruleSearchName;
    private String ruleSearchAuthor;
    private String ruleSearchKind;
    private String ruleSearchIntroduce;
    private String ruleSearchCoverUrl;
    private String ruleSearchNoteUrl;

    private String ruleBookName;
    private String ruleBookAuthor;
    private String ruleIntroduce;
    private String ruleCoverUrl;
    private String ruleChapterUrl;

    private String ruleChapterList;
    private String ruleChapterName;
    private String ruleContentUrl;
    private String ruleChapterUrlNext;

    private String ruleBookContent;
    private String ruleContentUrlNext;

    public String getBookSourceUrl() {
        return bookSourceUrl;
    }

    public void setBookSourceUrl(String bookSourceUrl) {
        this.bookSourceUrl = bookSourceUrl;
    }

    public String getBookSourceName() {
        return bookSourceName;
    }

    public boolean getEnable() {
        return enable;
    }

    public int getWeight() {
        return weight;
    }

    public String getCharset() {
        return charset;
    }

    public String getSearchUrl() {
        return searchUrl;
    }

    public void setSearchUrl(String searchUrl) {
        this.searchUrl = searchUrl;
    }

    public String getRuleSearchList() {
        return ruleSearchList;
    }

    public String getRuleSearchName() {
        return ruleSearchName;
    }

    public String getRuleSearchAuthor() {
        return ruleSearchAuthor;
    }

    public String getRuleSearchKind() {
        return ruleSearchKind;
    }

    public String getRuleSearchIntroduce() {
        return ruleSearchIntroduce;
    }

    public String getRuleSearchCoverUrl() {
        return ruleSearchCoverUrl;
    }

    public String getRuleSearchNoteUrl() {
        return ruleSearchNoteUrl;
    }

    public String getRuleBookName() {
        return ruleBookName;
    }

    public String getRuleBookAuthor() {
        return ruleBookAuthor;
    }

    public String getRuleIntroduce() {
        return ruleIntroduce;
    }

    public String getRuleCoverUrl() {
        return ruleCoverUrl;
    }

    public String getRuleChapterUrl() {
        return ruleChapterUrl;
    }

    public String getRuleChapterList() {
        return ruleChapterList;
    }

    public String getRuleChapterName() {
        return ruleChapterName;
    }

    public String getRuleContentUrl() {
        return ruleContentUrl;
    }

    public String getRuleChapterUrlNext() {
        return ruleChapterUrlNext;
    }

    public String getRuleBookContent() {
        return ruleBookContent;
    }

    public String getRuleContentUrlNext() {
        return ruleContentUrlNext;
    }

    @Override
    public String toString() {
        return "BookSourceBean{" + bookSourceName + " " + bookSourceUrl + (enable ? "" : " disabled") + "}";
    }
}
