package com.dordavan.down;

/**
 * Keys of the SDK's own preferences (PrefsHelper).
 */
public class PrefKeys {
    /** The package of the APK being downloaded, kept until its download completes. */
    public static final String downPackKey = "down_pack";
}
