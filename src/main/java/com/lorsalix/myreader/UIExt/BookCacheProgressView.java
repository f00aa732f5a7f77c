/*
 * Draws a circular progress overlay for caching one book, identified by name and author. onDraw
 * fetches that book's cache task from AppMain and draws nothing if no name is set or no task
 * exists. Otherwise it draws a translucent rounded background, an outer ring, and a pie slice that
 * sweeps clockwise from the top in proportion to progress over chapterCount. While the view is
 * attached, a listener on AppMain requests a redraw for events that match both name and author.
 * The setters do not redraw, so the name and author should be set before the view draws.
 */
package com.lorsalix.myreader.UIExt;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.lorsalix.myreader.AppMain;

public class BookCacheProgressView extends View {

    /**
     * Built from the canvas size on the first draw and reused on later draws.
     */
    private RectF       backgroundRect  = null;
    private RectF       arcBounds       = new RectF();
    private Paint       paint           = new Paint();
    private String      bookName        = "";
    private String      bookAuthor      = "";

    /**
     * postInvalidate rather than invalidate, so these callbacks may arrive on a non-UI thread.
     */
    private AppMain.BookListener listener = new AppMain.BookListener() {
        @Override
        public void onBookChanged(AppMain.BookInfo book) {
            if( book.bookName.equals(bookName) && book.author.equals(bookAuthor) )
                postInvalidate();
        }

        @Override
        public void onAdd(AppMain.BookInfo book) {
            if( book.bookName.equals(bookName) && book.author.equals(bookAuthor) )
                postInvalidate();
        }

        @Override
        public void beforeAdd(AppMain.BookInfo book) {
            if( book.bookName.equals(bookName) && book.author.equals(bookAuthor) )
                postInvalidate();
        }
    };

    public BookCacheProgressView(Context context) {
        super(context);
    }

    public BookCacheProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BookCacheProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if( bookName.isEmpty() )
            return ;

        paint.setAntiAlias(true);
        AppMain             appMain     = AppMain.getInstance();
        AppMain.BookInfo    task        = appMain.getCacheTask( bookName, bookAuthor );
        if( task == null ) {
            return ;
        }

        int     width       = canvas.getWidth();
        int     height      = canvas.getHeight();
        int     centerX     = width/2;
        int     centerY     = height/2;

        // Evaluated left to right in integers: for a 200x280 canvas, 200/2 = 100, then 700/10 = 70
        // for the outer radius and 56 for the inner one.
        int     radius_out  = Math.min(width, height)/2*7/10;
        int     radius_in   = radius_out*8/10;

        // For example, 30 of 120 chapters gives 90 degrees. If chapterCount is 0, the float
        // division gives Infinity or NaN instead of throwing.
        float   angle       = (float)task.progress.get() / (float)task.chapterCount * 360.0f;
        // Black at half alpha (0x80) dims the cover beneath.
        paint.setColor(0x80000000);
        paint.setStyle(Paint.Style.FILL);
        if( backgroundRect == null )
            backgroundRect = new RectF( 0,0,width,height );
        // Uses the cover's corner radius so the overlay's corners match the clipped cover.
        canvas.drawRoundRect( backgroundRect,CoverImageView.CORNER_RADIUS,CoverImageView.CORNER_RADIUS,paint );

        paint.setStyle(Paint.Style.STROKE);
        // With radii 70 and 56 the stroke is 7 wide, centred on radius 70, which leaves a gap
        // between the ring and the pie.
        paint.setStrokeWidth((radius_out-radius_in)/2);
        paint.setColor(0xa0ffffff);
        canvas.drawCircle(centerX,centerY,radius_out,paint);

        paint.setColor(0xa0ffffff);
        paint.setStyle(Paint.Style.FILL);
        arcBounds.left  = centerX - radius_in;
        arcBounds.top   = centerY - radius_in;
        arcBounds.right = centerX + radius_in;
        arcBounds.bottom= centerY + radius_in;
        // Starts at -90 (the top); a positive sweep goes clockwise, and useCenter true fills a
        // wedge instead of an arc.
        canvas.drawArc(arcBounds,-90,angle,true,paint);
    }

    /**
     * Does not invalidate; a redraw comes from the caller or from a matching listener event.
     */
    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    public String getBookName() {
        return bookName;
    }

    public void setBookAuthor(String bookAuthor) {
        this.bookAuthor = bookAuthor;
    }

    public String getBookAuthor() {
        return bookAuthor;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration lasts only while the view is attached; onDetachedFromWindow removes the
        // same listener instance.
        AppMain.getInstance().addListener(listener);
    }

    @Override
    protected void onDetachedFromWindow() {
        AppMain.getInstance().removeListener(listener);
        super.onDetachedFromWindow();
    }
}
