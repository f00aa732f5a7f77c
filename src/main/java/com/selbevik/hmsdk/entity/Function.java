package com.selbevik.hmsdk.entity;

/**
 * "extention.close" of an ad: whether the close button is on, and after how long.
 */
public class Function {
    public final boolean open;
    public final int time;

    public Function(boolean open, int time) {
        this.open = open;
        this.time = time;
    }
}
