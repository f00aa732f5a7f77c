/*
 * Runs the book search screen. On creation it loads the library's books and sorts them so they can
 * be looked up quickly. Typing queries the local cache database for matching titles and fills a
 * recommend grid, marking books already in the library. Submitting a keyword stores it in a
 * newline-joined recent history in SettingsStore and opens ActBookSearchResult. A background
 * QueryBookThread fills the hot keyword panel, either from hot-word JSON stored earlier or from
 * books picked at random from the local database. The recentKeywords list is shared by onResume,
 * searchKeyword and the clear-history button.
 */
package com.lorsalix.myreader.Act;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsalix.myreader.AppConfig;
import com.lorsalix.myreader.AppHelper;
import com.lorsalix.myreader.AppMain;
import com.lorsalix.myreader.AppCommon;
import com.lorsalix.myreader.AppCommon.CacheItem;
import com.lorsalix.myreader.cache.CachedHttpDispatcher;
import com.lorsalix.myreader.cache.HttpEngine;
import com.lorsalix.myreader.R;
import com.lorsalix.myreader.UIExt.FlowLayout;
import com.lorsalix.myreader.core.PriorityThread;
import com.lorsalix.myreader.core.SelfUpdater;
import com.lorsalix.myreader.core.SettingsStore;
import com.lorsalix.myreader.core.Analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActBookSearch extends ActivityEx
{
    /**
     * Hands the fully qualified class name to the ActivityEx constructor.
     */
    public ActBookSearch()
    {
        super(ActBookSearch.class.getName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_book_search);

        // bookList is assigned only here and is later read only by the binary search in
        // loadRecommendBooks.
        bookList        = AppMain.getInstance().getBooks(false, null);
        // Orders by filePath, then fileName, so two items compare equal only when both strings
        // match.
        bookComparator  = new Comparator()
                {
                    @Override
                    public int compare(Object bk1, Object bk2) {
                        return compareBooks((CacheItem) bk1, (CacheItem) bk2);
                    }
                    public int compareBooks(CacheItem bk1, CacheItem bk2) {
                        int ret = bk1.filePath.compareTo(bk2.filePath);
                        if (ret == 0) {
                            ret = bk1.fileName.compareTo(bk2.fileName);
                        }
                        return ret;
                    }
                };
        // Sorting with the same comparator is required, because Collections.binarySearch gives
        // undefined results on a list not in comparator order.
        Collections.sort(bookList, bookComparator);

        View view = findViewById(R.id.btnSearch);
        // Kept in a field so recommend-grid rows can run the same search path as the button.
        searchClickListener = new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        Analytics.getInstance().record("UI.Click.ActBookSearch.Search");
                        submitSearch();
                    }
                };
        view.setOnClickListener(searchClickListener);

        EditText et = (EditText) findViewById(R.id.editSearch);
        et.setOnEditorActionListener(
                new TextView.OnEditorActionListener()
                {
                    @Override
                    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent)
                    {
                        // Only the IME search action submits, but true is returned for every
                        // action, so all editor actions are consumed.
                        if (actionId == EditorInfo.IME_ACTION_SEARCH)
                            submitSearch();
                        return true;
                    }
                }
        );
        final EditText editSearch = (EditText) findViewById(R.id.editSearch);
        // Every edit passes through SearchEmojiFilter before it reaches the text.
        editSearch.setFilters(new InputFilter[] { new SearchEmojiFilter() });
        editSearch.addTextChangedListener(
                new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        // Runs on each change. Non-empty text reloads recommendations, and the
                        // grid and cancel view are visible only while text is present. Empty text
                        // hides them but leaves the previous results in the adapter.
                        String inputName = editSearch.getText().toString();
                        if(!TextUtils.isEmpty(inputName)) {
                            ActBookSearch.this.loadRecommendBooks(inputName);
                        }
                        int recommendGridViewState;
                        if (TextUtils.isEmpty(inputName)){
                            recommendGridViewState = View.GONE;
                        } else {
                            recommendGridViewState = View.VISIBLE;
                        }
                        findViewById(R.id.gvSearchRecommendList).setVisibility(recommendGridViewState);
                        findViewById(R.id.vCancel).setVisibility(recommendGridViewState);
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {}
                }
        );

        findViewById(R.id.vCleanSearchHistory).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Clears the chips, the in-memory list and the stored setting together, so
                        // the next onResume reads an empty string and keeps the section hidden.
                        FlowLayout fl = (FlowLayout) findViewById(R.id.flRecently);
                        fl.removeAllViews();
                        recentKeywords.clear();
                        findViewById(R.id.layoutRecently).setVisibility(View.GONE);
                        SettingsStore.getInstance().setString("UI.Search.RecentlyKeyWord", "");
                    }
                }
        );

        findViewById(R.id.vCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Setting empty text fires onTextChanged, which hides the grid and the cancel
                // view.
                editSearch.setText("");
            }
        });

        GridView recommendBookGridView = (GridView) findViewById(R.id.gvSearchRecommendList);
        recommendBookGridView.setAdapter(new BookRecommendAdapter());

        TypedArray ta = obtainStyledAttributes(R.styleable.palette);
        // Reads index 4 of the palette styleable, with 0xffff8080 used when the attribute is
        // unset. The cast below requires the input layout's background to be a GradientDrawable.
        int cl = ta.getColor(4, 0xffff8080);
        ta.recycle();
        GradientDrawable searchInputDrawable = (GradientDrawable) findViewById(R.id.layoutInput).getBackground();
        searchInputDrawable.setColor(cl);

        super.adjustStatusBarSpace((LinearLayout) findViewById(R.id.caption));

        (new QueryBookThread()).start();
        // Runs after QueryBookThread has been started. Empty input becomes the pattern "%%", which
        // matches every book, so the grid starts with up to 100 books ordered by TotalValue.
        loadRecommendBooks("");

    }

    @Override
    protected void onResume()
    {
        // The grid is hidden on each resume, even if the edit box still holds text. History is
        // rebuilt from the stored setting on each resume, because searchKeyword only updates the
        // list and the setting, not the chips.
        super.onResume();

        //初始化显示推荐书籍列表为空
        findViewById(R.id.gvSearchRecommendList).setVisibility(View.GONE);

        // 加载最近搜索记录
        String recent = SettingsStore.getInstance().getString("UI.Search.RecentlyKeyWord", "");
        // Splitting an empty string yields one empty element, which is why emptiness is tested on
        // the raw string and on each element.
        String[] list = recent.split("\n");
        recentKeywords.clear();
        if (TextUtils.isEmpty(recent))
        {
            findViewById(R.id.layoutRecently).setVisibility(View.GONE);
        }
        else
        {
            findViewById(R.id.layoutRecently).setVisibility(View.VISIBLE);
            FlowLayout fl = (FlowLayout)findViewById(R.id.flRecently);
            fl.removeAllViews();
            for (int i = 0; i < list.length; ++ i)
            {
                if (!TextUtils.isEmpty(list[i]))
                {
                    View v = LayoutInflater.from(ActBookSearch.this).inflate(R.layout.composite_search_keyword, null);
                    v.setOnClickListener(keywordClickListener);
                    TextView tv = (TextView)v.findViewById(R.id.tvKeyWord);
                    // Recent chips are styled grey, unlike the red or orange hot chips.
                    v.setBackgroundResource(R.drawable.sel_bkg_search_keyword_grey);
                    tv.setTextColor(0xff616161);
                    tv.setText(list[i]);
                    fl.addView(v);
                    // recentKeywords mirrors the chips in stored order, newest first.
                    recentKeywords.add(list[i]);
                }
            }
        }

        SelfUpdater.getInstance().checkUpdate();
    }

    private void submitSearch()
    {
        EditText    et          = (EditText) findViewById(R.id.editSearch);
        String      searchText  = et.getText().toString();
        // Empty text shows a toast. Text made only of spaces is not empty and is searched.
        if (searchText.isEmpty())
            AppCommon.showToast(R.string.toast_search_searchtextisempty);
        else if (searchKeyword(searchText))
        {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            // The keyboard is hidden only when searchKeyword returns true, that is, when the
            // network check passed.
            imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
        }
    }

    // 搜索关键词
    private boolean searchKeyword(String text)
    {
        // If AppHelper.checkNetwork(true) fails, the method returns false without touching the
        // history.
        if (AppHelper.checkNetwork(true))
        {
            int idx = -1;
            for (int i = 0; i < recentKeywords.size(); ++ i)
            {
                // The match is exact and case-sensitive. A keyword already in the history keeps
                // its position rather than moving to the front.
                if (text.compareTo(recentKeywords.get(i)) == 0)
                {
                    idx = i;
                    break;
                }
            }
            if (idx == -1)
                recentKeywords.add(0, text);
            // Caps the history at 10. For example, 10 stored keywords plus a new one at index 0
            // make 11, and the loop removes index 10, the oldest.
            for (int i = recentKeywords.size() - 1; i >= 10; -- i)
                recentKeywords.remove(i);
            // Joins with "\n" and no trailing separator, matching the split in onResume. A keyword
            // that contains a newline would reload as several entries.
            StringBuilder sb    = new StringBuilder("");
            boolean       comma = false;
            for ( String kw : recentKeywords)
            {
                if (comma)
                    sb.append("\n");
                comma = true;
                sb.append(kw);
            }
            SettingsStore.getInstance().setString("UI.Search.RecentlyKeyWord", sb.toString());

            Intent it = new Intent(ActBookSearch.this, ActBookSearchResult.class);
            it.putExtra("SearchText", text);
            // Opens the results screen with the keyword under the extra "SearchText", using
            // request code 4.
            startActivityForResult(it, 4);

            return true;
        }

        return false;
    }

    // Queries books whose name contains the input and shows them in the recommend grid
    private void loadRecommendBooks(String inputName)
    {
        Cursor          cursor  = null;
        AppMain.CacheDb cacheDb = AppMain.getInstance().getCacheDb();
        // With no database open, the method returns silently and the grid keeps its current rows.
        if (cacheDb.db == null)
            return;
        try
        {
            // The database lock is held while querying and reading the cursor. The finally block
            // closes the cursor and unlocks even after an exception.
            cacheDb.lock.lock();
            // Input is wrapped for a substring match and bound as a parameter, so "abc" becomes
            // "%abc%". Any % or _ typed by the user still acts as a LIKE wildcard.
            String[] args = { "%" + inputName + "%" };
            cursor = cacheDb.db.rawQuery("SELECT book.BookName, author.AuthorName FROM book, author WHERE book.AuthorID == author.AuthorID AND book.BookName LIKE ? ORDER BY book.TotalValue DESC LIMIT 100;",
                    args);
            final ArrayList<BookItem> items = new ArrayList<>();
            while (cursor.moveToNext())
            {
                BookItem item = new BookItem();
                item.info = new CacheItem();
                // filePath holds the book name and fileName holds the author name, so the library
                // comparator can be reused for the lookup.
                item.info.filePath = cursor.getString(0);
                item.info.fileName = cursor.getString(1);
                // inLibrary is true when a library entry has the same name and the same author.
                item.inLibrary = Collections.binarySearch(bookList, item.info, bookComparator) >= 0;
                items.add(item);
            }
            // Rows are built on the calling thread and handed to the adapter through postRunnable.
            // The final list is not changed after this point.
            postRunnable(new AppCommon.Task()
            {
                @Override
                public void execute()
                {
                    GridView gv = (GridView) findViewById(R.id.gvSearchRecommendList);
                    ((BookRecommendAdapter) gv.getAdapter()).setBooks(items);
                }
            });
        }
        catch (Exception ex)
        {
            // On any failure the stack trace is printed and no new rows are posted.
            ex.printStackTrace();
        }
        finally
        {
            if (cursor != null)
                cursor.close();
            cacheDb.lock.unlock();
        }
    }

    /**
     * Holds a set of blocked strings, one code point each, built once for every instance in the
     * static initializer.
     */
    public static class SearchEmojiFilter implements InputFilter
    {
        private static Set<String> blockedChars = null;
        private static Set<Object> reservedChars = null;

        /**
         * Ranges are inclusive. Overlapping ranges add nothing twice because the store is a set.
         */
        static
        {
            blockedChars = new HashSet<>();
            reservedChars = new HashSet<>();

            addEmojiRange(blockedChars, 0x1F601, 0x1F64F);
            addEmojiRange(blockedChars, 0x2702, 0x27B0);
            addEmojiRange(blockedChars, 0x1F680, 0x1F6C0);
            addEmoji(blockedChars, 0x24C2);
            addEmojiRange(blockedChars, 0x1F170, 0x1F251);
            addEmojiRange(blockedChars, 0x1F600, 0x1F636);
            addEmojiRange(blockedChars, 0x1F681, 0x1F6C5);
            addEmojiRange(blockedChars, 0x1F30D, 0x1F567);
            addEmoji(blockedChars, 0x1F004);
            addEmoji(blockedChars, 0x1F0CF);
            addEmojiRange(blockedChars, 0x1F300, 0x1F30D);
            addEmojiRange(blockedChars, 0x1F5FB, 0x1F5FF);
            addEmoji(blockedChars, 0xa9);
            addEmoji(blockedChars, 0xae);
            addEmoji(blockedChars, 0x23);
            addEmoji(blockedChars, 0x203c);
            addEmoji(blockedChars, 0x2049);
            addEmoji(blockedChars, 0x20e3);
            addEmoji(blockedChars, 0x2122);
            addEmoji(blockedChars, 0x2139);
            addEmojiRange(blockedChars, 0x2194, 0x2199);
            addEmojiRange(blockedChars, 0x21a9, 0x21aa);
            addEmojiRange(blockedChars, 0x231a, 0x231b);
            addEmojiRange(blockedChars, 0x23e9, 0x23ec);
            addEmoji(blockedChars, 0x23f0);
            addEmoji(blockedChars, 0x23f3);
            addEmojiRange(blockedChars, 0x25aa, 0x25ab);
            addEmojiRange(blockedChars, 0x25fb, 0x25fe);
            addEmojiRange(blockedChars, 0x2600, 0x26fe);
            addEmojiRange(blockedChars, 0x2934, 0x2935);
            addEmojiRange(blockedChars, 0x2b05, 0x2b07);
            addEmojiRange(blockedChars, 0x2b1b, 0x2b1c);
            addEmoji(blockedChars, 0x2b50);
            addEmoji(blockedChars, 0x2b55);
            addEmoji(blockedChars, 0x3030);
            addEmoji(blockedChars, 0x303d);
            addEmoji(blockedChars, 0x3297);
            addEmoji(blockedChars, 0x3299);
        }

        /**
         * Adds one string per code point from start to end inclusive, and nothing when start >
         * end. Code points above 0xFFFF become two-char surrogate-pair strings.
         */
        private static void addEmojiRange(Set<String> blockdedChars, int start, int end)
        {
            if (blockdedChars == null || start > end)
                return;
            for (int unicode = start; unicode <= end; ++ unicode)
                blockedChars.add(new String(new int[] {unicode}, 0, 1));
        }

        private static void addEmoji(Set<String> blockedChars, int unicode)
        {
            if (blockedChars == null)
                return;
           SearchEmojiFilter.blockedChars.add(new String(new int[] {unicode}, 0, 1));
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Compares the whole inserted source against the set. A lone blocked character is
            // dropped by returning "", while a source that also holds other characters does not
            // match and is accepted unchanged.
            if (blockedChars.contains(source.toString()))
                return "";
            else
                return source;
        }
    }

    /**
     * Pairs a search row with its library flag.
     */
    private class BookItem
    {
        public CacheItem info;
        public boolean  inLibrary;
    }

    /**
     * Backs the recommend grid. Its row list is replaced as a whole by setBooks.
     */
    private class BookRecommendAdapter extends BaseAdapter
    {
        private ArrayList<BookItem> books = new ArrayList<>();

        @Override
        public int getCount() {
            return books.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns null, so rows are read from books directly rather than through getItem.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            // Listeners are attached only when a row is inflated. Because they read the position
            // from the tag that is set on every bind, recycled rows still act on the right book.
            if (view == null)
            {
                view = LayoutInflater.from(ActBookSearch.this).inflate(R.layout.item_book_search_recommend, null);
                // Writing the name into the edit box fires onTextChanged, which reloads the
                // recommendations, before the same path as the search button runs.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Analytics.getInstance().record("UI.Click.ActBookSearch.SearchByRecommend");
                        String searchText = ((TextView)view.findViewById(R.id.tvBookName)).getText().toString();
                        ((EditText)findViewById(R.id.editSearch)).setText(searchText);
                        searchClickListener.onClick(findViewById(R.id.btnSearch));
                    }
                });
                view.findViewById(R.id.layoutBookState).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads the index from the parent's tag, so layoutBookState must be a
                        // direct child of the row root.
                        int recommendIdx = (Integer)((View)v.getParent()).getTag();
                        BookItem item = books.get(recommendIdx);
                        // A book not in the library is searched by name, while a library book
                        // opens in the reader using its name and author.
                        if (!item.inLibrary) {
                            Analytics.getInstance().record("UI.Click.ActBookSearch.SearchByRecommend");
                            String searchText = ((TextView) ((View) v.getParent()).findViewById(R.id.tvBookName)).getText().toString();
                            ((EditText) findViewById(R.id.editSearch)).setText(searchText);
                            searchClickListener.onClick(findViewById(R.id.btnSearch));
                        } else {
                            Analytics.getInstance().record("UI.Click.ActBookSearch.StartRead");
                            AppHelper.openBookRead(ActBookSearch.this, item.info.filePath, item.info.fileName);
                        }
                    }
                });
            }
            view.setTag(position);
            BookItem item = books.get(position);
            ((TextView)view.findViewById(R.id.tvBookName)).setText(item.info.filePath);
            ((TextView)view.findViewById(R.id.tvAuthor)).setText(item.info.fileName);
            // The icon reflects the inLibrary flag for this row.
            view.findViewById(R.id.vState).setBackgroundResource(item.inLibrary?R.drawable.vec_icon_localexist:R.drawable.vec_icon_search_grey);
            return view;
        }

        /**
         * Copies the given list into its own list and refreshes the grid. It is called through
         * postRunnable, so it runs on the UI thread.
         */
        public void setBooks(List<BookItem> bookItemList) {
            books.clear();
            books.addAll(bookItemList);
            notifyDataSetChanged();
            // The first call, from the empty query in onCreate, does not scroll. Later lists
            // scroll back to the top over 100 ms.
            if (firstLoad){
                firstLoad = false;
            } else {
                ((GridView) findViewById(R.id.gvSearchRecommendList)).smoothScrollToPositionFromTop(0, 0, 100);
            }
        }
    }

    /**
     * Fills the hot keyword panel off the UI thread.
     */
    private class QueryBookThread extends PriorityThread
    {
        public QueryBookThread()
        {
            super("ThreadQueryBook");

        }

        @Override
        public void run()
        {
            // Starts true, so local random keywords are shown when bit value 8 of AppConfig.flags
            // is clear, when nothing is stored, when parsing fails, or when the list comes out
            // empty.
            boolean switchToLocal = true;
            if ((AppConfig.flags & 8) != 0) {
                String cachedJson = SettingsStore.getInstance().getString("UI.HotWords.z887", "");
                if (!cachedJson.isEmpty()) {
                    switchToLocal = true;
                    try {
                        JSONObject json = new JSONObject(cachedJson);
                        // Expects an object with a "hotWords" string array and takes at most 20
                        // entries.
                        JSONArray hotWords = json.getJSONArray("hotWords");
                        final ArrayList<String> keywords = new ArrayList<>(hotWords.length());
                        for (int i = 0; i < hotWords.length(); ++i) {
                            keywords.add(hotWords.getString(i));
                            if (keywords.size() >= 20) {
                                break;
                            }
                        }
                        if (!keywords.isEmpty()) {
                            switchToLocal = false;
                            showHotKeywords(keywords);
                        }
                    } catch (Exception ignore) {
                    }
                }
                // The request only refreshes the stored JSON. Keywords shown in this run come from
                // the copy read above, so new words appear on a later run.
                if (AppHelper.checkNetwork(false)) {
                    // send request of hot keyword
                    AppMain.getInstance().getChapterCache().requestWithCache(new CachedHttpDispatcher.RequestEntry(AppConfig.getHotWordsUrl()),
                            new CachedHttpDispatcher.DispatchCallback() {
                                @Override
                                public boolean onResult(CachedHttpDispatcher.RequestEntry[] requests, int start, HttpEngine.ErrorCode code, int retcode, byte[] content, boolean fromNetwork) {
                                    // The callback returns true for a SUCCESS code and false
                                    // otherwise. A decoding or storing error after success is
                                    // ignored.
                                    boolean invalid = false;
                                    if (code == HttpEngine.ErrorCode.SUCCESS) {
                                        // 搜索热词请求
                                        try {
                                            String json = new String(content, "utf-8");
                                            SettingsStore.getInstance().setString("UI.HotWords.z887", json);
                                        } catch (Exception ignore) {
                                        }
                                        invalid = true;
                                    }
                                    return invalid;
                                }
                            }, true, 30000L, HttpEngine.RequestPriority.HIGH);
                }
            }
            if (switchToLocal) {
                loadRandomKeywords();
            }
        }

        public void loadRandomKeywords()
        {
            Cursor          cursor  = null;
            AppMain.CacheDb cacheDb = AppMain.getInstance().getCacheDb();
            // With no database, a toast is shown and no keywords are added.
            if (cacheDb.db == null)
            {
                AppCommon.showToast(R.string.toast_booklib_is_empty);
                return;
            }
            final ArrayList<String> keywords = new ArrayList<>();
            try
            {
                cacheDb.lock.lock();
                // Reads the top 100 book names by MonthValue.
                cursor = cacheDb.db.rawQuery("select bookname from book order by MonthValue desc limit 0, 100", null);
                Random  rnd = new Random(System.currentTimeMillis());
                while (cursor.moveToNext())
                {
                    // Each row is kept with probability 1/5, in query order, until 16 are
                    // collected. For example, 100 rows give about 20 picks on average, so the cap
                    // is often reached but fewer is possible.
                    if (rnd.nextInt(5) == 0)
                        keywords.add(cursor.getString(0));
                    if (keywords.size() == 16)
                        break;
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            finally
            {
                if (cursor != null)
                    cursor.close();
                cacheDb.lock.unlock();
            }
            // Runs after the finally block even when the query failed, showing whatever was
            // collected, which may be nothing.
            showHotKeywords(keywords);

        }

        public void showHotKeywords(final ArrayList<String> keywords)
        {
            // Appends chips to flHot on the UI thread without clearing existing children, so each
            // call adds more chips.
            ActBookSearch.this.postRunnable(new AppCommon.Task()
            {
                @Override
                public void execute()
                {
                    Random  rnd     = new Random(System.currentTimeMillis());
                    FlowLayout  fl  = (FlowLayout) findViewById(R.id.flHot);

                    for ( String mostKeyword : keywords )
                    {
                        View view = LayoutInflater.from(ActBookSearch.this).inflate(R.layout.composite_search_keyword, null);
                        view.setOnClickListener(keywordClickListener);
                        TextView tv = (TextView)view.findViewById(R.id.tvKeyWord);
                        // About one chip in three is styled red, and the rest orange.
                        if (rnd.nextInt(3) == 0)
                        {
                            view.setBackgroundResource(R.drawable.sel_bkg_search_keyword_red);
                            tv.setTextColor(0xffa34243);
                        }
                        else
                        {
                            view.setBackgroundResource(R.drawable.sel_bkg_search_keyword_orange);
                            tv.setTextColor(0xffb0651b);
                        }
                        tv.setText(mostKeyword);

                        fl.addView(view);
                    }
                }
            });
        }


    }
    // 数据成员
    private View.OnClickListener    keywordClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // Searches with the chip text directly, without going through submitSearch, so the
            // edit box is unchanged and the keyboard stays as it is.
            TextView    tv          = (TextView)view.findViewById(R.id.tvKeyWord);
            String      searchText  = tv.getText().toString();

            searchKeyword(searchText);
        }
    };

    // 数据成员
    private Comparator<CacheItem> bookComparator;
    /**
     * Assigned in onCreate. Grid rows call it to reuse the search button path.
     */
    private View.OnClickListener searchClickListener;
    private List<CacheItem> bookList;
    /**
     * True until setBooks is called once, which suppresses the first scroll to the top.
     */
    private boolean firstLoad = true;
    /**
     * Newest first, trimmed to 10 by searchKeyword, and mirrored in the
     * "UI.Search.RecentlyKeyWord" setting.
     */
    public ArrayList<String> recentKeywords = new ArrayList<>();
}
