package com.selbevik.hmsdk.entity;

/**
 * "extention.copy" of an ad: whether to copy data to the clipboard, and its tao_type.
 */
public class Clipboard {
    public final boolean open;
    public final int taoType;
    public final String data;

    public Clipboard(boolean open, int taoType, String data) {
        this.open = open;
        this.taoType = taoType;
        this.data = data;
    }
}
