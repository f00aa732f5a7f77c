package com.braranix.hoclib.adlib;

/**
 * A process-wide flag of the SDK; AdWebClient clears it when an ad is clicked.
 */
public final class AdFlags {
    static volatile boolean flag;

    private AdFlags() {
    }

    public static void set(boolean value) {
        flag = value;
    }
}
