/*
 * Shows the books that carry a given tag, read from the local cache database, with a row of
 * related-tag filters, three sort orders, paged loading in steps of 20 and optional list ads mixed
 * in. onCreate wires the views and calls loadTags. loadTags finds related tags on a background
 * thread and posts a task that builds the filter row and then calls loadBooks. loadBooks restyles
 * the filters and sort buttons and starts one QueryBookThread, which reads one page and posts
 * setBooks and a cleanup task back to the UI thread. The queryThread field acts as a
 * one-query-at-a-time guard, and refreshPending holds back a pull-to-load until the running query
 * ends. BookAdapter.items is shared by the UI thread, the click handlers and the ad-loaded
 * callback, and each of them locks the list itself.
 */
package com.lorsalix.myreader.Act;

import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsalix.myreader.AppCommon;
import com.lorsalix.myreader.AppHelper;
import com.lorsalix.myreader.AppMain;
import com.lorsalix.myreader.R;
import com.lorsalix.myreader.Driver.AdManager;
import com.lorsalix.myreader.a.ByteArrays;
import com.lorsalix.myreader.cache.HttpEngine;
import com.lorsalix.myreader.core.PriorityThread;
import com.lorsalix.myreader.core.SelfUpdater;
import com.lorsalix.myreader.core.SettingsStore;
import com.lorsalix.myreader.core.Analytics;
import com.lorsalix.myreader.UIExt.CoverImageView;
import com.lorsalix.myreader.UIExt.PullToLoadListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class ActBookLib extends ActivityEx {

    /**
     * The chosen order becomes the ORDER BY column in QueryBookThread: MONTH_VALUE maps to
     * MonthValue, TOTAL_VALUE to TotalValue, and any other value to wordcount. INVALID is the
     * click listener's starting value when the clicked view matches none of the buttons.
     */
    private enum SortOrder
    {
        INVALID,
        WORD_COUNT,
        MONTH_VALUE,
        TOTAL_VALUE,
        COUNT,
    }

    /**
     * Overlay holding a spinner layout and a failure-tips layout. The threads switch it to the
     * tips when the database is absent, and tapping the tips switches back and retries loadTags.
     */
    private View            loadingView;

    private Button          monthValueButton;
    private Button          totalValueButton;
    private Button          wordCountButton;

    private BookAdapter     adapter;

    private SettingsStore  dbManager;

    /**
     * Orders cache items by filePath, then by fileName. The same instance is handed to getBooks
     * and to the binarySearch in QueryBookThread, so both must agree on this order.
     */
    private Comparator<AppCommon.CacheItem>
                            comparator;

    /**
     * Tag from the launching intent. Both queries wrap it in % wildcards for a LIKE match, and it
     * also serves as the tag of the leading "All" filter.
     */
    private String          tagName         =   "";
    /**
     * Tag of the filter now applied. It changes only in loadBooks and is reused by pull-to-load
     * and by the deferred refresh.
     */
    private String          selectedTagName =   "";
    /**
     * Order now applied. It starts as TOTAL_VALUE, and the initial button colours in onCreate
     * match that.
     */
    private SortOrder       sortOrder       =   SortOrder.TOTAL_VALUE;
    /**
     * Non-null from the moment loadBooks starts a query until the query's final UI task clears it.
     * While it is set, loadBooks ignores new requests.
     */
    private QueryBookThread queryThread;
    /**
     * Set when a pull-to-load comes while a query is running; the page is loaded when it ends.
     */
    private boolean         refreshPending;

    /**
     * Books already held locally. QueryBookThread binary-searches it to mark rows as local, so it
     * must be sorted by comparator.
     */
    private List<AppCommon.CacheItem>
                            bookList;

    private ArrayList<FilterItem>
                            filterItems     =   new ArrayList<>();

    /**
     * Stays null unless some library ad item is enabled with a non-empty id. Every ad path in the
     * adapter and the scroll callback checks for that.
     */
    private AdManager.ListAdLoader
                            pagedLoader;

    public ActBookLib() {
        super(ActBookLib.class.getName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_book_lib);

        dbManager   =   SettingsStore.getInstance();

        comparator  =   new Comparator<AppCommon.CacheItem>(){
            @Override
            public int compare(AppCommon.CacheItem o1, AppCommon.CacheItem o2) {
                AppCommon.CacheItem item1   =   (AppCommon.CacheItem)o1;
                AppCommon.CacheItem item2   =   (AppCommon.CacheItem)o2;

                return compareItems(item1,item2);
            }

            public int compareItems(AppCommon.CacheItem item1, AppCommon.CacheItem item2) {
                // QueryBookThread searches with the book name in filePath and the author in
                // fileName. A zero result from both comparisons therefore means the same book by
                // the same author.
                int index   =   ByteArrays.compare(item1.filePath,item2.filePath);
                if( index != 0 )    return  index;

                index   =   ByteArrays.compare(item1.fileName,item2.fileName);

                return  index;

            }
        };

        // The comparator is passed so that the list comes back in the order binarySearch later
        // relies on.
        bookList        =   AppMain.getInstance().getBooks(false,comparator);

        tagName         =   getIntent().getStringExtra("TagName");
        selectedTagName =   tagName;

        TextView labelCaption   =   (TextView)this.findViewById(R.id.labelCaption);
        labelCaption.setText(tagName);

        // The palette array is read for the button colours below and recycled once those reads are
        // done.
        TypedArray  a           =   this.obtainStyledAttributes(R.styleable.palette);

        PullToLoadListView listView     =   (PullToLoadListView)findViewById(R.id.lvBookList);
        adapter     =   new BookAdapter();
        listView.setAdapter(adapter);
        // The listener only defers the request. refreshPending is checked and cleared in the
        // query's final UI task, so a pull made during a sort or filter change still loads its
        // page afterwards.
        listView.setonRefreshListener(new PullToLoadListView.RefreshListener() {
            @Override
            public void onRefresh() {
                // A pull-to-refresh keeps the current sort and tag. Passing refresh=true makes the
                // result append to the list instead of replacing it.
                // While another query is running the call would be dropped, so the page is loaded
                // when that query ends.
                if( queryThread != null )
                    refreshPending = true;
                else
                    loadBooks( sortOrder, selectedTagName , true, false );
            }
        });

        loadingView =  findViewById(R.id.loading);
        // The failure tips start hidden. Only the threads show them, after finding no database
        // while the loading view is visible.
        View tipsView   =   loadingView.findViewById(R.id.layout_request_fail_tips);
        tipsView.setVisibility(View.GONE);
        tipsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The spinner is shown again before retrying, so the next failure check sees a
                // visible loading view and can switch back to the tips.
                loadingView.findViewById(R.id.layout_loading).setVisibility(View.VISIBLE);
                loadingView.findViewById(R.id.layout_request_fail_tips).setVisibility(View.GONE);

                loadTags();
            }
        });

        // One listener serves all three sort buttons. The clicked view is matched against each
        // button to pick the order, and an analytics event is recorded for each click.
        class SortClickListener implements View.OnClickListener
        {
            @Override
            public void onClick(View v) {
                SortOrder order =   SortOrder.INVALID;

                if( v.hashCode() == monthValueButton.hashCode() ) {
                    Analytics.getInstance().record("UI.Click.ActBookLib.SortByMonthValue");
                    order =   SortOrder.MONTH_VALUE;
                }
                else if( v.hashCode() == totalValueButton.hashCode() ) {
                    Analytics.getInstance().record("UI.Click.ActBookLib.SortByTotalValue");
                    order =   SortOrder.TOTAL_VALUE;
                }
                else if( v.hashCode() == wordCountButton.hashCode() ) {
                    Analytics.getInstance().record("UI.Click.ActBookLib.SortByWordCount");
                    order =   SortOrder.WORD_COUNT;
                }

                // Clicking the button of the order already in use does nothing. Any other order
                // restarts the list from its first page under the current filter.
                if( order != sortOrder )
                    loadBooks( order, selectedTagName, false, false);
            }

        };


        SortClickListener   sortClickListener   =   new SortClickListener();

        monthValueButton    =   (Button)this.findViewById(R.id.btnMonthValue);
        totalValueButton    =   (Button)this.findViewById(R.id.btnTotalValue);
        wordCountButton     =   (Button)this.findViewById(R.id.btnWordCount);

        monthValueButton.setOnClickListener(sortClickListener);
        totalValueButton.setOnClickListener(sortClickListener);
        wordCountButton.setOnClickListener(sortClickListener);

        // Selected colour is the palette entry at index 9, or the fallback when that entry is
        // unset.
        int     crSelected  =  a.getColor(9,0xFFFF8080);
        // Keeps the RGB bits and replaces the alpha with 0x66, giving a faded form of the same
        // colour: 0xFFFF8080 becomes 0x66FF8080.
        int     crNormal    =  crSelected & 0x00FFFFFF | 0x66000000;

        monthValueButton.setTextColor(crNormal);
        totalValueButton.setTextColor(crSelected);
        wordCountButton.setTextColor(crNormal);

        a.recycle();

        LinearLayout    caption =   (LinearLayout)findViewById(R.id.caption);
        adjustStatusBarSpace(caption);

        // Starts the chain that builds the filters and then loads the first page of books.
        loadTags();

        AdManager.AdQueue adQueue    =   AdManager.getInstance().libraryAds;
        boolean enabled             =   false;

        // Ads are turned on if at least one item in the queue is enabled and has a non-empty id.
        // The loop stops at the first such item.
        for( AdManager.AdItem item : adQueue.items )
        {
            if( item.enabled && !TextUtils.isEmpty( item.id) )
            {
                enabled = true;
                break;
            }
        }

        if( enabled )
        {
            pagedLoader =   new AdManager.ListAdLoader(this,"Library", adQueue, new AdManager.AdViewCallback() {
                @Override
                public View createAdView(View convertView, AdManager.AdType adType, int layoutId, int pos) {
                    BookAdapter.ViewHolder  holder  =   null;
                    if( convertView != null )   holder  =   (BookAdapter.ViewHolder)convertView.getTag();

                    // The offered view is reused only if its holder's viewType equals pos.
                    // Otherwise a fresh view is inflated from the ad's layout.
                    if( holder == null || holder.viewType != pos )
                        convertView =   LayoutInflater.from(ActBookLib.this).inflate(layoutId,null);

                    return convertView;
                }

                @Override
                public void onAdLoaded(final AdManager.LoadedAd mAd) {
                    // The ad is inserted under the same lock the adapter uses, because this
                    // callback can run while rows are being added or read.
                    synchronized (adapter.items)
                    {
                        int count   =   adapter.items.size();
                        // An ad goes in at the end of the list, or in front of a row that is not
                        // already an ad. With 10 items, position 10 appends, position 12 is
                        // skipped, and position 5 over a book inserts the ad and moves that book
                        // to 6.
                        if( (   mAd.position >= count ||
                                !(adapter.items.get(mAd.position) instanceof AdManager.LoadedAd) ) &&
                                mAd.position <= count )
                        {
                            adapter.items.add(mAd.position,mAd);
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            });

            listView.setOnScrollCallBack(new PullToLoadListView.ScrollCallBack() {

                int     lastVisible =   -1;

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Index of the last visible row. For example, first 3 with 5 visible gives 7.
                    int     visible =   firstVisibleItem + visibleItemCount - 1;

                    // Prefetching happens only when the last visible row changes, so scroll events
                    // that do not move the window cost nothing.
                    if( lastVisible != visible ) {
                        lastVisible = visible;

                        pagedLoader.prefetchAd(firstVisibleItem);
                        pagedLoader.prefetchAd(visible);
                    }
                }
            });
        }

    }

    @Override
    protected void onResume() {
        // The update check runs on every resume of this screen, before the base class handles the
        // resume.
        SelfUpdater.getInstance().checkUpdate();
        super.onResume();
    }

    private void loadTags()
    {

        new PriorityThread("ActBookLibInitThread"){

            @Override
            public void run() {
                AppMain.CacheDb cacheDb     =   AppMain.getInstance().getCacheDb();
                // With no database there is nothing to query. The failure tips are shown if the
                // loader is still visible, a toast reports an empty library, and no lock is taken.
                if( cacheDb.db == null )
                {
                    postRunnable(new AppCommon.Task() {
                        @Override
                        public void execute() {
                            if( loadingView.getVisibility() == View.VISIBLE )
                            {
                                loadingView.findViewById(R.id.layout_loading).setVisibility(View.GONE);
                                loadingView.findViewById(R.id.layout_request_fail_tips).setVisibility(View.VISIBLE);
                            }

                            AppCommon.showToast(R.string.toast_booklib_is_empty);
                        }
                    });
                    return;
                }

                Cursor      cursor      =   null;
                try
                {
                    // Every query on the shared cache database runs under its lock. The finally
                    // block releases it and closes the cursor even if the query throws.
                    cacheDb.lock.lock();

                    String[]    params  =   new String[1];
                    params[0]           =   "%" + tagName + "%";

                    StringBuilder sql   =   new StringBuilder();
                    // The inner selects pick every book tagged with the LIKE-matched tag, count
                    // how often each tag occurs among those books, and join the tag names back in,
                    // most frequent first.
                    sql.append("select tag.tag,tbl.cnt from tag inner join");
                    sql.append("(select tagid,count(*) as cnt from book_tag where bookid in");
                    sql.append("(select bookid from book_tag where tagid =(select tagid from tag where tag LIKE ?))");
                    sql.append("group by tagid order by cnt desc) as tbl where tag.tagid=tbl.tagid;");


                    cursor  =   cacheDb.db.rawQuery(sql.toString(),params);

                    // A tag to show as a filter. tag is the value matched in queries, and label is
                    // the text shown, which differs only for the leading "All" entry.
                    class TagItem{
                        String  tag;
                        String  label;
                    }

                    // Built on the worker thread and posted to the UI thread, where it inflates
                    // one filter view per tag and then starts the first book query.
                    class TagLoadTask extends AppCommon.Task{

                        private ArrayList<TagItem> tags    =   new ArrayList<>();

                        @Override
                        public void execute() {
                            LayoutInflater      inflater    =   LayoutInflater.from(ActBookLib.this);
                            LinearLayout        parent      =   (LinearLayout) ActBookLib.this.findViewById(R.id.gvFilterList);

                            class FilterClickListener implements View.OnClickListener {
                                @Override
                                public void onClick(View v) {

                                    FilterItem      currentItem = null;

                                    // The clicked view is matched against each filter's container
                                    // to find which tag was chosen.
                                    for( int i = 0 ; i < filterItems.size() ; ++i )
                                    {
                                        FilterItem  item    =   filterItems.get(i);
                                        if( item.container.hashCode() == v.hashCode() )
                                        {
                                            currentItem =   item;

                                            // Highlights the clicked filter only when no query is
                                            // running. loadBooks then restyles every filter item
                                            // against the tag it is given.
                                            if( queryThread == null ) {
                                                currentItem.nameView.setTextColor(ActBookLib.this.getResources().getColor(R.color.cr_white));
                                                currentItem.nameView.setBackgroundResource(R.drawable.shape_bkg_roundrect_grey);
                                            }

                                            Analytics.getInstance().record("UI.Click.ActBookLib.SelectFilter." + currentItem.tagName);

                                            // The filter tag is applied under the current sort,
                                            // starting again from the first page. If a query is
                                            // running, loadBooks ignores the call.
                                            loadBooks(sortOrder,currentItem.tagName, false, false);

                                            break;
                                        }
                                    }
                                }
                            }

                            FilterClickListener filterClickListener =   new FilterClickListener();

                            for( int i = 0 ; i < tags.size() ; ++i )
                            {
                                TagItem item    =   tags.get(i);

                                FilterItem  filterItem      =   new FilterItem();
                                filterItem.container        =   inflater.inflate(R.layout.composite_booklib_filter,null);
                                filterItem.container.setOnClickListener(filterClickListener);

                                filterItem.tagName          =   item.tag;
                                filterItem.nameView         =   (TextView)filterItem.container.findViewById(R.id.tvFilter);
                                filterItem.nameView.setText(item.label);

                                // The first entry is the "All" filter for the intent's tag, so it
                                // starts highlighted, in step with selectedTagName being set to
                                // that tag in onCreate.
                                if( i == 0 ) {
                                    filterItem.nameView.setTextColor(ActBookLib.this.getResources().getColor(R.color.cr_white));
                                    filterItem.nameView.setBackgroundResource(R.drawable.shape_bkg_roundrect_grey);
                                }
                                else {
                                    filterItem.nameView.setTextColor(ActBookLib.this.getResources().getColor(R.color.cr_icon_foreground_gray));
                                    filterItem.nameView.setBackgroundResource(R.drawable.shape_bkg_roundrect_grey_empty);
                                }

                                parent.addView(filterItem.container);
                                filterItems.add(filterItem);

                            }

                            // Runs only after the filters exist, so loadBooks can style them. It
                            // asks for the loading view to be shown for this first page.
                            loadBooks(sortOrder,selectedTagName, false, true);

                        }
                    }

                    TagLoadTask task   =   new TagLoadTask();

                    while(cursor.moveToNext()){
                        String  tag =   cursor.getString(0);
                        // A tag is kept only if it has no ASCII letter, since replaceFirst then
                        // returns it unchanged, and only if it differs from the intent's tag,
                        // which already has the "All" entry.
                        if( tag.replaceFirst("[a-zA-Z]","").compareTo(tag) ==0 &&
                                tag.compareTo(tagName) != 0 )
                        {
                            TagItem     item    =   new TagItem();
                            item.tag    =   tag;
                            item.label  =   tag;

                            task.tags.add(item);

                            // At most 20 related tags are listed, taken in order of how many of
                            // the tag's books carry them.
                            if( task.tags.size() == 20 )    break;
                        }
                    }

                    // The "All" entry goes first, ahead of the related tags. Its tag is the
                    // intent's tag, so choosing it widens the list back to the whole tag.
                    TagItem     firstItem   =   new TagItem();
                    firstItem.tag           =   tagName;
                    firstItem.label         =   AppMain.getInstance().getResources().getString(R.string.label_all);

                    task.tags.add(0,firstItem);

                    postRunnable(task);

                }catch (Exception e){
                    e.printStackTrace();
                }finally {
                    if( cursor != null )    cursor.close();
                    cacheDb.lock.unlock();
                }

            }

        }.start();
    }

    /**
     * Applies a sort order and tag and starts a background query for one page. It must run on the
     * UI thread, since it restyles views. With refresh=false the new page replaces the list, and
     * with refresh=true it is appended. The call is ignored while a query is running.
     */
    public void loadBooks(SortOrder order, String newTagName, boolean refresh, boolean showLoadingView)
    {
        if( queryThread == null )
        {
            if(showLoadingView)
                loadingView.setVisibility(View.VISIBLE);

            for( int i = 0 ; i < filterItems.size() ; ++i )
            {
                FilterItem  item    =   filterItems.get(i);

                // Exactly the filters whose tag equals the new tag are highlighted, and all the
                // others are drawn as unselected.
                if( newTagName.compareTo(item.tagName) == 0 ) {
                    item.nameView.setTextColor(getResources().getColor(R.color.cr_white));
                    item.nameView.setBackgroundResource(R.drawable.shape_bkg_roundrect_grey);
                }
                else {
                    item.nameView.setTextColor(getResources().getColor(R.color.cr_icon_foreground_gray));
                    item.nameView.setBackgroundResource(R.drawable.shape_bkg_roundrect_grey_empty);
                }
            }

            TypedArray a   =   this.obtainStyledAttributes(R.styleable.palette);

            int     crSelected  =   a.getColor(9,0xFFFF8080);
            int     crNormal    =   crSelected & 0x00FFFFFF | 0x66000000;

            a.recycle();

            // Only the button of the new order gets the full colour. INVALID matches no case, so
            // the colours stay as they were.
            switch (order)
            {
                case MONTH_VALUE:
                    monthValueButton.setTextColor(crSelected);
                    totalValueButton.setTextColor(crNormal);
                    wordCountButton.setTextColor(crNormal);
                    break;
                case TOTAL_VALUE:
                    monthValueButton.setTextColor(crNormal);
                    totalValueButton.setTextColor(crSelected);
                    wordCountButton.setTextColor(crNormal);
                    break;
                case WORD_COUNT:
                    monthValueButton.setTextColor(crNormal);
                    totalValueButton.setTextColor(crNormal);
                    wordCountButton.setTextColor(crSelected);
                    break;
            }

            // State is committed before the thread starts, so a pull-to-load or deferred refresh
            // reuses this order and tag.
            selectedTagName     =   newTagName;
            sortOrder           =   order;
            queryThread         =   new QueryBookThread();
            queryThread.sortOrder=  order;
            queryThread.tagName =   newTagName;
            queryThread.refresh =   refresh;
            queryThread.start();
        }
    }

    /**
     * Runs one page query. It first checks whether the book table has a BookState column, then
     * selects up to 20 books with their author names, marks which are held locally, and posts the
     * rows to the adapter. A final task clears queryThread on the UI thread.
     */
    private class QueryBookThread extends PriorityThread
    {
        private SortOrder   sortOrder   =   SortOrder.WORD_COUNT;
        private String      tagName     =   "";
        private boolean     refresh;

        public QueryBookThread(){
            super("ThreadQueryBook");
        }

        @Override
        public void run() {
            AppMain.CacheDb cacheDb     =   AppMain.getInstance().getCacheDb();
            // Same empty-database handling as loadTags. Returning here skips the final task, so
            // queryThread is never cleared.
            if( cacheDb.db == null )
            {
                postRunnable(new AppCommon.Task() {
                    @Override
                    public void execute() {
                        if( loadingView.getVisibility() == View.VISIBLE )
                        {
                            loadingView.findViewById(R.id.layout_loading).setVisibility(View.GONE);
                            loadingView.findViewById(R.id.layout_request_fail_tips).setVisibility(View.VISIBLE);
                        }

                        AppCommon.showToast(R.string.toast_booklib_is_empty);
                    }
                });
                return;
            }

            Cursor      cursor      =   null;
            // Stays -1 if the probe fails or the column is absent. In that case bookstate is left
            // out of both selects and no state is read.
            int         columnIndex =   -1;

            // Probe whether the book table has a BookState column
            try
            {
                cacheDb.lock.lock();

                // Only the column layout of this result is used. The cursor is closed in the
                // finally block.
                cursor          =   cacheDb.db.rawQuery("SELECT * FROM book",null);
                columnIndex     =   cursor.getColumnIndex("BookState");
            }catch (Exception e){
            }finally {
                if( cursor != null )    cursor.close();
                cacheDb.lock.unlock();
            }

            try
            {
                cacheDb.lock.lock();

                String  orderColumn =   "";
                switch( sortOrder )
                {
                    case MONTH_VALUE:   orderColumn =   "MonthValue";   break;
                    case TOTAL_VALUE:   orderColumn =   "TotalValue";   break;
                    default:            orderColumn =   "wordcount";
                }

                String[]    params  =   new String[1];
                params[0]           =   "%" + tagName +"%";

                StringBuilder   sql =   new StringBuilder();
                // The inner select sorts and pages the tagged books, and the outer join adds the
                // author's name. Result columns are id, name, author, word count and total value,
                // with book state as column 5 when present.
                sql.append("select tbl2.bookid,tbl2.bookname,author.authorname,tbl2.wordcount,tbl2.totalvalue");
                if( columnIndex != -1 )
                    sql.append(",tbl2.bookstate");
                sql.append(" from author inner join (select bookid,bookname,authorid,wordcount,totalvalue");
                if( columnIndex != -1 )
                    sql.append(",bookstate");
                sql.append(" from book where bookid in\n");
                sql.append(" (select book_tag.bookid from book_tag where tagid in(select tagid from tag where tag like ?))");
                sql.append(" order by ");
                sql.append(orderColumn);
                // Page of 20 rows: a new list (sort or filter change) starts at 0, a next page at
                // the number of books listed, ads left out. For example, 40 books gives "limit 40,20".
                sql.append(" desc limit ");
                sql.append(refresh ? adapter.bookCount() : 0);
                sql.append(",");
                sql.append(20);
                sql.append(")as tbl2 where author.authorid=tbl2.authorid");
                cursor  =   cacheDb.db.rawQuery(sql.toString(),params);

                final   ArrayList<BookItem> books   =   new ArrayList<>();
                AppCommon.CacheItem         searchItem  =   new AppCommon.CacheItem();

                // Up to 20 rows are read, which matches the LIMIT. A row's position in the list
                // follows the sort column.
                while( cursor.moveToNext()) {
                    BookItem    book    =   new BookItem();

                    book.bookName   =   cursor.getString(1);
                    book.authorName =   cursor.getString(2);
                    book.wordCount  =   cursor.getInt(3);
                    book.totalValue =   cursor.getLong(4);

                    if( columnIndex != -1 )
                        book.bookState  =   AppCommon.WriteState.fromCode(cursor.getInt(5));

                    // The search key uses the book name as filePath and the author as fileName,
                    // the same pairing the comparator checks. A non-negative binarySearch result
                    // means the book is already local.
                    searchItem.filePath =   book.bookName;
                    searchItem.fileName =   book.authorName;
                    book.isLocal    =   Collections.binarySearch(bookList,searchItem,comparator) >= 0;

                    books.add(book);
                    if( books.size() == 20 )    break;
                }

                // Adding rows is posted to the UI thread because the adapter's data may only
                // change there before notifyDataSetChanged.
                postRunnable(new AppCommon.Task() {
                    @Override
                    public void execute() {
                        // clear is the inverse of refresh, so a sort or filter change replaces the
                        // list and a pull-to-load appends the new page.
                        adapter.setBooks(books, !queryThread.refresh);
                    }
                });

            }catch (Exception e){
                e.printStackTrace();
            }finally {
                if( cursor != null )    cursor.close();
                cacheDb.lock.unlock();
            }

            // Runs even when the query threw, so the loader is hidden, any pull-to-load spinner
            // stops, and the guard is released.
            postRunnable(new AppCommon.Task() {
                @Override
                public void execute() {
                    loadingView.setVisibility(View.GONE);

                    if( queryThread.refresh )
                        ((PullToLoadListView)findViewById(R.id.lvBookList)).finishRefresh();

                    // Clearing the guard here, on the UI thread, lets the next loadBooks call
                    // through.
                    queryThread =   null;

                    // A pull that arrived during this query is served now, as an appended page
                    // under the order and tag just applied.
                    if( refreshPending ) {
                        refreshPending  =   false;
                        loadBooks( sortOrder, selectedTagName , true, false );
                    }
                }
            });

        }
    }


    /**
     * One filter in the tag row. Clicks are matched by container, nameView is restyled to show the
     * selection, and tagName is the value passed to loadBooks.
     */
    private class FilterItem
    {
        private View        container;

        private TextView    nameView;

        private String      tagName;
    }

    /**
     * One book row. isLocal picks the read-or-search action and icon, cover caches a loaded cover
     * bitmap, and lastUpdate holds the time in milliseconds of the last cover request.
     */
    private class BookItem
    {
        private String                  bookName;
        private String                  authorName;
        private int                     wordCount;
        private long                    totalValue;
        public  boolean                 isLocal;
        public  AppCommon.WriteState    bookState;
        private Bitmap                  cover;
        public  long                    lastUpdate;
    }


    /**
     * Holds BookItem rows and LoadedAd ads in one list. Every access to items is synchronized on
     * the list itself, and that includes the ad insertion in onAdLoaded.
     */
    private class BookAdapter extends BaseAdapter {

        /**
         * Rows in display order, a mix of BookItem and AdManager.LoadedAd, so adapter positions
         * include ad rows.
         */
        private final ArrayList<Object> items   =   new ArrayList<>();

        @Override
        public int getCount() {
            synchronized (items)
            {
                return items.size();
            }

        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        /** The books in the list, the ad rows left out. */
        int bookCount() {
            int count = 0;
            synchronized (items) {
                for (Object o : items) if (o instanceof BookItem) count++;
            }
            return count;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private View.OnClickListener    readClickListener   =   new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // The clicked view sits three parents below the row view, whose tag holds the
                // ViewHolder with the row position.
                int     position    =   ((ViewHolder)((View)v.getParent().getParent().getParent()).getTag()).position;

                synchronized (items)
                {
                    // The position was recorded when the row was bound, and the list may have
                    // changed since. The bounds and type checks skip stale clicks and ad rows.
                    if( position < items.size() )
                    {
                        Object  o   =   items.get(position);

                        if( o instanceof BookItem )
                        {
                            BookItem    item      =   (BookItem) o;

                            // When the helper reports the book as forbidden, nothing else happens.
                            if( AppHelper.showBookForbidDialog(item.bookName,item.authorName,ActBookLib.this) )
                                return;

                            // A local book opens straight in the reader. Any other book opens the
                            // search screen with the book name as the query.
                            if( item.isLocal )
                            {
                                Analytics.getInstance().record("UI.Click.ActBookLib.ReadBook");

                                AppHelper.openBookRead(ActBookLib.this,item.bookName,item.authorName);
                            }
                            else
                            {
                                Analytics.getInstance().record("UI.Click.ActBookLib.SelectBook");

                                Intent  intent  =   new Intent(ActBookLib.this, ActBookSearchResult.class);
                                intent.putExtra("SearchText",item.bookName);
                                ActBookLib.this.startActivity(intent);
                            }
                        }
                    }
                }


            }
        };

        /**
         * Tapping anywhere else on a book row always opens the search screen, whether or not the
         * book is local.
         */
        private View.OnClickListener    itemClickListener   =   new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int     position    =   ((ViewHolder)v.getTag()).position;

                synchronized (items)
                {
                    if( position < items.size() )
                    {
                        Object  o   =   items.get(position);

                        if( o instanceof BookItem )
                        {
                            BookItem    item        =   (BookItem) o;
                            if( AppHelper.showBookForbidDialog(item.bookName,item.authorName,ActBookLib.this) )
                                return;

                            AppCommon.CacheItem     key  =   new AppCommon.CacheItem();

                            key.filePath    =   item.bookName;
                            key.fileName    =   item.authorName;

                            Analytics.getInstance().record("UI.Click.ActBookLib.SelectBook");

                            Intent  intent  =   new Intent(ActBookLib.this, ActBookSearchResult.class);
                            intent.putExtra("SearchText",item.bookName);
                            ActBookLib.this.startActivity(intent);
                        }


                    }
                }
            }
        };

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Object  o;

            synchronized (items)
            {
                // The item is read under the lock. Binding then works on this reference without
                // holding the lock.
                o   =   items.get(position);
            }

            // Binding a row at an ad slot consumes that slot in the loader, whatever kind of item
            // is at the position.
            if( pagedLoader != null && pagedLoader.isAdSlot(position) )
                pagedLoader.consumeAdSlot(position);

            BookAdapter.ViewHolder  holder  =   null;
            if( convertView != null )   holder  =   (ViewHolder)convertView.getTag();

            // A fresh holder is set on every bind, so position always names the row last bound to
            // the view. viewType stays 0 unless an ad view is created.
            ViewHolder              newHolder   =   new ViewHolder(position);

            if( !(o instanceof  BookItem) )
            {
                if( pagedLoader != null )
                {
                    // The loader writes the ad's view type here, and it is stored in the holder so
                    // that book rows do not reuse ad views.
                    AtomicInteger   type    =   new AtomicInteger(0);
                    View    view    =   pagedLoader.createAdView(convertView,position,(AdManager.LoadedAd)o,type);

                    if( view != null )
                    {
                        newHolder.viewType =   type.get();
                        convertView     =   view;
                    }
                }
            }
            else
            {
                // A recycled view is reused for a book only if it was last bound as a book
                // (viewType 0). Otherwise the book layout is inflated.
                if(holder == null || holder.viewType != 0)
                    convertView             =   LayoutInflater.from(ActBookLib.this).inflate(R.layout.item_book_in_lib,null);

                convertView.setOnClickListener(itemClickListener);

                final BookItem    book      =   (BookItem)o;

                TextView    bookNameView    =   (TextView)convertView.findViewById(R.id.labelBookName);
                TextView    stateView      =   (TextView)convertView.findViewById(R.id.vBookState);
                TextView    authorView      =   (TextView)convertView.findViewById(R.id.labelBookAuthor);
                TextView    wordView        =   (TextView)convertView.findViewById(R.id.labelWordCount);

                // The state label shows only for a known, valid state. Any other state value
                // leaves the label visible with its previous text.
                if( book.bookState != null && book.bookState != AppCommon.WriteState.INVALID )
                {
                    stateView.setVisibility(View.VISIBLE);
                    switch ( book.bookState )
                    {
                        case OVER:      stateView.setText(R.string.label_book_state_over);         break;
                        case WRITING:   stateView.setText(R.string.label_book_state_writing);       break;
                        case NOJJ:      stateView.setText(R.string.label_book_state_update_slow);   break;
                    }
                }
                else
                {
                    stateView.setVisibility(View.GONE);
                }

                if( book.isLocal )
                    convertView.findViewById(R.id.vState).setBackgroundResource(R.drawable.vec_icon_localexist);
                else
                    convertView.findViewById(R.id.vState).setBackgroundResource(R.drawable.vec_icon_search_grey);

                convertView.findViewById(R.id.layoutBookState).setOnClickListener(readClickListener);


                final CoverImageView coverView    =   (CoverImageView)convertView.findViewById(R.id.imgBookCover);

                bookNameView.setText(book.bookName);
                authorView.setText(book.authorName);

                // Counts above 10000 are shown in units of ten thousand, so 25000 is formatted as
                // 2.5. Smaller counts are shown as they are.
                if( book.wordCount > 10000 )
                    wordView.setText( String.format( getResources().getString(R.string.label_word_count_in_10thousand), book.wordCount/10000.0f ) );
                else
                    wordView.setText( String.format(getResources().getString(R.string.label_word_count), book.wordCount) );

                View    ratingBarLayout   =   convertView.findViewById(R.id.layoutRatingBar);

                // Five stars fill on thresholds of 10, 100, 1000, 10000 and 100000, one for each
                // threshold the total value exceeds. A value of 500 fills the first two stars.
                if( book.totalValue > 10 )
                    ratingBarLayout.findViewById(R.id.vStar0).setBackgroundResource(R.drawable.vec_icon_small_star);
                else
                    ratingBarLayout.findViewById(R.id.vStar0).setBackgroundResource(R.drawable.vec_icon_small_star_empty);

                if( book.totalValue > 100 )
                    ratingBarLayout.findViewById(R.id.vStar1).setBackgroundResource(R.drawable.vec_icon_small_star);
                else
                    ratingBarLayout.findViewById(R.id.vStar1).setBackgroundResource(R.drawable.vec_icon_small_star_empty);

                if( book.totalValue > 1000 )
                    ratingBarLayout.findViewById(R.id.vStar2).setBackgroundResource(R.drawable.vec_icon_small_star);
                else
                    ratingBarLayout.findViewById(R.id.vStar2).setBackgroundResource(R.drawable.vec_icon_small_star_empty);

                if( book.totalValue > 10000 )
                    ratingBarLayout.findViewById(R.id.vStar3).setBackgroundResource(R.drawable.vec_icon_small_star);
                else
                    ratingBarLayout.findViewById(R.id.vStar3).setBackgroundResource(R.drawable.vec_icon_small_star_empty);

                if( book.totalValue > 100000 )
                    ratingBarLayout.findViewById(R.id.vStar4).setBackgroundResource(R.drawable.vec_icon_small_star);
                else
                    ratingBarLayout.findViewById(R.id.vStar4).setBackgroundResource(R.drawable.vec_icon_small_star_empty);

                // Until a cover arrives the default cover is shown. The bitmap is stored on the
                // BookItem, so later binds use it without a new request.
                if( book.cover == null )
                {
                    coverView.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.mipmap.ic_default_novel_cover));

                    long    curTime =   System.currentTimeMillis();
                    // A cover is requested at most once per minute for each book, which keeps fast
                    // scrolling from repeating the request for the same row.
                    if( curTime - book.lastUpdate > 60 * 1000 )
                    {
                        book.lastUpdate =   curTime;

                        class CoverCallback extends AppHelper.CoverCallback {

                            private View    view;
                            private int     position;

                            @Override
                            public void onCover(final Bitmap bitmap, boolean fromCache) {
                                // A null bitmap changes nothing, so the default cover stays and
                                // the row can request again after the minute has passed.
                                if( bitmap != null ) {

                                    book.cover = bitmap;

                                    // A cached cover is set directly on the captured view. A
                                    // downloaded one goes through the holder checks, since the
                                    // view may have been rebound meanwhile.
                                    if( fromCache )
                                    {
                                        coverView.setImageBitmap(book.cover);
                                    }
                                    else
                                    {
                                        ViewHolder holder = (ViewHolder) view.getTag();

                                        // The position is checked before posting and again on the
                                        // UI thread. Only a view still showing this row, and still
                                        // a book row, gets the bitmap.
                                        if (holder != null && holder.position == position)
                                        {
                                            // The view may have been recycled by the time the task runs
                                            postRunnable(new AppCommon.Task() {
                                                @Override
                                                public void execute() {
                                                    ViewHolder holder1 = (ViewHolder) view.getTag();

                                                    if (holder1 != null && holder1.position == position && holder1.viewType ==0)
                                                    {
                                                        View coverView = view.findViewById(R.id.imgBookCover);
                                                        if (coverView != null)
                                                            ((CoverImageView)coverView).setImageBitmap(bitmap);
                                                    }
                                                }
                                            });
                                        }

                                    }
                                }
                            }
                        }

                        CoverCallback   callback1   =   new CoverCallback();
                        callback1.view      =   convertView;
                        callback1.position  =   position;

                        // The cover is requested with high priority through the shared HTTP
                        // engine, and the result comes back through the callback above.
                        AppHelper.loadBookCover(book.bookName, book.authorName, callback1, -1L, HttpEngine.RequestPriority.HIGH);
                    }
                }
                else
                {
                    coverView.setImageBitmap(book.cover);
                }

            }

            // The holder is set only after binding, so the next bind can tell from its viewType
            // what the view was last used for.
            convertView.setTag(newHolder);

            return convertView;
        }

        /**
         * Adds a page of books, first emptying the list when clear is set. Before each book, if
         * the next index is an ad slot and the loader has a cached ad, that ad is inserted first.
         * With books at 0–4 and slot 5 an ad slot holding a cached ad, the ad lands at 5 and the
         * next book at 6.
         */
        public void setBooks(List<BookItem> books, boolean clear) {

            synchronized (items)
            {
                if( clear )
                    items.clear();

                for( BookItem book: books )
                {
                    if( pagedLoader != null )
                    {
                        int     index   =   items.size();

                        if( pagedLoader.isAdSlot(index) )
                        {
                            AdManager.LoadedAd   ad = pagedLoader.getCached(index);
                            if( ad != null )    items.add(ad);
                        }
                    }

                    items.add(book);
                }
            }

            // The adapter is notified after the lock is released, so the rebinding that follows
            // can take the lock in getView.
            adapter.notifyDataSetChanged();
        }

        /**
         * Tag of each row view. viewType tells book rows (0) from ad layouts, and position lets
         * click handlers and the cover callback find the row the view shows.
         */
        class ViewHolder
        {
            public  int     viewType;
            public  int     position;

            public  ViewHolder(int pos)
            {
                position    =   pos;
            }
        }

    }
}
