package com.dordavan.sdk;

/**
 * The report URLs of the splash ad that awaits its download or install (joined with "～").
 */
public class SplashADInfo {
    public static String downloadcomplete = "";
    public static String installcomplete = "";
}
