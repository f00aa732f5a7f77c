package com.jalbedor.sdk;

/**
 * The SDK's pop-up ad.
 */
public class PopAd {
	/** FitSize: a web page in a window over the app; FullScreen: an image over the whole screen. */
	public enum PopAdType {
		FitSize, FullScreen
	}
}
