package com.braranix.hoclib.adlib;

/**
 * The host app's listener of an AdView's banner.
 */
public interface AdViewListener {
    void onAdShow(AdData ad);

    void onAdClick(AdData ad);
}
