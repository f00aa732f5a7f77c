/*
 * Shows the user's reading history as a grid, built from the account profile's entries with
 * read-progress entries taking precedence, sorted newest first. When an ad queue has usable items,
 * ads are mixed into the same list. onCreate fills historyItems and creates an anonymous
 * BaseAdapter whose getView binds either a history row or an ad row. For history rows it queries
 * the cache database for book state, loads covers asynchronously and checks whether the book is on
 * the shelf. A click either opens the reader or adds the book to the shelf, and a long click
 * offers deletion, which is synced to the server in onStop.
 */
package com.lorsalix.myreader.Act;

import android.app.Dialog;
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
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsalix.myreader.AppMain;
import com.lorsalix.myreader.AppCommon;
import com.lorsalix.myreader.AppCommon.CacheItem;
import com.lorsalix.myreader.AppCommon.Task;
import com.lorsalix.myreader.AppCommon.WriteState;
import com.lorsalix.myreader.AppHelper;
import com.lorsalix.myreader.a.ByteArrays;
import com.lorsalix.myreader.Driver.AccountManager;
import com.lorsalix.myreader.Driver.AccountManager.Profile;
import com.lorsalix.myreader.Driver.AccountManager.ProfileEntry;
import com.lorsalix.myreader.Driver.AdManager;
import com.lorsalix.myreader.Driver.AdManager.AdItem;
import com.lorsalix.myreader.Driver.AdManager.LoadedAd;
import com.lorsalix.myreader.Driver.AdManager.ListAdLoader;
import com.lorsalix.myreader.Driver.AdManager.AdQueue;
import com.lorsalix.myreader.Driver.AdManager.AdType;
import com.lorsalix.myreader.Driver.AdManager.AdViewCallback;
import com.lorsalix.myreader.JavaEngine.model.bean.BookInfoBean;
import com.lorsalix.myreader.JavaEngine.utils.BitIntentDataManager;
import com.lorsalix.myreader.R;
import com.lorsalix.myreader.UIExt.CoverImageView;
import com.lorsalix.myreader.core.SelfUpdater;
import com.lorsalix.myreader.core.SettingsStore;
import com.lorsalix.myreader.core.Analytics;
import com.lorsalix.myreader.b.MenuDialog;
import com.lorsalix.myreader.b.MenuDialog.MenuConfig;
import com.lorsalix.myreader.b.MenuDialog.MenuGroup;
import com.lorsalix.myreader.b.MenuDialog.MenuItem;
import com.lorsalix.myreader.b.MenuDialog.OnMenuItemClickListener;
import com.lorsalix.myreader.cache.HttpEngine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * All state lives in instance fields set up in onCreate: historyItems is the data shared by the
 * adapter, the click listeners and the ad callback, so every handler indexes the same list.
 */
public class ActBookReadHistory extends ActivityEx {

    public ActBookReadHistory() {
        super(ActBookReadHistory.class.getName());
    }

    /**
     * Stored as each row view's tag. position is the index into historyItems at bind time and is
     * what the click handlers use to find the item. viewType is 0 for history rows; ad rows take
     * the value reported by createAdView, so recycled views are only reused for the same kind of
     * row.
     */
    static class ViewTag {
        public ViewTag(int position) {
            this.position = position;
        }
        public int viewType = 0;
        int position;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_book_read_history);

        // Filled only with HistoryItem objects here. Ad items are inserted later by onAdLoaded,
        // so the list holds both kinds.
        ArrayList<Object> datas = new ArrayList<>();

