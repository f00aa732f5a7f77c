package com.xm.sdk.ads.common.widget.jzvd;

/**
 * The video player's display settings that JZTextureView reads.
 */
public class Jzvd {
    /**
     * How the video fills its parent: 0 keeps the video's aspect inside the measure specs, 1 takes
     * the parent's aspect, 2 fills the parent and crops, 3 uses the video's own size.
     */
    public static int screenAdapterType = 0;
}
