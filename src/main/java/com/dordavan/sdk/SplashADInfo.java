package com.dordavan.sdk;

/**
 * The report URLs of the splash ad shown last (several joined with a full-width tilde "～").
 */
public class SplashADInfo {
	public static String downloadcomplete = "";
	public static String installcomplete = "";
}
