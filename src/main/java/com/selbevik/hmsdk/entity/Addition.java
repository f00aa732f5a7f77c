package com.selbevik.hmsdk.entity;

/**
 * The "extention" of an ad, read when its openExtention is true.
 */
public class Addition {
    public final Awaken awaken;
    public final Function close;
    public final boolean copyOpen;
    public final Clipboard copy;

    public Addition(Awaken awaken, Function close, boolean copyOpen, Clipboard copy) {
        this.awaken = awaken;
        this.close = close;
        this.copyOpen = copyOpen;
        this.copy = copy;
    }
}
