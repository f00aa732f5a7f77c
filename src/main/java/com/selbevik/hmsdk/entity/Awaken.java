package com.selbevik.hmsdk.entity;

import java.util.ArrayList;

/**
 * "extention.awaken" of an ad: whether to wake another app, how, and its links.
 */
public class Awaken {
    public final boolean open;
    public final int type;
    public final ArrayList<String> link;

    public Awaken(boolean open, int type, ArrayList<String> link) {
        this.open = open;
        this.type = type;
        this.link = link;
    }
}
