package com.selbevik.hmsdk.web;

import android.content.pm.ActivityInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.selbevik.hmsdk.HMAdActivity;
import com.selbevik.hmsdk.R;

/**
 * Both adPage and activity refer to the same object, so adPage must be an HMAdActivity or the
 * constructor throws ClassCastException.
 */
public class VideoChromeClient extends WebChromeClient {
    private View customView;
    private View loadingView;

    private CustomViewCallback customViewCallback;

    private AdPageController adPage;
    private HMAdActivity activity;

    public VideoChromeClient(AdPageController adPage) {
        this.adPage = adPage;
        activity = (HMAdActivity) adPage;

    }

    /**
     * 判断是否还有视频全屏的View
     */
    public boolean isCustomViewShowing() {
        return customView != null;
    }

    /**
     * 准备视频缓冲进度条
     */
    @Override
    public View getVideoLoadingProgressView() {
        // The progress view is inflated once and then reused for every video.
        if (loadingView == null) {
            loadingView = LayoutInflater.from(activity).inflate(R.layout.hm_video_loading_progress, null);
        }
        return loadingView;
    }

    @Override
    public void onHideCustomView() {
        // 判断是否有视频全屏的View，如果有，则隐藏它，切换至竖屏状态，视频全屏关闭
        if (customView != null) {
            // The order matters: customView is cleared before onCustomViewHidden runs, so
            // isCustomViewShowing() already returns false during that callback.
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            customView.setVisibility(View.GONE);
            if (activity.getVideoFullView() != null) {
                activity.getVideoFullView().removeView(customView);
            }
            customView = null;
            adPage.hindVideoFullView();
            customViewCallback.onCustomViewHidden();
            adPage.showWebView();
        }

    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        // 播放网页中的视频，加载网页进度的变化
        adPage.startProgress(newProgress);
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        super.onReceivedTitle(view, title);

        activity.setTitle(title);
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // 当有视频全屏时，切换至横屏状态，并隐藏网页的View对象
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // The web view is hidden and landscape is requested even when the request is refused
        // below.
        adPage.hindWebView();
        // Only one fullscreen view is kept at a time; a second request is ended at once by calling
        // its own callback.
        if (customView != null) {
            callback.onCustomViewHidden();
        } else {
            activity.fullViewAddView(view);
            customView = view;
            customViewCallback = callback;
            adPage.showVideoFullView();
        }
    }
}
