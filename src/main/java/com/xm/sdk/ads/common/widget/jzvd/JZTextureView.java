/*
 * TextureView that measures itself from the video size and the parent's measured size, so video
 * keeps its aspect ratio or fills the screen according to Jzvd.screenAdapterType. setVideoSize and
 * setRotation request a new layout only when the value actually changes. onMeasure first may
 * adjust the video height (type 1), then swaps the measure specs for 90 or 270 degree rotation,
 * fits the video into the specs, and finally may replace the result with the raw video size (type
 * 3) or a fill-and-crop size (type 2).
 */
package com.xm.sdk.ads.common.widget.jzvd;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;

public class JZTextureView extends TextureView {
    /**
     * Stay 0 until setVideoSize is called; while either is 0, onMeasure skips the aspect fitting
     * and the screenAdapterType adjustments.
     */
    public int videoWidth = 0;
    public int videoHeight = 0;

    public JZTextureView(Context context) {
        super(context);
        videoWidth = 0;
        videoHeight = 0;
    }

    public JZTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        videoWidth = 0;
        videoHeight = 0;
    }

    /**
     * Calling with an unchanged size does not trigger a layout pass.
     */
    public void setVideoSize(int videoWidth, int videoHeight) {
        if (this.videoWidth != videoWidth || this.videoHeight != videoHeight) {
            this.videoWidth = videoWidth;
            this.videoHeight = videoHeight;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int rotate = (int) getRotation();
        int overrideHeight = videoHeight;
        int overrideWidth = videoWidth;

        // The parent's earlier measured size drives the type 1 and type 2 adjustments; both are
        // skipped while the parent has not been measured yet.
        int height = ((View) getParent()).getMeasuredHeight();
        int width = ((View) getParent()).getMeasuredWidth();
        if (width != 0 && height != 0 && overrideWidth != 0 && overrideHeight != 0) {
            if (Jzvd.screenAdapterType == 1) {
                if (rotate == 90 || rotate == 270) {
                    int temp = width;
                    width = height;
                    height = temp;
                }
                // Type 1 gives the video the parent's aspect ratio: a 640x360 video in a 1080x1920
                // parent gets height 640*1920/1080 = 1137.
                overrideHeight = overrideWidth * height / width;
            }
        }

        // For 90 or 270 degrees the view is drawn sideways, so its own width must be measured
        // against the parent's height constraint and vice versa.
        if (rotate == 90 || rotate == 270) {
            int temp = heightMeasureSpec;
            heightMeasureSpec = widthMeasureSpec;
            widthMeasureSpec = temp;
        }

        int width2 = TextureView.getDefaultSize(overrideWidth, widthMeasureSpec);
        int height2 = TextureView.getDefaultSize(overrideHeight, heightMeasureSpec);
        if (overrideWidth > 0 && overrideHeight > 0) {

            int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
            int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
            int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
            int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

            // Both sides fixed: shrink the side that is too long so the video fits inside; a
            // 1080x1920 spec with a 640x360 video gives height 1080*360/640 = 607 and width 1080.
            if (widthSpecMode == MeasureSpec.EXACTLY && heightSpecMode == MeasureSpec.EXACTLY) {
                width2 = widthSpecSize;
                height2 = heightSpecSize;
                if (overrideWidth * height2 < width2 * overrideHeight) {
                    width2 = height2 * overrideWidth / overrideHeight;
                } else if (overrideWidth * height2 > width2 * overrideHeight) {
                    height2 = width2 * overrideHeight / overrideWidth;
                }
            } else if (widthSpecMode == MeasureSpec.EXACTLY) {
                width2 = widthSpecSize;
                height2 = width2 * overrideHeight / overrideWidth;
                if (heightSpecMode == MeasureSpec.AT_MOST && height2 > heightSpecSize) {
                    height2 = heightSpecSize;
                    width2 = height2 * overrideWidth / overrideHeight;
                }
            } else if (heightSpecMode == MeasureSpec.EXACTLY) {
                height2 = heightSpecSize;
                width2 = height2 * overrideWidth / overrideHeight;
                if (widthSpecMode == MeasureSpec.AT_MOST && width2 > widthSpecSize) {
                    width2 = widthSpecSize;
                    height2 = width2 * overrideHeight / overrideWidth;
                }
            } else {
                width2 = overrideWidth;
                height2 = overrideHeight;
                if (heightSpecMode == MeasureSpec.AT_MOST && height2 > heightSpecSize) {
                    height2 = heightSpecSize;
                    width2 = height2 * overrideWidth / overrideHeight;
                }
                if (widthSpecMode == MeasureSpec.AT_MOST && width2 > widthSpecSize) {
                    width2 = widthSpecSize;
                    height2 = width2 * overrideHeight / overrideWidth;
                }
            }
        }

        if (height != 0 && width != 0 && overrideWidth != 0 && overrideHeight != 0) {
            // Type 3 ignores the specs and uses the video's own pixel size.
            if (Jzvd.screenAdapterType == 3) {
                width2 = overrideWidth;
                height2 = overrideHeight;
            } else if (Jzvd.screenAdapterType == 2) {
                if (rotate == 90 || rotate == 270) {
                    int temp = height;
                    height = width;
                    width = temp;
                }
                // Type 2 scales the fitted size until it covers the parent and lets the other side
                // overflow: a 600x1200 video in a 1080x1800 parent first fits as 900x1800, then
                // scales by 1080/900 = 1.2 to 1080x2160; a video wider than the parent's ratio
                // scales to the parent height instead.
                if ((double) overrideHeight / (double) overrideWidth > (double) height / (double) width) {
                    //竖屏以宽为基准拉伸 例如 视频：600 * 800 显示区域 1080（width）* 1800（height） 竖屏 ratio应该按照宽边适配
                    double ratio = (double) width / width2;
                    height2 = (int) (ratio * height2);
                    width2 = width;
                } else if ((double) overrideHeight / (double) overrideWidth < (double) height / (double) width) {
                    double ratio = (double) height / height2;
                    width2 = (int) (ratio * width2);
                    height2 = height;
                }
            }
        }
        setMeasuredDimension(width2, height2);
    }

    @Override
    public void setRotation(float rotation) {
        // Rotation changes which spec is used for width in onMeasure, so a real change needs a new
        // layout.
        if (rotation != getRotation()) {
            super.setRotation(rotation);
            requestLayout();
        }
    }

}
