package com.braranix.hoclib.adlib;

/**
 * The host app's listener of an AdView's banner.
 */
public interface AdViewListener {
    void onAdShow(AdData2 ad);

    void onAdClick(AdData2 ad);
}
