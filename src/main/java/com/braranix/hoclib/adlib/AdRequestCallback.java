package com.braranix.hoclib.adlib;

/**
 * Result of an AdRequestSender request, called on the sending thread. This base ignores the
 * result, which is what a tracking request needs; subclasses handle replies.
 */
public class AdRequestCallback {
    public void onSuccess(int what, String body, Object obj) {
    }

    public void onFailure(int what, int statusCode, Object obj) {
    }
}
