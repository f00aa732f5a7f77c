package com.dordavan.down;

/**
 * Keys of the SDK's own preferences (PrefsHelper).
 */
public class PrefKeys {
	/** The package (file) name of the download that is running. */
	public static final String downPackKey = "down_pack";
}
