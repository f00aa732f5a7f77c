package com.selbevik.hmsdk.web;

/**
 * What the web and chrome clients ask of the landing page that shows the ad.
 */
public interface AdPageController {

    void startProgress(int progress);

    void hindProgressBar();

    void addImageClickListener();

    void showWebView();

    void hindWebView();

    void showVideoFullView();

    void hindVideoFullView();
}
