/*
 * Shows the books found for the text in the "SearchText" extra as a list, with ads mixed in when
 * any are configured. startSearch checks the network on a PriorityThread and, when the
 * JavaEngineEnable setting is on, starts a SearchBookModel whose SearchCallback collects pages
 * into searchResults and then calls waitAndMerge. waitAndMerge schedules its work at most once per
 * search, guarded by searchStarted. On an RxJava worker it waits, releases the model, merges
 * results into resultBooks if the callback has not already done so, and calls showSortedResults.
 * That method sorts by name similarity and hands the list to SearchResultAdapter on the UI thread.
 * restartSearch resets the shared flags and runs the same path again.
 */
package com.lorsalix.myreader.Act;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorsalix.myreader.AppCommon;
import com.lorsalix.myreader.AppCommon.BookInfo;
import com.lorsalix.myreader.AppCommon.CacheItem;
import com.lorsalix.myreader.AppCommon.WriteState;
import com.lorsalix.myreader.AppHelper;
import com.lorsalix.myreader.AppMain;
import com.lorsalix.myreader.Driver.AdManager;
import com.lorsalix.myreader.JavaEngine.model.SearchBookModel;
import com.lorsalix.myreader.JavaEngine.model.bean.BookShelfBean;
import com.lorsalix.myreader.JavaEngine.model.bean.SearchBookBean;
import com.lorsalix.myreader.R;
import com.lorsalix.myreader.SimilarityUtils;
import com.lorsalix.myreader.UIExt.CoverImageView;
import com.lorsalix.myreader.cache.HttpEngine;
import com.lorsalix.myreader.core.PriorityThread;
import com.lorsalix.myreader.core.SelfUpdater;
import com.lorsalix.myreader.core.SettingsStore;
import com.lorsalix.myreader.core.Analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The package-visible fields below are shared with SearchCallback, which writes them from the
 * search engine's callbacks.
 */
public class ActBookSearchResult extends ActivityEx
{
    /**
     * Merged results as CacheItems, with filePath holding the book name and fileName the author.
     * Written by SearchCallback.loadMoreFinish or waitAndMerge, sorted in showSortedResults, then
     * shown through setItems.
     */
    ArrayList<AppCommon.CacheItem>              resultBooks     = new ArrayList<>();
    /**
     * Set by loadMoreFinish after it has merged into resultBooks, so waitAndMerge skips its own
     * merge; searchBookError and restartSearch set it back to false.
     */
    AtomicBoolean                               javaEngineDone  = new AtomicBoolean( false );
    /**
     * Running list of engine results built by loadMoreSearchBook, where later pages are merged in
     * by name and author; searchWithNewEngine clears it for each new search.
     */
    List<SearchBookBean>searchResults    = new ArrayList<>();
    /**
     * Cleared whenever a page of results arrives and set when loadMoreFinish or searchBookError
     * runs. While resultBooks is empty and this is false, waitAndMerge does nothing.
     */
    AtomicBoolean newEngineDone = new AtomicBoolean(false);
    /**
     * Ends the wait loop in waitAndMerge at its next check; loadMoreFinish and searchBookError set
     * it before calling waitAndMerge.
     */
    AtomicBoolean                               interruptFlag = new AtomicBoolean( false );
    private SettingsStore                              settings                = null;
    private SearchResultAdapter                 resultAdapter   = null;
    /**
     * Stays null unless at least one search-result ad is enabled and has a non-empty id, so the ad
     * code checks it before use.
     */
    private AdManager.ListAdLoader searchLoader          = null;
    /**
     * Read from the "SearchText" extra; used for the caption, as the key results are ranked
     * against, and for restarts.
     */
    public  String                              searchText      = null;
    /**
     * False from startSearch until showSortedResults shows the sorted list; the refresh button only
     * shows a toast while it is false.
     */
    private boolean                             searchFinished  = false;
    /**
     * Created for each search in searchWithNewEngine; released by waitAndMerge after its wait, and
     * again in onDestroy.
     */
    private SearchBookModel searchModel;
    /**
     * Makes waitAndMerge schedule its wait only once per search; restartSearch clears it.
     */
    private AtomicBoolean           searchStarted   = new AtomicBoolean( false );
    /// 页面释放时需要取消的请求 id
    private List<Integer> requestIds = new ArrayList<>();

