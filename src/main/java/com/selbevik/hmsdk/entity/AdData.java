package com.selbevik.hmsdk.entity;

import java.util.List;

/**
 * One ad as the server sends it ("data" of the ad answer). extra1 and extra2 come from no key of
 * the answer; the parsers pass null for both.
 */
public class AdData {
    public final boolean prior;
    public final String reqId;
    public final int placementId;
    public final List<String> images;
    public final String content;
    public final List<String> displayTracks;
    public final List<String> clickTracks;
    public final Object extra1;
    public final Object extra2;
    public final int action;
    public final String link;
    public final String title;
    public final String deepPackage;
    public final String clipboard;
    public final boolean openExtention;
    public final Addition addition;

    public AdData(boolean prior, String reqId, int placementId, List<String> images, String content,
                  List<String> displayTracks, List<String> clickTracks, Object extra1, Object extra2,
                  int action, String link, String title, String deepPackage, String clipboard,
                  boolean openExtention, Addition addition) {
        this.prior = prior;
        this.reqId = reqId;
        this.placementId = placementId;
        this.images = images;
        this.content = content;
        this.displayTracks = displayTracks;
        this.clickTracks = clickTracks;
        this.extra1 = extra1;
        this.extra2 = extra2;
        this.action = action;
        this.link = link;
        this.title = title;
        this.deepPackage = deepPackage;
        this.clipboard = clipboard;
        this.openExtention = openExtention;
        this.addition = addition;
    }
}
