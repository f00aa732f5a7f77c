package com.braranix.hoclib.adlib.utils;

import android.os.Environment;

/**
 * Where the SDK keeps its files (downloaded APKs, the splash image foc.png).
 */
public final class AdPaths {
    public static final String dirPath = Environment.getExternalStorageDirectory().getPath() + "/hoclib/";

    private AdPaths() {
    }
}