    public ActBookSearchResult()
    {
        super(ActBookSearchResult.class.getName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_book_search_result);

        settings = SettingsStore.getInstance();

        // getExtras() is assumed non-null: the activity must be started with a "SearchText" extra,
        // or this line and the caption code below throw.
        searchText = getIntent().getExtras().getString("SearchText");

        View loadingView = findViewById(R.id.loading);
        View layoutRequestFailTips = loadingView.findViewById(R.id.layout_request_fail_tips);
        // The retry tips are shown only when startSearch finds no network. Tapping them calls
        // startSearch directly with the same text rather than going through restartSearch.
        layoutRequestFailTips.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Analytics.getInstance().record("UI.Click.ActBookSearchResult.Research");
                startSearch(searchText);
            }
        });
        RelativeLayout.LayoutParams loadingParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        loadingParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        loadingView.setLayoutParams(loadingParams);

        TextView labelCaption = (TextView) findViewById( R.id.labelCaption);
        if(labelCaption!=null)
        {
            // Long text is cut to its first 8 characters. For example, a 12-character query shows
            // as those 8 characters, then "... - ", then the page name.
            if(searchText.length() > 8)
            {
                labelCaption.setText(searchText.substring(0, 8) + "... - " + getResources().getString(R.string.act_book_search_result_name));
            }
            else
            {
                labelCaption.setText(searchText + " - " + getResources().getString(R.string.act_book_search_result_name));
            }
        }

        ImageView iv_refresh = (ImageView) findViewById(R.id.iv_refresh);
        iv_refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!searchFinished) {
                    AppCommon.showToast(R.string.toast_in_the_search_tips );
                } else {
                    restartSearch();
                }
            }
        });

        ListView resultList = (ListView) findViewById( R.id.gvSearchResultList );
        resultAdapter = new SearchResultAdapter();
        resultList.setAdapter( resultAdapter );

        super.adjustStatusBarSpace((LinearLayout)findViewById(R.id.caption));

        View emptyPanel = findViewById(R.id.layoutEmpty);
        emptyPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The empty panel doubles as a retry button; restartSearch clears the previous
                // results and flags first.
                restartSearch();
            }
        });

        startSearch(searchText);

        AdManager.AdQueue adQueue = AdManager.getInstance().searchResultAds;
        // Ads are set up only when the search-result queue has at least one enabled entry with a
        // non-empty id. Otherwise searchLoader stays null and no scroll listener is installed.
        boolean hasAd = false;
        for (AdManager.AdItem ad : adQueue.items) {
            if (ad.enabled && !TextUtils.isEmpty(ad.id)) {
                hasAd = true;
                break;
            }
        }
        if (hasAd) {
            searchLoader = new AdManager.ListAdLoader(this, "SearchResult", adQueue, new AdManager.AdViewCallback() {
                @Override
                public void onAdLoaded(AdManager.LoadedAd selectedItem) {
                    // An ad loaded for position idx is inserted there, shifting later rows down.
                    // With 5 items, an ad for 5 is appended and one for 6 is not shown.
                    int idx = selectedItem.position;
                    if (idx <= resultAdapter.items.size()) {
                        resultAdapter.items.add(idx, selectedItem);
                        resultAdapter.notifyDataSetChanged();
                    }
                }

                @Override
                public View createAdView(View oldView, AdManager.AdType type, int layoutId, int oldType) {
                    // The old view is reused only when its ItemTag's viewType equals oldType; a
                    // missing tag or a different type inflates layoutId afresh.
                    SearchResultAdapter.ItemTag tag = null;
                    if (oldView != null) {
                        tag = (SearchResultAdapter.ItemTag)oldView.getTag();
                    }
                    View resultView = oldView;
                    if (tag == null || tag.viewType != oldType) {
                        resultView = LayoutInflater.from(ActBookSearchResult.this).inflate(layoutId, null);
                    }
                    return resultView;
                }
            });
            resultList.setOnScrollListener(new AbsListView.OnScrollListener() {
                // Remembers the last visible index so ads are prefetched only when it changes, not
                // on every scroll callback.
                int lastLastVisibleIdx = -1;
                @Override
                public void onScrollStateChanged(AbsListView absListView, int i) {}

                @Override
                public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // For example, firstVisibleItem 3 with 5 visible rows gives 7, so slots 3 and
                    // 7 are prefetched.
                    int lastVisibleIdx = firstVisibleItem + visibleItemCount - 1;
                    if (lastLastVisibleIdx != lastVisibleIdx) {
                        lastLastVisibleIdx = lastVisibleIdx;
                        searchLoader.prefetchAd(firstVisibleItem);
                        searchLoader.prefetchAd(lastVisibleIdx);
                    }
                }
            });
        }

        SelfUpdater.getInstance().checkUpdate();
    }

    /**
     * The list mixes ResultItem (books) and AdManager.LoadedAd (ads); getView and the click
     * handler branch on the element type.
     */
    private class SearchResultAdapter extends BaseAdapter
    {
        /**
         * Set on each row view by getView. position lets the click handler and the deferred cover
         * code find the row; viewType tells a book row (0, the default) from an ad row when a view
         * is recycled.
         */
        class ItemTag {
            public int position;
            public int viewType;

            public ItemTag(int position) {
                this.position = position;
            }
        }
        /**
         * Replaced as a whole by setItems; onAdLoaded inserts into it directly.
         */
        private ArrayList<Object> items = new ArrayList<>();

        public SearchResultAdapter()
        {
        }

        @Override
        public int getCount()
        {
            return items.size();
        }

        @Override
        public Object getItem( int i )
        {
            // Returns null for every row; the click handler reads items by the position stored in
            // the view's ItemTag instead.
            return null;
        }

        @Override
        public long getItemId( int i )
        {
            return i;
        }

        @Override
        public View getView( final int position, View convertView, ViewGroup parent )
        {
            final Object item = items.get( position );
            if (searchLoader != null && searchLoader.isAdSlot(position)) {
                searchLoader.consumeAdSlot(position);
            }

            View vgBookItem = convertView;
            ItemTag oldTag = null;
            if (vgBookItem != null) {
                oldTag = (ItemTag)vgBookItem.getTag();
            }
            // A fresh tag is made on each call; the old one only decides whether convertView can
            // be reused.
            ItemTag tag = new ItemTag(position);
            // Any non-book element is a LoadedAd. Those enter items only through searchLoader,
            // so searchLoader is non-null here.
            if (!(item instanceof ResultItem)) {
                AtomicInteger oldType = new AtomicInteger();
                View adView = searchLoader.createAdView(vgBookItem, position, ((AdManager.LoadedAd)item), oldType);
                if (adView != null) {
                    adView.setTag(tag);
                    tag.viewType = oldType.get();
                    return adView;
                }
                return vgBookItem;
            }

            // A recycled view is reused for a book only when its tag says viewType 0. A view
            // without a tag, or one from an ad row, is replaced by a newly inflated book layout.
            if (oldTag == null || oldTag.viewType != 0) {
                vgBookItem = LayoutInflater.from(ActBookSearchResult.this).inflate(R.layout.item_book_search_result, null);
            }
            vgBookItem.setOnClickListener( itemClickListener );

            final ResultItem resultItem = (ResultItem) item;
            // state comes from the BookState column read in setItems. Null or INVALID hides the
            // label; a state without a case below shows the label with the text it already has.
            if( resultItem.state != null && resultItem.state != AppCommon.WriteState.INVALID )
            {
                TextView vBookState = (TextView) vgBookItem.findViewById( R.id.vBookState );
                vBookState.setVisibility( View.VISIBLE );
                switch( resultItem.state )
                {
                case OVER:
                    vBookState.setText( R.string.label_book_state_over );
                    break;
                case WRITING:
                    vBookState.setText( R.string.label_book_state_writing );
                    break;
                case NOJJ:
                    vBookState.setText( R.string.label_book_state_update_slow );
                    break;
                default:
                    break;
                }
            }
            else
            {
                vgBookItem.findViewById( R.id.vBookState ).setVisibility( View.GONE );
            }

            TextView labelBookName      = (TextView) vgBookItem.findViewById( R.id.labelBookName );
            TextView labelBookAuthor    = (TextView) vgBookItem.findViewById( R.id.labelBookAuthor );
            TextView labelBookBrief     = (TextView) vgBookItem.findViewById( R.id.labelBookBrief );
            TextView tvProgressLabel    = (TextView) vgBookItem.findViewById( R.id.tvReadProgressLabel );
            View labelUpdateChapCount   =  vgBookItem.findViewById( R.id.labelUpdateChapterCount );

            // CacheItem fields are reused here: filePath holds the book name, fileName the author
            // and fileType the introduction, as filled in by the merge code.
            labelBookName.setText( resultItem.book.filePath );
            labelBookAuthor.setText( resultItem.book.fileName);
            labelBookBrief.setText( resultItem.book.fileType );
            tvProgressLabel.setText( "" );
            labelUpdateChapCount.setVisibility( View.GONE );

            final CoverImageView imgBookCover = (CoverImageView) vgBookItem.findViewById( R.id.imgBookCover );
            // Java-engine books (sizeCode 1) load their coverUrl through Glide while the
            // JavaEngineEnable setting is on. Other items use the stored thumbnail or a cover
            // lookup by name and author.
            if (resultItem.book.sizeCode == 0 || !SettingsStore.getInstance().getBoolean("JavaEngineEnable", false)) {
                if( resultItem.book.thumbnail != null )
                {
                    imgBookCover.setImageBitmap( resultItem.book.thumbnail );
                }
                else
                {
                    imgBookCover.setImageBitmap( BitmapFactory.decodeResource( getResources() ,R.mipmap.ic_default_novel_cover) );
                    // coverRequested limits the cover request to once per ResultItem, however
                    // often the row is rebound; the default cover stays until a bitmap arrives.
                    if( resultItem.coverRequested == false )
                    {
                        final View itemView = vgBookItem;
                        resultItem.coverRequested = true;
                        AppHelper.loadBookCover( resultItem.book.filePath, resultItem.book.fileName, new AppHelper.CoverCallback()
                        {
                            @Override
                            public void onCover( Bitmap bitmap, boolean immediate )
                            {
                                if( bitmap != null )
                                {
                                    // The bitmap is stored on the book, so later binds use the
                                    // thumbnail branch without a new request.
                                    resultItem.book.thumbnail = bitmap;
                                    // An immediate result is set at once. A later one is posted to
                                    // the UI thread and applied only if the view's tag still holds
                                    // this position, because the view may have been recycled for
                                    // another row meanwhile.
                                    if( immediate )
                                    {
                                        imgBookCover.setImageBitmap( bitmap );
                                    }
                                    else
                                    {
                                        postRunnable( new AppCommon.Task()
                                        {
                                            @Override
                                            public void execute()
                                            {
                                                ItemTag curTag = (ItemTag)itemView.getTag();
                                                if (curTag.position == position) {
                                                    imgBookCover.setImageBitmap( resultItem.book.thumbnail );
                                                }
                                            }
                                        });
                                    }
                                }
                            }
                        }, 86400000, HttpEngine.RequestPriority.NORMAL );
                    }
                }
            } else {
                AppHelper.loadCoverWithGlide(com.bumptech.glide.Glide.with(ActBookSearchResult.this), resultItem.book.coverUrl ,imgBookCover);
            }

            // The click listener and the deferred cover check both read this tag to find the row's
            // position.
            vgBookItem.setTag(tag);
            return vgBookItem;
        }

        private View.OnClickListener itemClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick( View view )
            {
                // The stored position is checked against items, which setItems may have replaced
                // since the view was bound. Ad rows, and books for which showBookForbidDialog
                // returns true, open nothing.
                int p = ((ItemTag)view.getTag()).position;
                if (p < items.size()) {
                    Object item = items.get(p);
                    if (!(item instanceof ResultItem)) {
                        return;
                    }
                    ResultItem resultItem = (ResultItem) items.get(p);
                    if (AppHelper.showBookForbidDialog(resultItem.book.filePath, resultItem.book.fileName, ActBookSearchResult.this)) {
                        return;
                    }

                    CacheItem book = ((ResultItem) item).book;
                    Intent intent = new Intent(ActBookSearchResult.this, ActBookInfo.class);
                    // ActBookInfo gets EngineType as sizeCode. A sizeCode 1 book with the setting
                    // on is passed whole as "book"; other books pass their name and author, plus
                    // the stored read info's uuidKey as "Source" when present.
                    intent.putExtra("EngineType", book.sizeCode);
                    if (book.sizeCode != 0 && SettingsStore.getInstance().getBoolean("JavaEngineEnable", false)) {
                        if (book.sizeCode == 1){
                            intent.putExtra("book", book);
                        }
                    } else {
                        intent.putExtra("BookName", book.filePath);
                        intent.putExtra("BookAuthor", book.fileName);
                        BookInfo readInfo = AppMain.getInstance().getReadInfo(book.filePath, book.fileName);
                        if (readInfo != null && !TextUtils.isEmpty(readInfo.uuidKey))
                        {
                            intent.putExtra( "Source", readInfo.uuidKey );
                        }
                    }

                    startActivity(intent);
                }
                // Reached for a book that opened and for a stale position, but not for an ad row
                // or a blocked book.
                setResult( 1 );
            }
        };

        /**
         * Rebuilds items from newItemList as ResultItems, looks up each book's write state in the
         * cache db, and may append one cached ad after the last book.
         */
        public void setItems(List<CacheItem> newItemList) {
            // state_idx stays -1 when the cache db is not open, the query fails, or the book table
            // has no BookState column; in that case no per-book state lookup happens.
            int state_idx = -1;
            items.clear();
            AppMain.CacheDb cacheDb = AppMain.getInstance().getCacheDb();
            if( cacheDb.db != null )
            {
                // The db lock is held for the whole query and released in finally, even when the
                // query throws.
                cacheDb.lock.lock();
                Cursor cursor = null;
                try {
                    cursor = cacheDb.db.rawQuery("SELECT * FROM book", null);
                    state_idx = cursor.getColumnIndex("BookState");
                } catch(Exception e1) {
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                    cacheDb.lock.unlock();
                }
            }
            ArrayList<Object> newList = new ArrayList<>();
            for (CacheItem newItem : newItemList) {
                int i = 0;
                for (i = items.size()-1; i >= 0; i--) {
                    Object obj = items.get(i);
                    if (!(obj instanceof ResultItem)) {
                        continue;
                    }

                    ResultItem oldItem = (ResultItem)obj;
                    if (!((oldItem.book.filePath != null && newItem.filePath != null && oldItem.book.filePath.compareTo(newItem.filePath) != 0)
                            || (oldItem.book.fileName != null && newItem.fileName != null && oldItem.book.fileName.compareTo(newItem.fileName) != 0))) {
                        break;
                    }
                }
                if (i == -1) {
                    ResultItem rItem = new ResultItem();
                    rItem.book = newItem;
                    // Looked up by book name only. With no matching row, or on any error, state
                    // stays null, which getView shows as a hidden state label.
                    if (state_idx != -1) {
                        cacheDb.lock.lock();
                        Cursor cursor = null;
                        try {
                            String[] args = new String[] { newItem.filePath };
                            cursor = cacheDb.db.rawQuery("SELECT * FROM book WHERE BookName=?", args);
                            if (cursor.moveToNext()) {
                                int state = cursor.getInt(state_idx);
                                rItem.state = AppCommon.WriteState.fromCode(state);
                            }
                        } catch (Exception e) {
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                            cacheDb.lock.unlock();
                        }
                    }
                    newList.add(rItem);
                } else {
                    newList.add(items.remove(i));
                }
            }

            if (searchLoader != null) {
                // Only the slot just past the last book is checked, e.g. slot 7 with 7 books. An
                // ad is added there only if searchLoader already has one cached for that slot.
                int loc = newList.size();
                if (searchLoader.isAdSlot(loc)) {
                    AdManager.LoadedAd selectedItem = searchLoader.getCached(loc);
                    if (selectedItem != null) {
                        newList.add(selectedItem);
                    }
                }
            }

            items = newList;
            notifyDataSetChanged();
        }

        /**
         * Wraps a CacheItem for display, together with its write state from the cache db and
         * whether its cover has already been requested.
         */
        private class ResultItem
        {
            private CacheItem       book;
            private WriteState      state;
            private boolean         coverRequested = false;
        }
    }

    /**
     * Shows the loading view, then runs the network check and engine start on a background
     * PriorityThread; view changes from that thread go through postRunnable.
     */
    private void startSearch(final String text)
    {
        searchFinished = false;
        final View loadingView = findViewById(R.id.loading);
        loadingView.setVisibility(View.VISIBLE);
        loadingView.findViewById(R.id.layout_loading).setVisibility(View.VISIBLE);
        loadingView.findViewById(R.id.layout_request_fail_tips).setVisibility(View.GONE);
        new PriorityThread("SearchThread")
        {
            @Override
            public void run()
            {
                if( AppHelper.checkNetwork(true) )
                {
                    // Once the network check passes, the empty panel from a previous search is
                    // hidden.
                    postRunnable(new AppCommon.Task() {
                        @Override
                        public void execute() {
                            View vEmpty = findViewById(R.id.layoutEmpty);
                            vEmpty.setVisibility(View.GONE);
                        }
                    });
                    if (SettingsStore.getInstance().getBoolean("JavaEngineEnable", false)) {
                        searchWithNewEngine(text);
                    }
                }
                else
                {
                    // Without network, the spinner is swapped for the retry tips, whose click
                    // handler set in onCreate starts the search again.
                    postRunnable(new AppCommon.Task() {
                        @Override
                        public void execute() {
                            AppCommon.showToast(R.string.toast_network_bad);
                            final View loadingView = findViewById(R.id.loading);
                            loadingView.findViewById(R.id.layout_loading).setVisibility(View.GONE);
                            loadingView.findViewById(R.id.layout_request_fail_tips).setVisibility(View.VISIBLE);
                        }
                    });

                }
            }
        }.start();
    }

    /**
     * Clears searchResults and starts a fresh SearchBookModel search for s. searchTime is shared
     * by the model and the callback, and bookItems becomes the callback's mergedBooks list.
     */
    private void searchWithNewEngine(String s) {
        searchResults.clear();
        ArrayList<CacheItem> bookItems = new ArrayList<>();
        long searchTime = System.currentTimeMillis();

        SearchCallback searchListener = new SearchCallback(this, searchTime, bookItems, s);
                List<BookShelfBean> searchBooks = new ArrayList<>();
                searchModel = new SearchBookModel(searchListener);

                // setPage(0), setSearchTime and searchReNew are called, in that order, before
                // search.
                searchModel.setPage(0);
                searchModel.setSearchTime(searchTime);
                searchModel.searchReNew();
                searchModel.search(s, searchTime, searchBooks, false);
        }

    // 等待 Java 引擎一段时间后合并已有结果并显示
    void waitAndMerge(AtomicBoolean interruptFlag) {
        // Nothing happens while resultBooks is empty and the engine has not finished; the log
        // calls this case an old engine crash. Otherwise only the first call per search schedules
        // the wait.
        if( resultBooks.isEmpty() && !newEngineDone.get()) {
            Log.d( SearchBookBean.class.getSimpleName(), "Old Engine Crash" );
        } else if( !searchStarted.get() ) {
            searchStarted.set( true );
            // The wait is up to maxWait one-second sleeps: 5 when more than 10 books are already
            // collected, otherwise 10, so 12 books give about 5 seconds. loadMoreFinish and
            // searchBookError both set interruptFlag before calling, so in those calls the loop
            // stops at its first check.
            int maxWait = resultBooks.size() > 10 ? 5 : 10;
            Log.d( SearchBookBean.class.getSimpleName(), String.format( "Waiting Time %s", String.valueOf( maxWait ) ) );
            io.reactivex.schedulers.Schedulers.newThread().createWorker().schedule( new Runnable() {
                @Override
                public void run() {
                    for( int i = 0; i < maxWait; i++ ) {
                        try {
                            if( interruptFlag.get() ) {
                                Log.d( SearchBookBean.class.getSimpleName(), "The New Engine Was Interrupterd" );
                                break;
                            }
                            PriorityThread.sleep( 1000 );
                        } catch( InterruptedException e ) {
                            e.printStackTrace();
                        }
                    }

                    // After the wait, the search model is released and the ids in requestIds are
                    // cancelled, before results are merged and shown.
                    if (searchModel != null) {
                        searchModel.onRelease();
                    }

                    for (Integer id : requestIds) {
                        AppMain.getInstance().getChapterCache().cancel(id);
                    }
                    // Java 引擎的回调尚未完成时，直接合并已有的搜索结果
                    if (!javaEngineDone.get()) {
                        Log.d( SearchBookBean.class.getSimpleName(), "Java引擎还未执行完成，开始合并已有数据。" );
                        // 先不显示被屏蔽的书
                        ArrayList<CacheItem> items = new ArrayList<>();
                        // Uses the same conversion and filtering as loadMoreFinish: it skips books
                        // for which showBookForbidDialog returns true and entries whose name
                        // contains the fixed not-found text.
                        for (SearchBookBean book : searchResults) {
                            if (!AppHelper.showBookForbidDialog(book.getName(), book.getAuthor(), (ActivityEx) null) &&
                                    !book.getName().contains("没有找到你要的内容")) {
                                CacheItem item = new CacheItem();
                                item.filePath = book.getName();
                                item.fileName = book.getAuthor();
                                item.fileType = book.getIntroduce();
                                item.coverUrl = book.getCoverUrl();
                                item.title = book.getTag();
                                item.isbn = book.getKind();
                                item.author = book.getNoteUrl();
                                item.publisher = book.getOrigin();
                                item.sizeCode = 1; // 1 表示 java引擎 的数据
                                item.tags = book.getOriginUrls();
                                items.add(item);
                            }
                        }

                        // 化简，使用新数据替换旧数据
                        if (resultBooks.size() > 0) {
                            for (CacheItem newBook : items) {
                                // Each new book removes every older entry with the same name and
                                // author, so the addAll below replaces those entries instead of
                                // duplicating them.
                                Iterator it = ActBookSearchResult.this.resultBooks.iterator();
                                while (it.hasNext()) {
                                    CacheItem oldBook = (CacheItem)it.next();
                                    if (oldBook.filePath.equals(newBook.filePath) &&
                                            oldBook.fileName.equals(newBook.fileName)) {
                                        it.remove();
                                    }
                                }
                            }
                        }
                        resultBooks.addAll(items);
                    }
                    // Called on this worker thread; only the view update inside showSortedResults
                    // is posted to the UI thread.
                    showSortedResults();
                }
            });
        }
    }

    /**
     * Sorts resultBooks on the calling thread, then posts the UI update that ends the loading
     * state.
     */
    private void showSortedResults()
    {
        Collections.sort(resultBooks, new Comparator() {
            @Override
            public int compare( Object o1, Object o2 )
            {
                CacheItem r1 = (CacheItem)o1;
                CacheItem r2 = (CacheItem)o2;
                return compareItems( r1, r2 );
            }

            public int compareItems( CacheItem r1, CacheItem r2 )
            {
                // Orders by the similarity of the book name to searchText, highest first. With 0.8
                // against 0.5 the difference is positive and -1 puts the first book ahead; equal
                // scores give 0 and keep their order, since Collections.sort is stable.
                return SimilarityUtils.similarity( r1.filePath, searchText ) - SimilarityUtils.similarity( r2.filePath, searchText ) > 0.0F ?
                        -1 : SimilarityUtils.similarity( r1.filePath, searchText ) - SimilarityUtils.similarity( r2.filePath, searchText ) < 0.0F ? 1 : 0;
            }
        });
        postRunnable( new AppCommon.Task()
        {
            @Override
            public void execute()
            {
                // Set on the UI thread once the sort is done, so the refresh button works from here on.
                searchFinished = true;
                View vLoading = findViewById( R.id.loading );
                vLoading.setVisibility( View.GONE );

                ListView resultList = (ListView) findViewById( R.id.gvSearchResultList );
                SearchResultAdapter resultAdapter = (SearchResultAdapter) resultList.getAdapter();
                // setItems builds the adapter's own row list from resultBooks, so later changes to
                // resultBooks show only after another setItems.
                resultAdapter.setItems(resultBooks);

                if( resultBooks.isEmpty() )
                {
                    View vEmpty = findViewById( R.id.layoutEmpty );
                    TextView tvTips = (TextView) vEmpty.findViewById( R.id.tvTips );
                    // With no results, engineStatus 0 shows the normal empty text and any other
                    // value the engine-failure text. With the Java engine setting off, the subtip
                    // names the failure for the listed status codes and falls back to a generic
                    // one otherwise.
                    tvTips.setText( AppMain.engineStatus == 0 ? R.string.label_search_result_empty : R.string.toast_engine_start_failed );
                    vEmpty.setVisibility( View.VISIBLE );

                    if (!SettingsStore.getInstance().getBoolean("JavaEngineEnable", false)) {
                        int desc = R.string.label_search_result_subtip;
                        switch (AppMain.engineStatus) {
                            case -11: desc = R.string.toast_engine_start_failed_illegal; break;
                            case 22: desc = R.string.toast_engine_start_failed_illegitimacy; break;
                            case -3: desc = R.string.toast_engine_start_failed_miss_so; break;
                            case -1: desc = R.string.toast_engine_start_failed_net_denied; break;
                            case 0: desc = R.string.label_search_result_subtip; break;
                            default: desc = R.string.toast_engine_start_failed_unknown; break;
                        }

                        TextView tvSubTips = (TextView) findViewById(R.id.tvSubTips);
                        tvSubTips.setText(desc);
                    } else {
                        TextView tvSubTips = (TextView) findViewById(R.id.tvSubTips);
                        tvSubTips.setText(R.string.label_search_result_subtip);
                    }
                }

                // The success toast appears even when the list is empty.
                AppCommon.showToast(R.string.toast_search_success );
            }
        });
    }

    /**
     * Cancels any listed chapter-cache requests and releases the current search model, if one was
     * created.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        for (Integer id : requestIds) {
            AppMain.getInstance().getChapterCache().cancel(id);
        }

        if (searchModel != null) {
            searchModel.onRelease();
        }
    }

    /**
     * Resets the per-search flags and clears resultBooks and the list before startSearch. This
     * lets the next waitAndMerge schedule again and keeps new results from being merged with the
     * old ones.
     */
    private void restartSearch() {
        searchStarted.set(false);
        javaEngineDone.set(false);
        newEngineDone.set(false);
        resultBooks.clear();
        ListView resultList = (ListView) findViewById( R.id.gvSearchResultList );
        SearchResultAdapter resultAdapter = (SearchResultAdapter) resultList.getAdapter();
        resultAdapter.setItems(resultBooks);
        startSearch(searchText);
    }
}
