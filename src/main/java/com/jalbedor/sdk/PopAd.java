package com.jalbedor.sdk;

/**
 * The pop-up ad's kinds.
 */
public class PopAd {
	public enum PopAdType {
		FitSize, FullScreen
	}
}
