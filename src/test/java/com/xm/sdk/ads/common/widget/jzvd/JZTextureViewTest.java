package com.xm.sdk.ads.common.widget.jzvd;

import static org.junit.Assert.assertEquals;

import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JZTextureViewTest {

    private static JZTextureView view() {
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        JZTextureView view = new JZTextureView(RuntimeEnvironment.getApplication());
        parent.addView(view);
        view.setVideoSize(1280, 720);
        return view;
    }

    private static int exactly(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    @Test
    public void measuresToVideoAspect() {
        JZTextureView view = view();
        view.measure(exactly(1080), exactly(1920));
        assertEquals(1080, view.getMeasuredWidth());
        assertEquals(607, view.getMeasuredHeight());
    }

    @Test
    public void turnedViewSwapsItsSides() {
        JZTextureView view = view();
        view.setRotation(90);
        view.measure(exactly(1920), exactly(1080));
        assertEquals(1080, view.getMeasuredWidth());
        assertEquals(607, view.getMeasuredHeight());
    }
}
