package com.lorsalix.myreader.UIExt;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * ListView that loads more rows at its end: when its last row comes into view after a scroll, or
 * when it is pulled up past its end, it calls the RefreshListener and shows LoadMoreFooter's spinner
 * until finishRefresh(). A load that adds no rows shows "no more" and is not asked for again until
 * the row count changes.
 */
public class PullToLoadListView extends ListView implements AbsListView.OnScrollListener {

    public interface RefreshListener {
        void onRefresh();
    }

    public interface ScrollCallBack {
        void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
    }

    private LoadMoreFooter      footer;
    private RefreshListener     refreshListener;
    private ScrollCallBack      scrollCallBack;
    private boolean             refreshing;
    private boolean             scrolled;
    /** The row count when the last load was asked for; -1 before any. */
    private int                 countAtRefresh  = -1;
    private float               pullStartY      = -1;

    public PullToLoadListView(Context context) {
        super(context);
        init(context);
    }

    public PullToLoadListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PullToLoadListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        footer = new LoadMoreFooter(context, false);
        addFooterView(footer, null, false);
        setOnScrollListener(this);
    }

    public void setonRefreshListener(RefreshListener listener) {
        refreshListener = listener;
    }

    public void setOnScrollCallBack(ScrollCallBack callBack) {
        scrollCallBack = callBack;
    }

    /** The load asked for by onRefresh is over. */
    public void finishRefresh() {
        refreshing = false;
        footer.setFooterState(getBookRowCount() == countAtRefresh ? LoadMoreFooter.FOOTER_NO_MORE : LoadMoreFooter.FOOTER_HIDDEN);
        footer.setFooterHeight(0);
    }

    private int getBookRowCount() {
        return getAdapter() == null ? 0 : getAdapter().getCount() - getFooterViewsCount() - getHeaderViewsCount();
    }

    private void refresh() {
        int count = getBookRowCount();
        if (refreshing || refreshListener == null || count == 0 || count == countAtRefresh) return;
        refreshing = true;
        countAtRefresh = count;
        footer.setFooterState(LoadMoreFooter.FOOTER_LOADING);
        footer.setFooterHeight((int) (48 * getResources().getDisplayMetrics().density));
        refreshListener.onRefresh();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState != SCROLL_STATE_IDLE) scrolled = true;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (scrollCallBack != null) scrollCallBack.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        // The footer is the last child, so the last book row is in view when it is too.
        if (scrolled && totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) refresh();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pullStartY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                scrolled = true;
                if (!refreshing && pullStartY >= 0 && getLastVisiblePosition() >= getCount() - 1) {
                    int pull = (int) ((pullStartY - ev.getY()) / 2);
                    footer.setFooterState(pull > footerThreshold() ? 3 : LoadMoreFooter.FOOTER_HIDDEN);
                    footer.setFooterHeight(pull);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!refreshing && pullStartY >= 0 && getLastVisiblePosition() >= getCount() - 1
                        && (pullStartY - ev.getY()) / 2 > footerThreshold()) {
                    countAtRefresh = -1;
                    refresh();
                } else if (!refreshing) {
                    footer.setFooterHeight(0);
                }
                pullStartY = -1;
                break;
        }
        return super.onTouchEvent(ev);
    }

    private int footerThreshold() {
        return (int) (48 * getResources().getDisplayMetrics().density);
    }
}
