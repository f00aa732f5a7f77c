package com.braranix.hoclib.adlib.widget;

import android.widget.VideoView;

/**
 * A view that plays a video ad; VideoProgressThread polls its player.
 */
public interface AdDriver {
    VideoView getVideoView();
}
