package com.braranix.hoclib.adlib.widget;

/**
 * Told by VideoProgressThread of a video ad's playback, in whole seconds.
 */
public interface VideoListener {
    void onVideoProgress(AdDriver driver, int positionSec, int durationSec);

    void onVideoPlay(AdDriver driver);
}
