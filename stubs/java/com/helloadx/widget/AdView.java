package com.helloadx.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * STAND-IN for an outside ad SDK's view that no registry serves: a plain container with the
 * lifecycle calls the splash makes. It loads no ad.
 */
public class AdView extends FrameLayout {

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void start() {
    }

    public void stop() {
    }

    public void resume() {
    }

    public void pause() {
    }

}