        // With no profile the list stays empty and the empty-history layout is shown.
        Profile profile = AccountManager.getInstance().getProfile();
        if( profile != null ) {
            // The maps are copied into TreeMaps so iteration follows key order. Because
            // Collections.sort is stable, entries with equal readTime keep that key order after
            // the time sort.
            TreeMap<String, ProfileEntry> profiles  = new TreeMap<>(profile.getProfiles());
            TreeMap<String, ProfileEntry> progress  = new TreeMap<>(profile.getReadProgress());
            for( Map.Entry<String, ProfileEntry> iter : profiles.entrySet() ) {
                HistoryItem item    = new HistoryItem();
                ProfileEntry entry  = iter.getValue();
                String key = iter.getKey();
                // A read-progress entry for the same key replaces the plain profile entry, so the
                // row shows the latest chapter and time read.
                ProfileEntry pentry = progress.get(key);
                if( pentry != null ) {
                    item.entry  = pentry;
                }
                else {
                    item.entry  = entry;
                }
                datas.add(item);
            }
            // Sorts by readTime descending, so the most recently read book comes first. The casts
            // hold because only HistoryItem objects are in datas at this point.
            Collections.sort(datas, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    return compareByTime((HistoryItem)o1, (HistoryItem)o2);
                }

                public int compareByTime(HistoryItem item1, HistoryItem item2) {
                    if( item1.entry.readTime > item2.entry.readTime ) {
                        return -1;
                    }
                    else if( item1.entry.readTime < item2.entry.readTime ) {
                        return 1;
                    }
                    return 0;
                }
            });
        }

        // historyItems is the list the adapter reads. Ad items are inserted into it later, so
        // positions past an ad shift by one.
        historyItems    = new ArrayList<>();
        historyItems.addAll(datas);

        TextView tvCaption = findViewById(R.id.labelCaption);
        if( tvCaption != null ) {
            // The count is taken before any ad is inserted, so here it equals the number of
            // history entries.
            tvCaption.setText(String.format(getResources().getString(R.string.act_read_history), historyItems.size()));
        }

        // 空显示
        findViewById(R.id.layoutEmptyHistory).setVisibility(historyItems.isEmpty() ? View.VISIBLE : View.GONE);
        // Tapping the empty-history area opens book search and closes this screen.
        findViewById(R.id.layoutEmptyHistory).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent   = new Intent(ActBookReadHistory.this, ActBookSearch.class);
                startActivity(intent);
                finish();
            }
        });

        GridView gv = (GridView)findViewById(R.id.gvHistory);
        // Tablets get two columns. Otherwise the layout's column setting applies.
        if( AppHelper.isTablet() )
            gv.setNumColumns(2);

        // 生成适配器
        adapter = new BaseAdapter() {
            // 书架内容
            private Comparator comparator = new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    return compareByPath((CacheItem)o1, (CacheItem)o2);
                }

                // Orders by filePath, then by fileName. Rows store the book name in filePath and
                // the author in fileName, so this sorts by name, then author.
                public int compareByPath(CacheItem b1, CacheItem b2) {
                    int rval = ByteArrays.compare(b1.filePath, b2.filePath);
                    if( rval == 0 ) {
                        rval    = ByteArrays.compare(b1.fileName, b2.fileName);
                    }
                    return rval;
                }
            };
            // A shelf snapshot taken once when the adapter is created and requested with the same
            // comparator, because the binary searches in getView and onClick need it in that
            // order. It only changes later through the insert in onClick.
            private List<CacheItem> shelfBooks = AppMain.getInstance().getBooks(false, comparator);

            public int getCount() {
                return historyItems.size();
            }

            // Always null. Callers in this class read historyItems directly by position.
            public Object getItem(int position) {
                return null;
            }

            public long getItemId(int position) {
                return position;
            }

            // Each position can be either a history row or an ad row. An ad the helper holds
            // for this position is marked shown as its row is bound.
            public synchronized View getView(final int position, View convertView, ViewGroup parent) {
                // The item is either a HistoryItem or a LoadedAd inserted by onAdLoaded.
                Object item = historyItems.get(position);
                if( bindingHelper != null && bindingHelper.isAdSlot(position) ) {
                    bindingHelper.consumeAdSlot(position);
                }

                ViewTag viewTag     = null;
                if( convertView != null )
                    viewTag = (ViewTag)convertView.getTag();

                // A fresh tag is made on every bind, so a recycled view never keeps a stale
                // position.
                ViewTag newTag      = new ViewTag(position);

                // Non-history items are ads. Their view comes from the ad helper, which reuses
                // convertView only when the viewType matches.
                if( !(item instanceof HistoryItem) ) {
                    if( bindingHelper != null ) {
                        AtomicInteger viewType = new AtomicInteger();
                        View adView     = bindingHelper.createAdView(convertView, position, (LoadedAd)item, viewType);
                        if( adView != null ) {
                            adView.setTag(newTag);
                            newTag.viewType = viewType.get();
                            convertView = adView;
                        }
                    }
                }
                else {
                    final HistoryItem hitem       = (HistoryItem)item;

                    // 布局
                    if( viewTag == null || viewTag.viewType != 0 ) {
                        convertView  = LayoutInflater.from(ActBookReadHistory.this).inflate(R.layout.item_book_read_history, null);
                    }
                    convertView.setOnClickListener(onClickListener);
                    convertView.setOnLongClickListener(onLongClickListener);

                    // The do/while(false) block lets the cover-loading steps below leave early
                    // with break.
                    do {
                        // 更新状态
                        AppMain.CacheDb cacheDb = AppMain.getInstance().getCacheDb();
                        // A null bookState means the database has not been asked yet, so the query
                        // runs at most once per item.
                        if( hitem.bookState == null ) {
                            Cursor mCursor = null;
                            // The lock is held until the cursor is closed, and any query error is
                            // ignored, leaving bookState null. Only the first matching row is
                            // read.
                            cacheDb.lock.lock();
                            try {
                                String sql = "SELECT BookState, TotalValue FROM book WHERE BookName=?";
                                mCursor = cacheDb.db.rawQuery(sql, new String[]{ hitem.entry.bookName});
                                if(mCursor!=null && mCursor.moveToNext()) {
                                    hitem.bookState        = WriteState.fromCode(mCursor.getInt(0));
                                    hitem.totalValue    = mCursor.getInt(1);
                                }
                            } catch (Exception e) {
                            }
                            finally {
                                if(mCursor!=null) mCursor.close();
                                cacheDb.lock.unlock();
                            }

                            // INVALID marks a finished lookup that found nothing, so the query is
                            // not repeated and the state label is hidden.
                            if( hitem.bookState == null )
                                hitem.bookState = WriteState.INVALID;
                        }

                        // 过滤未知/无效状态
                        if( hitem.bookState == WriteState.INVALID ) {
                            convertView.findViewById(R.id.vBookState).setVisibility(View.GONE);
                        }
                        else {
                            TextView tvBookState    = (TextView)convertView.findViewById(R.id.vBookState);
                            tvBookState.setVisibility(View.VISIBLE);
                            // Only OVER, WRITING and NOJJ set a label text.
                            switch (hitem.bookState) {
                                case OVER:
                                    tvBookState.setText(R.string.label_book_state_over);
                                    break;
                                case WRITING:
                                    tvBookState.setText(R.string.label_book_state_writing);
                                    break;
                                case NOJJ:
                                    tvBookState.setText(R.string.label_book_state_update_slow);
                                    break;
                            }
                        }
                        View ratingBar  = convertView.findViewById(R.id.layoutRatingBar);
                        // Each star fills when totalValue passes a power of ten. For example,
                        // totalValue 5000 passes 10, 100 and 1000, which fills stars 0 to 2 and
                        // leaves stars 3 and 4 empty.
                        if( hitem.totalValue > 10 ) {
                            ratingBar.findViewById(R.id.vStar0).setBackgroundResource(R.drawable.vec_icon_small_star);
                        }
                        else {
                            ratingBar.findViewById(R.id.vStar0).setBackgroundResource(R.drawable.vec_icon_small_star_empty);
                        }
                        if( hitem.totalValue > 100 ) {
                            ratingBar.findViewById(R.id.vStar1).setBackgroundResource(R.drawable.vec_icon_small_star);
                        }
                        else {
                            ratingBar.findViewById(R.id.vStar1).setBackgroundResource(R.drawable.vec_icon_small_star_empty);
                        }
                        if( hitem.totalValue > 1000 ) {
                            ratingBar.findViewById(R.id.vStar2).setBackgroundResource(R.drawable.vec_icon_small_star);
                        }
                        else {
                            ratingBar.findViewById(R.id.vStar2).setBackgroundResource(R.drawable.vec_icon_small_star_empty);
                        }
                        if( hitem.totalValue > 10000 ) {
                            ratingBar.findViewById(R.id.vStar3).setBackgroundResource(R.drawable.vec_icon_small_star);
                        }
                        else {
                            ratingBar.findViewById(R.id.vStar3).setBackgroundResource(R.drawable.vec_icon_small_star_empty);
                        }
                        if( hitem.totalValue > 100000 ) {
                            ratingBar.findViewById(R.id.vStar4).setBackgroundResource(R.drawable.vec_icon_small_star);
                        }
                        else {
                            ratingBar.findViewById(R.id.vStar4).setBackgroundResource(R.drawable.vec_icon_small_star_empty);
                        }

                        boolean bookExist;
                        // A probe item with only the fields the comparator reads, so it can be
                        // found in shelfBooks.
                        CacheItem book = new CacheItem();
                        book.filePath  = hitem.entry.bookName;
                        book.fileName  = hitem.entry.bookAuthor;
                        {
                            int index   = Collections.binarySearch(shelfBooks, book, comparator);
                            bookExist   = index >= 0;
                        }
                        // Books already on the shelf show the start-read button, and others show
                        // add-to-shelf. Both buttons sit in layoutFlag, whose click goes to the
                        // same handler as a row click.
                        convertView.findViewById(R.id.btAddShelf).setVisibility(bookExist ? View.GONE : View.VISIBLE);
                        convertView.findViewById(R.id.btStartRead).setVisibility(bookExist ? View.VISIBLE : View.GONE);
                        convertView.findViewById(R.id.layoutFlag).setOnClickListener(onClickListener);

                        TextView tvBookName = (TextView)convertView.findViewById(R.id.labelBookName);
                        TextView tvBookAuthor   = (TextView)convertView.findViewById(R.id.labelBookAuthor);
                        TextView tvReadChapter  = (TextView)convertView.findViewById(R.id.labelReadChapter);
                        TextView tvReadTime     = (TextView)convertView.findViewById(R.id.labelReadTime);

                        tvBookName.setText(hitem.entry.bookName);
                        tvBookAuthor.setText(hitem.entry.bookAuthor);
                        // A missing chapter name and a readTime of 0 both show the not-read-yet
                        // text.
                        if( hitem.entry.chapterName == null ) {
                            tvReadChapter.setText(ActBookReadHistory.this.getString(R.string.label_no_read_yet));
                        }
                        else {
                            tvReadChapter.setText(hitem.entry.chapterName);
                        }
                        if( hitem.entry.readTime == 0) {
                            tvReadTime.setText(ActBookReadHistory.this.getString(R.string.label_no_read_yet));
                        }
                        else {
                            long currentTimeStamp = System.currentTimeMillis();

                            long timeBetween = currentTimeStamp - hitem.entry.readTime;

                            // The branches pick the largest fitting unit. For example, timeBetween
                            // 90,000 ms passes 60,000 and is at most 3,600,000, so the minute text
                            // gets (90000 % 3600000) / 60000 = 1.
                            if( timeBetween <= 1000 ) {
                                tvReadTime.setText(ActBookReadHistory.this.getString(R.string.label_update_chapter_justnow));
                            }
                            else if( timeBetween <= 60000 ) {
                                tvReadTime.setText(String.format(ActBookReadHistory.this.getString(R.string.label_update_chapter_second), (timeBetween%60000)/1000));
                            }
                            else if( timeBetween <= 3600000 ) {
                                tvReadTime.setText(String.format(ActBookReadHistory.this.getString(R.string.label_update_chapter_minute), (timeBetween%3600000)/60000));
                            }
                            else if( timeBetween <= 24*3600000 ) {
                                tvReadTime.setText(String.format(ActBookReadHistory.this.getString(R.string.label_update_chapter_hour), (timeBetween%(24*3600000))/3600000));
                            }
                            else if( timeBetween <= 24*3600000*7 ){
                                tvReadTime.setText(String.format(ActBookReadHistory.this.getString(R.string.label_update_chapter_day), (timeBetween/(24*3600000))));
                            }
                            else if( timeBetween <= 24*3600000L*30 ) {
                                tvReadTime.setText(String.format(ActBookReadHistory.this.getString(R.string.label_update_chapter_week), (timeBetween/(24*3600000*7))));
                            }
                            else if( timeBetween <= 24*3600000L*365 ){
                                tvReadTime.setText(String.format(ActBookReadHistory.this.getString(R.string.label_update_chapter_month), (timeBetween/(24*3600000L*30))));
                            }
                            else {
                                tvReadTime.setText(String.format(ActBookReadHistory.this.getString(R.string.label_update_chapter_year), (timeBetween/(24*3600000L*365))));
                            }
                        }

                        final CoverImageView imgCover = convertView.findViewById(R.id.imgBookCover);
                        // With the Java engine enabled, non-zero engine types skip the local cover
                        // path entirely. Type 1 loads coverUrl through Glide, and other non-zero
                        // types set no image here.
                        if( hitem.entry.engineType != 0 && SettingsStore.getInstance().getBoolean("JavaEngineEnable", false) ) {
                            if( hitem.entry.engineType == 1 ) {
                                AppHelper.loadCoverWithGlide(com.bumptech.glide.Glide.with(ActBookReadHistory.this), hitem.entry.coverUrl, imgCover);
                            }
                            break;
                        }

                        // A cover fetched earlier for this item is reused without another request.
                        if( hitem.cover != null ) {
                            imgCover.setImageBitmap(hitem.cover);
                            break;
                        }

                        // The default cover is shown until a fetched one arrives.
                        imgCover.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_default_novel_cover));

                        // coverRequested stops rebinding, including the notifyDataSetChanged
                        // below, from starting a second fetch for the same item.
                        if( hitem.coverRequested )
                            break;

                        hitem.coverRequested    = true;

                        AppHelper.loadBookCover(hitem.entry.bookName, hitem.entry.bookAuthor, new AppHelper.CoverCallback() {
                            public void onCover(Bitmap bitmap, boolean fromCache) {
                                if( bitmap != null ) {
                                    hitem.cover = bitmap;
                                    // A cached bitmap is set directly on this view. Otherwise the
                                    // whole list is rebound through postRunnable, so whichever
                                    // view now shows this item picks up hitem.cover, since this
                                    // view may have been recycled meanwhile.
                                    if( fromCache ) {
                                        imgCover.setImageBitmap(bitmap);
                                    }
                                    else {
                                        ActBookReadHistory.this.postRunnable(new Task() {
                                            @Override
                                            public void execute() {
                                                adapter.notifyDataSetChanged();
                                            }
                                        });
                                    }
                                }
                            }
                        }, 2592000000L, HttpEngine.RequestPriority.NORMAL);
                    } while(false);
                }

                // Set in both branches so the click handlers can read the position from any row.
                convertView.setTag(newTag);
                return convertView;
            }

            // click and longClick listener
            private View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A click on the LinearLayout flag area is redirected two levels up, so the
                    // tag and the button views used below come from the view that carries the
                    // ViewTag.
                    if( v instanceof LinearLayout ) {
                        v   = (View)v.getParent().getParent();
                    }
                    ViewTag vt  = (ViewTag)v.getTag();
                    // Stale positions past the end of the list are ignored, since the list can
                    // shrink after a delete.
                    if( vt.position >= historyItems.size() ) return;

                    Object item = historyItems.get(vt.position);
                    if( item instanceof HistoryItem ) {
                        final HistoryItem hitem = (HistoryItem)item;

                        CacheItem book = new CacheItem();

                        book.filePath  = hitem.entry.bookName;
                        book.fileName  = hitem.entry.bookAuthor;
                        // For engine-type 1 books, the source fields are copied into the CacheItem
                        // (tag into title, origin into publisher, noteUrl into author, sourceExtra
                        // into info.uuidKey), so the shelf entry added below carries them. The
                        // search still compares only filePath and fileName.
                        if( hitem.entry.engineType == 1 ) {
                            book.sizeCode  = hitem.entry.engineType;
                            book.title  = hitem.entry.tag;
                            book.publisher  = hitem.entry.origin;
                            book.author  = hitem.entry.noteUrl;
                            book.coverUrl  = hitem.entry.coverUrl;
                            book.info  = new AppCommon.BookInfo();
                            book.info.name  = hitem.entry.bookName;
                            book.info.author  = hitem.entry.bookAuthor;
                            book.info.uuidKey  = hitem.entry.sourceExtra;
                        }

                        // A hit means the book is on the shelf and is opened. A miss offers to add
                        // it.
                        int index   = Collections.binarySearch(shelfBooks, book, comparator);
                        if( index >= 0 ) {
                            Analytics.getInstance().record("UI.Click.ActBookReadHistory.StartRead");
                            // 开启阅读
                            Intent intent   = new Intent(ActBookReadHistory.this, ActBookRead.class);
                            // EngineType is sent as 0 whenever the Java engine setting is off,
                            // whatever the entry's type.
                            intent.putExtra("EngineType", SettingsStore.getInstance().getBoolean("JavaEngineEnable", false) ? hitem.entry.engineType : 0);
                            intent.putExtra("BookName", hitem.entry.bookName);
                            intent.putExtra("BookAuthor", hitem.entry.bookAuthor);
                            if( hitem.entry.engineType == 0 ) {
                                do {
                                    // 检测禁用书籍
                                    if( AppHelper.showBookForbidDialog(hitem.entry.bookName, hitem.entry.bookAuthor, ActBookReadHistory.this) ) {
                                        break;
                                    }
                                    // 书籍可用则重置缓存状态
                                    CacheItem info    = AppMain.getInstance().getBookInfo(hitem.entry.bookName,hitem.entry.bookAuthor,true);
                                    if (info != null) {
                                        // The shelf copy (AppCommon.CacheItem) keeps no cache
                                        // progress to reset: a running whole-book cache lives in
                                        // AppMain.getBookCache() until the engine ends it.
                                        AppMain.getInstance().updateBook(info);
                                    }
                                    startActivity(intent);
                                } while (false);
                            }
                            else if( hitem.entry.engineType == 1 ) {
                                // The book info is too large for extras, so it is kept in
                                // BitIntentDataManager under a key made from the current time.
                                // Only that key travels in the intent as dataKey.
                                BookInfoBean bookInfoBean   = new BookInfoBean();
                                bookInfoBean.setName(hitem.entry.bookName);
                                bookInfoBean.setAuthor(hitem.entry.bookAuthor);
                                bookInfoBean.setTag(hitem.entry.tag);
                                bookInfoBean.setOrigin(hitem.entry.origin);
                                bookInfoBean.setNoteUrl(hitem.entry.noteUrl);
                                bookInfoBean.setChapterList(AppMain.getInstance().getChapterList(hitem.entry.noteUrl));
                                String uqKey    = String.valueOf(System.currentTimeMillis());
                                BitIntentDataManager.getInstance().putData(uqKey, bookInfoBean);
                                intent.putExtra("dataKey", uqKey);
                                startActivity(intent);
                            }
                        }
                        else {
                            do {
                                // 检查网络
                                if( !AppHelper.checkNetwork(true) )
                                    break;

                                // 添加到书架
                                AppMain main = AppMain.getInstance();

                                // Only a successful add changes anything. For engine-type 0 books,
                                // a whole-book cache task is started too, and the row's buttons
                                // switch only when that task is accepted.
                                if( main.addBookShelfItem(book) ) {
                                    Analytics.getInstance().record("UI.Click.ActBookReadHistory.AddBookToShelf");

                                    // 开始后台爬虫
                                    if( hitem.entry.engineType == 0 && main.addCacheTask(book.filePath, book.fileName, -1, 0, true) ) {
                                        v.findViewById(R.id.btAddShelf).setVisibility(View.GONE);
                                        v.findViewById(R.id.btStartRead).setVisibility(View.VISIBLE);
                                    }

                                    // The negative miss result from binarySearch is turned into an
                                    // insert position by AppCommon.bitwiseNot, which keeps
                                    // shelfBooks in comparator order for later searches, so
                                    // rebinding this row shows start-read.
                                    shelfBooks.add(AppCommon.bitwiseNot(index), book);

                                    AppCommon.showToast(String.format(ActBookReadHistory.this.getResources().getString(R.string.toast_add_to_bookshelf), book.filePath));
                                }
                            } while(false);
                        }
                    }
                }
            };
            private View.OnLongClickListener onLongClickListener    = new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if( v instanceof LinearLayout ) {
                        v   = (View)v.getParent().getParent();
                    }
                    final ViewTag vt  = (ViewTag)v.getTag();
                    if( vt.position >= historyItems.size() ) return false;
                    // The item is captured when the menu opens, so the delete below removes this
                    // object even if ads shift positions in the meantime.
                    final Object clickedItem = historyItems.get(vt.position);

                    // Holds the palette attributes used for the menu color and is recycled after
                    // the dialog is shown.
                    TypedArray ta = obtainStyledAttributes(R.styleable.palette);

                    MenuGroup menuGroup;
                    MenuConfig menuConfig = new MenuDialog.MenuConfig();

                    menuConfig.activity = ActBookReadHistory.this;
                    menuConfig.listener = new OnMenuItemClickListener() {
                        @Override
                        public void onItemClick(Dialog dialog, int itemId, String itemText) {
                            // Every choice dismisses the dialog. The cancel item has no case, so
                            // dismissing is all it does.
                            dialog.dismiss();

                            switch (itemId) {
                                case R.string.menu_delete_history: {
                                    Analytics.getInstance().record("UI.Click.ActBookReadHistory.DeleteHistory");

                                    // The item is taken when the menu opens and removed by
                                    // identity, so rows inserted in between do not matter.
                                    Object item = clickedItem;
                                    if (item instanceof HistoryItem) {
                                        HistoryItem hitem = (HistoryItem)item;
                                        // The row is removed only when the profile accepts the
                                        // deletion. historyChanged then makes onStop sync the
                                        // profile.
                                        if( AccountManager.getInstance().markProfileDeleted(hitem.entry.bookName, hitem.entry.bookAuthor) ) {
                                            historyItems.remove(item);
                                            historyChanged  = true;
                                            adapter.notifyDataSetChanged();

                                            TextView tvCaption = findViewById(R.id.labelCaption);
                                            if( tvCaption != null ) {
                                                // Counts history items only, skipping any ad
                                                // items that are in the list.
                                                int count = 0;
                                                for( Object o : historyItems ) if( o instanceof HistoryItem ) count++;
                                                tvCaption.setText(String.format(ActBookReadHistory.this.getResources().getString(R.string.act_read_history), count));
                                            }
                                        }
                                    }
                                    break;
                                }
                            }
                        }
                    };
                    // Falls back to the given ARGB value when the palette has no color at index 2.
                    menuConfig.color = ta.getColor(2, 0xffff8080);

                    // 删除历史
                    menuGroup = new MenuGroup();
                    menuGroup.items.add(new MenuItem(R.string.menu_delete_history, false));
                    menuConfig.groups.add(menuGroup);

                    // 取消
                    menuGroup = new MenuGroup();
                    menuGroup.items.add(new MenuItem(R.string.btn_cancel, false));
                    menuConfig.groups.add(menuGroup);

                    MenuDialog menuDlg = new MenuDialog(menuConfig);

                    menuDlg.show();

                    ta.recycle();
                    return true;
                }
            };

        };

        gv.setAdapter(adapter);

        // 调整到状态栏
        super.adjustStatusBarSpace((LinearLayout) findViewById(R.id.caption));

        // initialize the adItems here
        boolean enabled = false;
        // Ads are set up only when some queue item is enabled and has a non-empty id. Otherwise
        // bindingHelper stays null, the adapter's ad checks are skipped, and no scroll listener is
        // installed.
        AdQueue adQueue = AdManager.getInstance().readHistoryAds;
        for( AdItem item : adQueue.items ) {
            if( item.enabled && !TextUtils.isEmpty(item.id) ) {
                enabled = true;
                break;
            }
        }
        if( enabled ) {
            bindingHelper = new ListAdLoader(ActBookReadHistory.this, "ReadHistory", adQueue, new AdViewCallback() {
                @Override
                public void onAdLoaded(LoadedAd adItem) {
                    // A position equal to the list size is allowed and appends the ad. Larger
                    // positions are dropped.
                    if( adItem.position > historyItems.size() )
                        return;

                    historyItems.add(adItem.position, adItem);
                    adapter.notifyDataSetChanged();
                }

                @Override
                public View createAdView(View convertView, AdType type, int layoutId, int viewType) {
                    ViewTag viewTag = null;
                    if (convertView != null)
                        viewTag = (ViewTag) convertView.getTag();
                    // 布局
                    View adView;
                    // A recycled view is reused only when its tag has the requested viewType.
                    // Otherwise the ad layout is inflated fresh.
                    if (viewTag == null || viewTag.viewType != viewType) {
                        adView = LayoutInflater.from(ActBookReadHistory.this).inflate(layoutId, null);
                    }
                    else {
                        adView = convertView;
                    }
                    return adView;
                }
            });

            gv.setOnScrollListener(new AbsListView.OnScrollListener() {
                // The last visible index seen, so prefetching happens only when it changes rather
                // than on every scroll callback.
                int lastLastVisible = -1;

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // For example, firstVisibleItem 4 with 6 visible items gives lastVisible 9,
                    // and ads are prefetched around positions 4 and 9.
                    int lastVisible = firstVisibleItem + visibleItemCount - 1;
                    if (lastLastVisible != lastVisible) {
                        lastLastVisible = lastVisible;

                        // 进入视野
                        bindingHelper.prefetchAd(firstVisibleItem);
                        bindingHelper.prefetchAd(lastVisible);

                    }
                }
            });
        } // if
    }

    @Override
    public void finish() {
        super.finish();

    }

    @Override
    public void onStop() {
        // The flag is cleared before the sync starts, so several deletions lead to one background
        // sync per stop.
        if( historyChanged ) {
            historyChanged  = false;
            AccountManager.syncProfileInBackground();
        }
        super.onStop();
    }

    @Override
    public void onResume() {
        // Each resume checks for an app update and rebinds all rows.
        super.onResume();

        SelfUpdater.getInstance().checkUpdate();

        // 更新列表
        adapter.notifyDataSetChanged();
    }

    // 记录缓存每本书的信息
    private class HistoryItem {
        /**
         * Either the read-progress entry or the plain profile entry, whichever onCreate chose for
         * this book.
         */
        public ProfileEntry entry;
        /**
         * null until the first bind queries the cache database. INVALID when that lookup found
         * nothing or failed.
         */
        public WriteState bookState;
        /**
         * Read with the state in the same query. Sets how many of the five stars are filled.
         */
        public long totalValue;
        /**
         * The fetched cover, kept so rebinding does not request it again.
         */
        public Bitmap cover;
        public boolean coverRequested;
    }

    /**
     * Set when a history entry is deleted and cleared in onStop, where it triggers the profile
     * sync.
     */
    private boolean historyChanged;

    // data
    private ArrayList<Object> historyItems;
    /**
     * The anonymous adapter from onCreate, kept so callbacks and onResume can call
     * notifyDataSetChanged.
     */
    private BaseAdapter adapter;

    // 广告物料加载器
    private ListAdLoader bindingHelper;
}
