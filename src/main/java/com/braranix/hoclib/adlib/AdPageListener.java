package com.braranix.hoclib.adlib;

/**
 * Told by AdWebClient when an ad page starts and finishes loading.
 */
public interface AdPageListener {
    void onStarted();

    void onFinished();
}
