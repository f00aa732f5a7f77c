/*
 * An ImageView for book covers that forces a 5:7 width-to-height ratio and clips its content to a
 * rounded rectangle. onMeasure derives the height from the width spec. onLayout caches the
 * laid-out size that onDraw uses to build the clip path.
 */
package com.lorsalix.myreader.UIExt;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CoverImageView extends ImageView {

    /** The corner radius in px, which overlays on a cover (BookCacheProgressView) share. */
    public static final float CORNER_RADIUS = 10.0f;

    /**
     * Set in onLayout and 0 before the first layout, so onDraw skips clipping until then.
     */
    float   viewWidth;
    float   viewHeight;

    public CoverImageView(Context context) {
        super(context);
    }

    public CoverImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CoverImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

        super.onLayout(changed, left, top, right, bottom);
        viewWidth = getWidth();
        viewHeight = getHeight();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec) ;

        // For example, a width of 250 gives a height of 350; EXACTLY overrides whatever height the
        // parent offered.
        int height = widthSpecSize*7/5;
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY) ;

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // Views smaller than the radius are drawn unclipped.
        if( viewWidth >= CORNER_RADIUS && viewHeight > CORNER_RADIUS) {

            // Each corner is a quadratic curve whose control point is the corner itself, giving
            // rounded corners of CORNER_RADIUS.
            Path path = new Path();
            path.moveTo( CORNER_RADIUS,0 );
            path.lineTo( viewWidth-CORNER_RADIUS,0 );
            path.quadTo( viewWidth,0,viewWidth,CORNER_RADIUS );
            path.lineTo( viewWidth,viewHeight-CORNER_RADIUS  );
            path.quadTo( viewWidth,viewHeight,viewWidth-CORNER_RADIUS,viewHeight );
            path.lineTo( CORNER_RADIUS,viewHeight );
            path.quadTo( 0,viewHeight,0,viewHeight-CORNER_RADIUS );
            path.lineTo( 0,CORNER_RADIUS );
            path.quadTo( 0,0,CORNER_RADIUS,0 );
            canvas.clipPath(path);
        }

        super.onDraw(canvas);
    }

    /**
     * Sets the minimum width to 5/7 of the argument (140 gives 100); the height then follows from
     * onMeasure.
     */
    public void setHeight( int height )
    {
        setMinimumWidth(height*5/7);
    }
}
