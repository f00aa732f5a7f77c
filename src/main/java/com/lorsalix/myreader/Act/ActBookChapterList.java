/*
 * Shows a book's chapter table in a grid and returns the chapter the user taps to the screen that
 * opened it. onCreate reads the book name, author, current chapter and engine type from the
 * launching intent, wires the sort and jump buttons, and calls loadChapterList. loadChapterList
 * fills the list either from AppHelper on a worker thread or from the BookInfoBean handed over
 * through BitIntentDataManager. Both paths collect chapter titles, find the row being read, mark
 * which chapters are cached, and hand titles and flags to ChapterAdapter through a posted task.
 * The inverseOrder flag is shared by the sort button, ChapterAdapter and scrollToCurrent, and
 * decides whether rows run from the last chapter to the first.
 */
package com.lorsalix.myreader.Act;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsalix.myreader.AppCommon;
import com.lorsalix.myreader.AppConfig;
import com.lorsalix.myreader.AppHelper;
import com.lorsalix.myreader.AppMain;
import com.lorsalix.myreader.AppCommon.BookInfo;
import com.lorsalix.myreader.AppCommon.CacheItem;
import com.lorsalix.myreader.AppCommon.Task;
import com.lorsalix.myreader.JavaEngine.help.BookshelfHelp;
import com.lorsalix.myreader.JavaEngine.model.bean.BookInfoBean;
import com.lorsalix.myreader.JavaEngine.model.bean.ChapterListBean;
import com.lorsalix.myreader.JavaEngine.utils.BitIntentDataManager;
import com.lorsalix.myreader.R;
import com.lorsalix.myreader.cache.TimeBasedCache.DbHolder;
import com.lorsalix.myreader.cache.CachedHttpDispatcher.RequestEntry;
import com.lorsalix.myreader.cache.HttpEngine.ErrorCode;
import com.lorsalix.myreader.cache.HttpEngine.RequestPriority;
import com.lorsalix.myreader.a.ByteArrays;
import com.lorsalix.myreader.core.PriorityThread;
import com.lorsalix.myreader.core.SelfUpdater;
import com.lorsalix.myreader.core.SettingsStore;
import com.lorsalix.myreader.core.Analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ActBookChapterList extends ActivityEx {

    /**
     * Name and author together key every lookup in AppMain and in the chapter cache. Both are
     * filled from the intent extras in onCreate.
     */
    private String               bookName       = "";
    private String               bookAuthor     = "";
    /**
     * Index in list order, not grid row, of the chapter being read. It starts from the intent
     * extra and is replaced by the first title equal to chapterName once a list arrives.
     * ChapterAdapter highlights it and scrollToCurrent turns it into a row.
     */
    private int                  chapterIndex   = 0;
    private String               chapterName    = "";

    /**
     * When true, row 0 shows the last chapter. onCreate overwrites it from the
     * UI.ChapterList.Inverse setting, so this initial value only holds before that.
     */
    private boolean              inverseOrder   = true;

    private GridView             chapterGrid;
    /**
     * Guard flags for loadChapterList. chaptersLoaded is set once a list is in hand, and
     * requesting stays set while a load is open.
     */
    private boolean              chaptersLoaded;
    private boolean              requesting;
    /**
     * Only used when engineType is 1, where onCreate replaces it with the bean stored under the
     * intent's dataKey.
     */
    private BookInfoBean         bookInfo       = new BookInfoBean();//创建书籍
    /**
     * Stays -1 when the intent carries no EngineType extra, which sends loading down the AppHelper
     * path.
     */
    private int                  engineType     = -1;


    public ActBookChapterList() {
        super(ActBookChapterList.class.getName());
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_book_chapter_list);

        Intent it = getIntent();//启动此视图的意图对象
        engineType = it.getIntExtra("EngineType", -1);//获取数据
        bookName = it.getStringExtra("BookName");
        bookAuthor = it.getStringExtra("BookAuthor");
        chapterIndex = it.getIntExtra("ChapterIndex", 0);//将当前章节设置到参数
        chapterName = it.getStringExtra("ChapterName");
        if (engineType == 1){//如果是引擎1则进行操作
            String dataKey = it.getStringExtra("dataKey");

            // The bean is fetched by the key under which the launching screen stored it. A missing
            // entry falls back to an empty bean, so later calls on bookInfo still have an object
            // to act on.
            bookInfo = (BookInfoBean) BitIntentDataManager.getInstance().getData(dataKey);
            if (bookInfo == null) bookInfo = new BookInfoBean();
        }

        //Inverse
        Button btnInverse = (Button)findViewById(R.id.btnInverse);
        btnInverse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.getInstance().record("UI.Click.ActBookChapterList.SortChapterList");
                // The saved setting, not inverseOrder, decides which way the toggle goes. The
                // button label names the order after the tap, and notifyDataSetChanged makes the
                // grid rebind its rows through toDisplayPosition.
                if ( SettingsStore.getInstance().getBoolean("UI.ChapterList.Inverse", true) == true ) {
                    SettingsStore.getInstance().setBoolean("UI.ChapterList.Inverse", false);
                    Button btn = (Button) v;
                    btn.setText(getResources().getString(R.string.btn_chapterlist_inverse));
                    GridView lvChapterList = (GridView) findViewById(R.id.gvChapterList);
                    ChapterAdapter chapterAdapter = (ChapterAdapter) lvChapterList.getAdapter();
                    chapterAdapter.notifyDataSetChanged();
                    inverseOrder = false;
                } else {
                    SettingsStore.getInstance().setBoolean("UI.ChapterList.Inverse", true);
                    Button btn = (Button) v;
                    btn.setText(getResources().getString(R.string.btn_chapterlist_inversed));
                    GridView lvChapterList = (GridView) findViewById(R.id.gvChapterList);
                    ChapterAdapter chapterAdapter = (ChapterAdapter) lvChapterList.getAdapter();
                    chapterAdapter.notifyDataSetChanged();
                    inverseOrder = true;
                }
            }
        });
        // Restores the saved order so the label and inverseOrder match the setting before any row
        // is bound. With nothing saved, the default is reversed.
        if ( SettingsStore.getInstance().getBoolean("UI.ChapterList.Inverse", true) ) {
            btnInverse.setText(getResources().getString(R.string.btn_chapterlist_inversed));
            inverseOrder = true;
        }else {
            btnInverse.setText(getResources().getString(R.string.btn_chapterlist_inverse));
            inverseOrder = false;
        }


        //ToCurrent
        Button btnToCurrent = (Button)findViewById(R.id.btnToCurrent);
        btnToCurrent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.getInstance().record("UI.Click.ActBookChapterList.ScrollToCurrent");
                scrollToCurrent();
            }
        });

        //Count
        TextView tvCount = (TextView)findViewById(R.id.tvChapterCount);
        // The count stays blank until ChapterListLoader writes cached/total.
        tvCount.setText("");


        TextView labCaption = (TextView)findViewById(R.id.labelCaption);
        if ( labCaption!=null )
            labCaption.setText(getResources().getString(R.string.act_book_chapterlist_name));


        //ChapterList
        GridView lvChapterList = (GridView) findViewById(R.id.gvChapterList);
        // The adapter starts empty. chapterGrid keeps the view so posted tasks and scrollToCurrent
        // can reach the adapter.
        lvChapterList.setAdapter(new ChapterAdapter());
        chapterGrid = lvChapterList;


        //请求目录加载失败加载-> 点击重新加载方法loadChapterList();
        View layout_request_fail_tips = findViewById(R.id.layout_request_fail_tips);
        // The fail tips start hidden. A tap calls loadChapterList again, which returns at once if
        // a list is already loaded or a request is still open.
        layout_request_fail_tips.setVisibility(View.GONE);
        layout_request_fail_tips.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadChapterList();
            }
        });

        super.adjustStatusBarSpace((LinearLayout) findViewById(R.id.caption));//适配

        loadChapterList();
    }

    //加载章节列表的小说
    private void loadChapterList(){
        // Returns without doing anything while a load is running or after one has succeeded, so
        // repeated taps on the fail tips don't start parallel requests.
        if (chaptersLoaded || requesting) return;
        requesting = true;

        // Shows the loading views and hides the fail tips before any result comes in, so a retry
        // looks the same as the first attempt.
        findViewById(R.id.loading).setVisibility(View.VISIBLE);
        findViewById(R.id.layout_request_fail_tips).setVisibility(View.GONE);
        findViewById(R.id.layout_loading).setVisibility(View.VISIBLE);

        // Any engine but 1 (the reader passes none), or any engine while the Java engine setting is
        // off, loads through AppHelper on a worker thread. Otherwise the chapters come from bookInfo.
        if (engineType != 1 || !SettingsStore.getInstance().getBoolean("JavaEngineEnable", false)) {
            // Network path: the request, title matching, shelf check and cache database lookup all
            // run on this thread. Only view changes are posted.
            new PriorityThread("RequestChapterList") {//创建一个优先级线程
                @Override
                public void run() {
                    AppMain.getInstance().getReadInfo(bookName, bookAuthor);//获取之前的数据

                    AppHelper.loadChapterList(AppConfig.SERVER, bookName, bookAuthor, new AppHelper.ChapterListCallback() {
                                @Override
                                public void onFinish() {
                                    // onFinish is the only place on this path that clears
                                    // requesting. After an error, a retry tap is ignored until
                                    // this runs.
                                    requesting = false;
                                }

                                @Override
                                public void onError(final ErrorCode err, final int progress) {
                                    // An error only shows the fail tips and hides the loading
                                    // view. chaptersLoaded stays false, so a later tap can try
                                    // again.
                                    postRunnable(new Task() {
                                        @Override
                                        public void execute() {
                                            findViewById(R.id.layout_request_fail_tips).setVisibility(View.VISIBLE);
                                            findViewById(R.id.layout_loading).setVisibility(View.GONE);
                                        }
                                    });
                                }

                                @Override
                                public void onChapterList(RequestEntry request, ArrayList<Pair<String, String>> chapterList, boolean fromCache) {

                                    // Set before the list is processed, so any later
                                    // loadChapterList call returns at once.
                                    chaptersLoaded = true;

                                    ArrayList<String> chapters = new ArrayList<>();//章节列表信息
                                    // Without a saved chapter name, chapterIndex keeps the intent
                                    // value. Otherwise the first title exactly equal to
                                    // chapterName sets it: titles [A, B, B] with name B give 1. If
                                    // no title matches, the intent value stays.
                                    if (TextUtils.isEmpty(chapterName) == true) {//章节名称
                                        for (Pair<String, String> chapter : chapterList) {
                                            chapters.add(chapter.first);
                                        }
                                    } else {
                                        boolean foundReadChapter = false;
                                        for (int i = 0, n = chapterList.size(); i < n; i++) {
                                            Pair<String, String> chapter = chapterList.get(i);
                                            chapters.add(chapter.first);
                                            if (!foundReadChapter && chapter.first.compareTo(chapterName) == 0) {
                                                chapterIndex = i;
                                                foundReadChapter = true;
                                            }
                                        }
                                    }

                                    AppMain appMain = AppMain.getInstance();//获取APP对象

                                    CacheItem cacheItem = appMain.getBookInfo(bookName, bookAuthor, false);
                                    // The shelf record keeps the chapter count in width and the
                                    // last title in language. If either differs from the new list,
                                    // the book is requested for caching again; a record of 80
                                    // chapters against 82 now triggers it. Books with no record
                                    // skip this.
                                    String latestChapterTitle = chapterList.isEmpty() ? "" : chapterList.get(chapterList.size() - 1).first;
                                    if (cacheItem != null && (cacheItem.width != chapterList.size() || !TextUtils.equals(cacheItem.language, latestChapterTitle))) {
                                        appMain.onCacheRequested(bookName, bookAuthor);
                                        appMain.addCachedBook(bookName, bookAuthor);
                                    }

                                    // Flags and count are filled on this thread before the task is
                                    // posted. The posted execute then only touches views.
                                    // cachedFlags holds one entry per chapter in list order, or
                                    // none at all when the lookup below is skipped.
                                    class ChapterListLoader extends Task {
                                        private int cachedCount;
                                        private ArrayList<Boolean> cachedFlags = new ArrayList<>();

                                        @Override
                                        public void execute() {

                                            ((ChapterAdapter) chapterGrid.getAdapter()).setChapters(chapters, cachedFlags);

                                            // With 12 of 80 chapters cached this gives "12/80 "
                                            // followed by the chapters label.
                                            String strCount = String.format("%d/%d ", cachedCount, chapters.size()) + getResources().getString(R.string.label_chapters);

                                            findViewById(R.id.loading).setVisibility(View.GONE);//请求加载界面

                                            TextView tvCount = (TextView) findViewById(R.id.tvChapterCount);//目录页面显示
                                            tvCount.setText(strCount);

                                            // 只需要缓存远程请求的数据即可
                                            if (!fromCache) {
                                                AppMain appMain = AppMain.getInstance();
                                                // The shelf record (none for a book not on the
                                                // shelf) keeps the chapter count and the last
                                                // title. The check above compares against these two
                                                // to detect new chapters.
                                                CacheItem info = appMain.getBookInfo(bookName, bookAuthor, false);
                                                if (info != null) {
                                                    info.width = chapters.size();
                                                    info.lastModified = System.currentTimeMillis();
                                                    info.language = chapters.isEmpty() ? "" : chapters.get(chapters.size() - 1);
                                                    appMain.updateBook(info);
                                                }
                                            }
                                        }
                                    }

                                    ChapterListLoader chapterListLoader = new ChapterListLoader();//创建章节目录

                                    // Without a host name no cache lookup runs. cachedFlags stays
                                    // empty and every row is drawn as not cached.
                                    if (request.hostName != null) {
                                        DbHolder dbHolder = appMain.getChapterCache().getCacheStore().getDbHolder();//获取本地缓存dbHolder
                                        Cursor dbCursor = null;
                                        ArrayList<String> summaries = new ArrayList<>();
                                        try {
                                            // The cache database is read under its shared read
                                            // lock. The finally block closes the cursor and
                                            // releases the lock even if the query throws.
                                            dbHolder.dbLock.readLock().lock();
                                            // The LIKE pattern matches every cache summary that
                                            // begins with this book's name-and-author key, because
                                            // the third part is the % wildcard.
                                            String sql = "SELECT summary FROM cache WHERE summary LIKE ?;";
                                            String[] selectionArgs = {AppCommon.concatThree(bookName, bookAuthor, "%")};
                                            dbCursor = dbHolder.database.rawQuery(sql, selectionArgs);
                                            while (dbCursor.moveToNext()) {
                                                summaries.add(dbCursor.getString(0));
                                            }

                                            // Sorting with the same comparator that binarySearch
                                            // uses is required, because a search over a list in a
                                            // different order can miss entries. Each chapter is
                                            // then looked up by its full book, author and title
                                            // key, one flag per chapter in list order.
                                            Collections.sort(summaries, chapterComparator);
                                            for (int i = 0, n = chapters.size(); i < n; i++) {
                                                if (Collections.binarySearch(summaries, AppCommon.concatThree(bookName, bookAuthor, chapters.get(i)), chapterComparator) >= 0) {
                                                    chapterListLoader.cachedFlags.add(true);
                                                    chapterListLoader.cachedCount++;
                                                } else {
                                                    chapterListLoader.cachedFlags.add(false);
                                                }
                                            }

                                        } finally {
                                            if (dbCursor != null)
                                                dbCursor.close();
                                            dbHolder.dbLock.readLock().unlock();
                                        }
                                    }

                                    //找rdat中的uuid
                                    BookInfo rdat = appMain.getReadInfo(bookName, bookAuthor);
                                    // Makes sure a read-info record exists for this book with a
                                    // non-empty uuidKey. It creates one or fills in
                                    // AppConfig.SERVER; an existing non-empty key is left as it
                                    // is.
                                    if (rdat == null) {
                                        rdat = new BookInfo();
                                        rdat.name = bookName;
                                        rdat.author = bookAuthor;
                                        rdat.uuidKey = AppConfig.SERVER;

                                        appMain.insertReadInfo(rdat); //插入Rdat
                                    } else if (TextUtils.isEmpty(rdat.uuidKey)) {
                                        rdat.uuidKey = AppConfig.SERVER;
                                        appMain.updateReadInfo(rdat); //更新Rdat的Uuid
                                    }

                                    // Posted last, so the task sees the finished flags and count.
                                    postRunnable(chapterListLoader);
                                }

                            }, false, true, RequestPriority.NORMAL
                    );
                }
            }.start();

        } else {
            // Java engine path: runs on the calling thread with no worker thread, because the
            // chapter list already sits in bookInfo.
            if (engineType == 1) {
                List<ChapterListBean> bookInfoCL = bookInfo.getChapterList();//获取章节列表
                // A missing or empty list counts as a failure. requesting is cleared but
                // chaptersLoaded is not, so the fail tips can start another attempt.
                if (bookInfoCL == null || bookInfoCL.size() == 0) {
                    requesting = false;
                    postRunnable(new Task() {
                        @Override
                        public void execute() {
                            findViewById(R.id.layout_request_fail_tips).setVisibility(View.VISIBLE);
                            findViewById(R.id.layout_loading).setVisibility(View.GONE);
                        }
                    });
                } else {
                    chaptersLoaded = true;
                    requesting = false;
                    // Builds title and chapter URL pairs in bean order, so the title and index
                    // logic below matches the AppHelper path.
                    ArrayList<Pair<String, String>> chapterList = new ArrayList<>();//章节目录名+路径
                    for (ChapterListBean listBean : bookInfoCL) {
                        chapterList.add(new Pair<String, String>(listBean.getDurChapterName(), listBean.getDurChapterUrl()));
                    }

                    ArrayList<String> chapters = new ArrayList<>();//章节列表信息
                    if (TextUtils.isEmpty(chapterName)) {//章节名称
                        for (Pair<String, String> chapter : chapterList) {
                            chapters.add(chapter.first);
                        }
                    } else {
                        boolean foundReadChapter = false;
                        for (int i = 0, n = chapterList.size(); i < n; i++) {
                            Pair<String, String> chapter = chapterList.get(i);
                            chapters.add(chapter.first);
                            if (!foundReadChapter && chapter.first.compareTo(chapterName) == 0) {
                                chapterIndex = i;
                                foundReadChapter = true;
                            }
                        }
                    }

                    AppMain appMain = AppMain.getInstance();//获取APP对象

                    CacheItem cacheItem = appMain.getBookInfo(bookName, bookAuthor, false);
                    String latestChapterTitle = chapterList.isEmpty() ? "" : chapterList.get(chapterList.size() - 1).first;
                    // Same shelf record comparison as the AppHelper path, with the count and last
                    // title of the bean's list.
                    if (cacheItem != null && (cacheItem.width != chapterList.size() || !TextUtils.equals(cacheItem.language, latestChapterTitle))) {
                        appMain.onCacheRequested(bookName, bookAuthor);
                        appMain.addCachedBook(bookName, bookAuthor);
                    }

                    // Unlike the AppHelper path, this task does not write the new count and last
                    // title back to the shelf record.
                    class ChapterListLoader extends Task {
                        private int cachedCount;
                        private ArrayList<Boolean> cachedFlags = new ArrayList<>();

                        @Override
                        public void execute() {

                            ((ChapterAdapter) chapterGrid.getAdapter()).setChapters(chapters, cachedFlags);

                            String strCount = String.format("%d/%d ", cachedCount, chapters.size()) + getResources().getString(R.string.label_chapters);

                            findViewById(R.id.loading).setVisibility(View.GONE);//请求加载界面

                            TextView tvCount = (TextView) findViewById(R.id.tvChapterCount);//目录页面显示
                            tvCount.setText(strCount);
                        }
                    }

                    ChapterListLoader chapterListLoader = new ChapterListLoader();//创建章节目录

                    // Cached state comes from BookshelfHelp's cache location for this book rather
                    // than the cache database. There is one flag per bean, in the same order as
                    // chapters, because both lists come from bookInfoCL.
                    for (ChapterListBean listBean : bookInfoCL) {
                        boolean chapterIsCached = BookshelfHelp.isChapterCached(BookshelfHelp.getCachePathName(bookInfo), listBean.getDurChapterIndex(), listBean.getDurChapterName());
                        if (chapterIsCached) {
                            chapterListLoader.cachedFlags.add(true);
                            chapterListLoader.cachedCount++;
                        } else {
                            chapterListLoader.cachedFlags.add(false);
                        }
                    }

                    //找rdat中的uuid
                    BookInfo rdat = appMain.getReadInfo(bookName, bookAuthor);
                    if (rdat == null) {
                        rdat = new BookInfo();
                        rdat.name = bookName;
                        rdat.author = bookAuthor;
                        rdat.uuidKey = AppConfig.SERVER;

                        appMain.insertReadInfo(rdat); //插入Rdat
                    } else if (TextUtils.isEmpty(rdat.uuidKey)) {
                        rdat.uuidKey = AppConfig.SERVER;
                        appMain.updateReadInfo(rdat); //更新Rdat的Uuid
                    }
                    postRunnable(chapterListLoader);
                }
            }
        }

    }

    @Override
    protected void onResume() {
        // With horizontal reading on, the screen is forced to landscape. The request is only made
        // when the orientation differs, which avoids a repeated request on each resume.
        if ( SettingsStore.getInstance().getBoolean("UI.HorizontalScreenRead", false) ) {
            if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        // Each resume also asks SelfUpdater for an update check before the base class resumes.
        SelfUpdater.getInstance().checkUpdate();

        super.onResume();
    }

    /**
     * Converts chapterIndex to its grid row: with 10 chapters reversed, chapterIndex 2 selects row
     * 7. setChapters also calls it after each new list.
     */
    private void scrollToCurrent() {
        ChapterAdapter chapterAdapter = (ChapterAdapter) chapterGrid.getAdapter();
        chapterGrid.setSelection(chapterAdapter.toDisplayPosition(chapterIndex));
    }

    /**
     * Holds titles and cached flags in list order. Rows are mapped through toDisplayPosition, so
     * changing the order needs only notifyDataSetChanged, not a rebuilt list.
     */
    private class ChapterAdapter extends BaseAdapter {
        private ArrayList<String>  chapterNames = new ArrayList<>();
        private ArrayList<Boolean> cachedFlags  = new ArrayList<>();

        @Override
        public int getCount() {
            return chapterNames.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // The click listener is set only when a view is inflated. Recycled views keep it and
            // read their current chapter from the tag set below.
            if (view == null ) {
                view = LayoutInflater.from(ActBookChapterList.this).inflate(R.layout.item_chapter, null);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Analytics.getInstance().record("UI.Click.ActBookChapterList.SelectChapter");

                        // The tag holds the list-order index, not the grid row. The caller
                        // therefore receives the chapter's real index and title under result code
                        // 101.
                        Integer pos = (Integer) view.getTag();
                        Intent resultIntent = new Intent();
                        resultIntent.putExtra("SelectedChapterIndex", pos);
                        resultIntent.putExtra("SelectedChapterName", chapterNames.get(pos));
                        setResult(101, resultIntent);

                        finish();
                    }
                });
            }

            // toDisplayPosition is its own inverse: with 5 chapters reversed, row 0 maps to index
            // 4 and index 4 maps back to row 0.
            int position = toDisplayPosition(i);

            view.setTag(position);

            TextView tvChapterName = (TextView) view.findViewById(R.id.tvChapterName);
            tvChapterName.setText(chapterNames.get(position));

            View     vState      = view.findViewById(R.id.vState);
            ImageView imgNotice = (ImageView) vState.findViewById(R.id.imgNotice);
            ImageView imgCached = (ImageView) vState.findViewById(R.id.imgCached);

            TypedArray ta = obtainStyledAttributes(R.styleable.palette);
            // The reading row is checked first, so the chapter being read shows the notice dot
            // even when it is cached. The cached branch also checks position against
            // cachedFlags.size(), so rows with no flags fall to the plain style. Each branch
            // recycles the TypedArray after reading its colour.
            if ( position == chapterIndex ) {
                // 当先正在读的行
                int color = ta.getColor(26, 0xFFFF8080);
                tvChapterName.setTextColor(color);
                ta.recycle();
                ((GradientDrawable) imgNotice.getBackground()).setColor(color);

                vState.setVisibility(View.VISIBLE);
                imgNotice.setVisibility(View.VISIBLE);
                imgCached.setVisibility(View.GONE);
            } else if ( position < cachedFlags.size() && cachedFlags.get(position) ) {
                // 已缓存的行
                tvChapterName.setTextColor(ta.getColor(7, 0xFFFF8080));
                ta.recycle();

                ((GradientDrawable) imgCached.getBackground()).setColor(getResources().getColor(R.color.cr_icon_download));

                vState.setVisibility(View.VISIBLE);
                imgNotice.setVisibility(View.GONE);
                imgCached.setVisibility(View.VISIBLE);
            } else {
                // 其它行
                tvChapterName.setTextColor(ta.getColor(8, 0xFFFF8080));
                ta.recycle();

                vState.setVisibility(View.GONE);
            }

            return view;
        }

        /**
         * Copies both lists into the adapter's own lists, so later changes to the caller's lists
         * don't reach the adapter. A null flags list leaves every row uncached. The method ends by
         * scrolling to the chapter being read.
         */
        public void setChapters(List<String> chapters, List<Boolean> cachedFlags) {
            chapterNames.clear();
            chapterNames.addAll(chapters);

            this.cachedFlags.clear();
            if (cachedFlags != null ) this.cachedFlags.addAll(cachedFlags);

            notifyDataSetChanged();

            scrollToCurrent();//调转到当前页
        }

        /**
         * Maps a row to a list index and back: reversed, index i becomes size - i - 1; otherwise
         * the value is returned unchanged.
         */
        private int toDisplayPosition(int i) {
            return inverseOrder ? (chapterNames.size() - i - 1) : i;
        }
    }


    /**
     * Orders strings through ByteArrays.compare. It is used both to sort cache summaries and to
     * search them, which is what lets binarySearch find matches.
     */
    private Comparator<String> chapterComparator = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {

            return ByteArrays.compare(a, b);
        }
    };
}
