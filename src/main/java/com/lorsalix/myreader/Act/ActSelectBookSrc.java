package com.lorsalix.myreader.Act;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsalix.myreader.AppCommon;
import com.lorsalix.myreader.AppConfig;
import com.lorsalix.myreader.AppHelper;
import com.lorsalix.myreader.AppMain;
import com.lorsalix.myreader.Driver.NEGInterface;
import com.lorsalix.myreader.JavaEngine.BookSourceManager;
import com.lorsalix.myreader.JavaEngine.help.BookshelfHelp;
import com.lorsalix.myreader.JavaEngine.model.WebBookModel;
import com.lorsalix.myreader.JavaEngine.model.bean.BookInfoBean;
import com.lorsalix.myreader.JavaEngine.model.bean.BookShelfBean;
import com.lorsalix.myreader.JavaEngine.model.bean.BookSourceBean;
import com.lorsalix.myreader.JavaEngine.model.bean.ChapterListBean;
import com.lorsalix.myreader.JavaEngine.model.bean.SearchBookBean;
import com.lorsalix.myreader.JavaEngine.observer.SimpleObserver;
import com.lorsalix.myreader.JavaEngine.utils.BitIntentDataManager;
import com.lorsalix.myreader.R;
import com.lorsalix.myreader.b.NoticeDialog;
import com.lorsalix.myreader.cache.CachedHttpDispatcher;
import com.lorsalix.myreader.cache.HttpEngine;
import com.lorsalix.myreader.core.SelfUpdater;
import com.lorsalix.myreader.core.SettingsStore;
import com.lorsalix.myreader.core.Analytics;
import com.lorsalix.myreader.core.PriorityThread;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class ActSelectBookSrc extends ActivityEx {

    /**
     * Stays -1 when the caller passes no EngineType extra. Only the value 1 selects the local
     * search and local set-source paths, and even then only with the JavaEngineEnable setting on.
     */
    int                 engineType = -1;
    String              bookName;
    String              author;
    String              chapterName;
    /**
     * tag, noteUrl and origin describe the book's current source. They are read from the intent
     * only when engineType is 1 and stay null otherwise.
     */
    String              tag;
    String              noteUrl;
    String              origin;
    /**
     * Read only for engine 1, defaulting to 0. The local set-source path returns it as
     * AdjustChapterIndex when no chapter in the new list has the same title as chapterName.
     */
    int                 chapterIndex;
    SourceAdapter       adapter = new SourceAdapter();
    /**
     * Rows the adapter draws, in display order. The get thread replaces the whole list in one
     * posted task instead of editing it row by row.
     */
    ArrayList<SourceItem>   items = new ArrayList<SourceItem>();



    /**
     * Static so an operation started by one instance outlives a recreation of the screen. A
     * non-null field means that operation is still running: it blocks finish(), and
     * setSourceThread also blocks further source taps. Each field is cleared by its own completion
     * callbacks, never by onDestroy.
     */
    static BookSourceThread setSourceThread = null;
    static BookSourceThread getSourceThread = null;

    /**
     * Worker thread whose anonymous subclasses hold the get and set logic. They make their UI
     * changes through the activity field instead of through the instance that created them.
     */
    class BookSourceThread extends PriorityThread{

        // The instance on screen: onCreate rebinds it after a recreation and onDestroy clears it,
        // so the thread's results reach the screen that is shown.
        protected ActSelectBookSrc activity   = ActSelectBookSrc.this;

        public BookSourceThread(String name) {
            super(name);
        }
    }

    /**
     * Only LABEL, SWITCH and NEXT rows are built in this class; getView also has layouts for the
     * other types.
     */
    enum ItemType{
        LABEL, SWITCH, ITEM, NEXT, SELECTOR, THEME_PICKER
    }

    class SourceItem{
        public ItemType type;
        public String   origin;
        public String   name;
        public String   tag;
        public String   noteUrl;
        public boolean  isCopyrightOwner;

        public SourceItem(ItemType type, String origin, String name, String tag, String noteUrl, boolean isCopyrightOwner)
        {
            this.type = ItemType.LABEL;
            this.type = type;
            this.origin = origin;
            this.name = name;
            this.tag = tag;
            this.noteUrl = noteUrl;
            this.isCopyrightOwner = isCopyrightOwner;
        }
    }

    public ActSelectBookSrc()
    {
        super(ActSelectBookSrc.class.getName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_setting);

        if( setSourceThread != null )
            setSourceThread.activity = this;
        if( getSourceThread != null )
            getSourceThread.activity = this;

        // EngineType, Author, BookName and ChapterName are always read; NoteUrl, Tag, Origin and
        // ChapterIndex are read only for engine 1. A missing author switches both server requests
        // to their author-less form.
        Intent intent   = getIntent();
        engineType      = intent.getIntExtra("EngineType", -1);
        author          = intent.getStringExtra("Author");
        bookName        = intent.getStringExtra("BookName");
        chapterName     = intent.getStringExtra("ChapterName");

        if( engineType == 1 )
        {
            noteUrl         = intent.getStringExtra("NoteUrl");
            tag             = intent.getStringExtra("Tag");
            origin          = intent.getStringExtra("Origin");
            chapterIndex    = intent.getIntExtra("ChapterIndex", 0);
        }

        // chapterName is later compared with chapter titles, so null becomes an empty string here.
        if( chapterName == null )
            chapterName = "";

        TextView labelCaption = (TextView)findViewById(R.id.labelCaption);
        if( labelCaption != null )
            labelCaption.setText(getResources().getString(R.string.act_select_book_src));

        ((GridView)findViewById(R.id.gvItems)).setAdapter(adapter);

        adjustStatusBarSpace((LinearLayout)findViewById(R.id.caption));

        // The loading layer appears at once. Only worker callbacks hide it, after the list arrives
        // or after a failure.
        findViewById(R.id.loading).setVisibility(View.VISIBLE);
        // A fetch starts only when no operation is running. After a recreation during a fetch, the
        // running get thread is kept and this instance's list stays empty until that thread posts
        // its rows. A running set thread posts no rows.
        if( setSourceThread == null && getSourceThread == null )
        {
            // Both branches build the rows in a local list first. The row order is a
            // current-source label, the SWITCH row, a smart-source section (server path only), a
            // count label, and then one NEXT row for each other source.
            getSourceThread     = new BookSourceThread("GetSourceThread") {
                @Override
                public void run() {
                    // Server path unless the caller asked for engine 1 (no engine type: the server)
                    // or the Java engine setting is off. The local search runs only for engine 1
                    // with the setting on.
                    if( engineType != 1 || !SettingsStore.getInstance().getBoolean("JavaEngineEnable", false) ) {
                        // Without an author the request carries only the book name; with one it
                        // adds author. The reply arrives later through the callback below, so this
                        // thread's run() ends before the list is ready.
                        CachedHttpDispatcher.RequestEntry request = TextUtils.isEmpty(author)? AppHelper.buildUrl("neggetwebsite?book=%s&fmt=ztext", AppConfig.SERVER, bookName) : AppHelper.buildUrl("neggetwebsite?book=%s&author=%s&fmt=ztext", AppConfig.SERVER, bookName, author);
                        AppMain.getInstance().getChapterCache().requestWithFlags(request, new CachedHttpDispatcher.DispatchCallback() {
                            @Override
                            public boolean onResult(CachedHttpDispatcher.RequestEntry[] entries, int startIndex, HttpEngine.ErrorCode errorCode, int flag, byte[] data, boolean isInLoading) {
                                if(errorCode == HttpEngine.ErrorCode.SUCCESS){
                                    try {
                                        final ArrayList<SourceItem> items = new ArrayList<SourceItem>();
                                        items.add(new SourceItem(ItemType.LABEL, null, getString(R.string.label_current_source), null, null, false));
                                        // The reply body is unpacked by inflateWithSizeHeader and
                                        // then read line by line. It has two unused lines, five
                                        // lines for the current source (origin, name, tag,
                                        // noteUrl, flag), a count, and then five lines in the same
                                        // order for each listed source.
                                        byte[] responseText = AppHelper.inflateWithSizeHeader(data);
                                        AppCommon.LineStringReader lineReader = new AppCommon.LineStringReader(responseText);

                                        // the first two lines are not used
                                        lineReader.readLine();
                                        lineReader.readLine();
                                        String  origin  = lineReader.readLine();
                                        String  name    = lineReader.readLine();
                                        // An empty origin means the smart source is current, so
                                        // its label replaces whatever name the reply carried.
                                        name = TextUtils.isEmpty(origin) ? getString(R.string.label_smart_source) : name;
                                        String  tag     = lineReader.readLine();
                                        String  noteUrl = lineReader.readLine();
                                        // Only the exact text 1 counts as true; any other text
                                        // gives false.
                                        boolean valid   = TextUtils.equals(lineReader.readLine(), "1");

                                        items.add(new SourceItem(ItemType.SWITCH, origin, name, tag, noteUrl, valid));
                                        // A count that is not a number makes parseInt throw. The
                                        // catch below turns that into a failed fetch, so no rows
                                        // are posted.
                                        int     total   = Integer.parseInt(lineReader.readLine());
                                        boolean hasSmartSource = !TextUtils.isEmpty(origin);
                                        // The smart-source row is offered only when a specific
                                        // source is current. Its origin is an empty string, and
                                        // that is what the set request sends as the website when
                                        // this row is tapped.
                                        if (hasSmartSource){
                                            items.add(new SourceItem(ItemType.LABEL, null, getString(R.string.label_smart_source), null, null, false));
                                            items.add(new SourceItem(ItemType.NEXT, "", getString(R.string.label_smart_source),  getString(R.string.label_smart_source_desc), null, false));

                                        }
                                        // The heading shows the server's total, which also counts
                                        // an entry whose row is skipped below because it matches
                                        // the current source.
                                        items.add(new SourceItem(ItemType.LABEL, null, String.format(getString(R.string.label_valid_source_list), total), null, null, false));

                                        for(int index = 0; index < total; ++index ) {
                                            String  itemOrigin  = lineReader.readLine();
                                            String  itemName    = lineReader.readLine();
                                            String  itemTag     = lineReader.readLine();
                                            String  itemNoteUrl = lineReader.readLine();
                                            boolean itemValid   = TextUtils.equals(lineReader.readLine(), "1");
                                            boolean isCopyrightOwner = false;

                                            if( itemName.isEmpty() ) {
                                                itemName = getString(R.string.widget_biquge);
                                            } else {
                                                isCopyrightOwner = itemValid;
                                            }

                                            // The current source already has the SWITCH row, so an
                                            // entry with the same origin gets no NEXT row.
                                            if( !TextUtils.equals(origin, itemOrigin) ) {
                                                if (itemTag.startsWith("http://"))
                                                    itemTag = itemTag.substring("http://".length(), itemTag.length() - 1);
                                                items.add(new SourceItem(ItemType.NEXT, itemOrigin, itemName, itemTag, itemNoteUrl, isCopyrightOwner));
                                            }
                                        }

                                        // The adapter's list changes only inside this posted task,
                                        // together with notifyDataSetChanged. The task does
                                        // nothing if onDestroy has already cleared activity.
                                        postRunnable(new AppCommon.Task() {
                                            @Override
                                            public void execute() {
                                                if (activity == null)
                                                    return;
                                                activity.items.clear();
                                                activity.items.addAll(items);
                                                activity.adapter.notifyDataSetChanged();
                                            }
                                        });
                                        AppCommon.showToast( String.format(getString(R.string.toast_get_source_success), total ));
                                    }
                                    catch (Exception e) {
                                        // A parse failure is reported the same way as a failed
                                        // request.
                                        errorCode = HttpEngine.ErrorCode.FAIL_EXCEPTION;
                                    }
                                }

                                if (errorCode != HttpEngine.ErrorCode.SUCCESS){
                                    AppCommon.showToast(R.string.toast_get_source_fail);
                                }

                                // The loading layer is hidden after success and failure alike.
                                postRunnable(new AppCommon.Task() {
                                    @Override
                                    public void execute() {
                                        if (activity != null)
                                            activity.findViewById(R.id.loading).setVisibility(View.INVISIBLE);
                                    }
                                });

                                return false;
                            }

                            @Override
                            public void onBatchEnd(CachedHttpDispatcher.RequestEntry[] entries) {
                                // getSourceThread is cleared here, after the whole request batch,
                                // not when run() returned. Until then finish() refuses, and a
                                // recreated screen starts no second fetch.
                                getSourceThread = null;
                            }
                        }, false, false, false, 0L, HttpEngine.RequestPriority.HIGH);
                    }
                    else if( engineType == 1 )
                    {
                        // The local search path runs entirely on this thread, so the finally block
                        // below is where getSourceThread is cleared.
                        try {
                            final ArrayList<SourceItem> items = new ArrayList<SourceItem>();
                            items.add(new SourceItem(ItemType.LABEL, null, getString(R.string.label_current_source), null, null, false));

                            // Each result's tag is looked up as a source URL in BookSourceManager.
                            List<SearchBookBean> searchBooks = AppMain.getInstance().getSearchBooks(bookName, author);

                            // The map is keyed by noteUrl, so results with the same noteUrl
                            // collapse into the last one seen, and iteration comes out in noteUrl
                            // order.
                            Map<String, SearchBookBean> resultMap = new TreeMap<>();
                            for(Iterator<SearchBookBean> iterator = searchBooks.iterator(); iterator.hasNext(); ){
                                SearchBookBean searchBook = iterator.next();
                                BookSourceBean bookSource = BookSourceManager.getInstance().getBookSourceByUrl(searchBook.getTag());
                                // A result whose source is unknown or disabled is dropped. Each
                                // kept result takes its source's weight for the sort below.
                                if (null != bookSource && bookSource.getEnable()){
                                    searchBook.setWeight(bookSource.getWeight());
                                    resultMap.put(searchBook.getNoteUrl(), searchBook);
                                } else {
                                    iterator.remove();
                                }
                            }

                            // The list is refilled from the map: deduplicated and in key order.
                            searchBooks.clear();
                            Set<String> keys = resultMap.keySet();
                            for(String key : keys){
                                searchBooks.add(resultMap.get(key));
                            }
                            // Sorts by weight, lowest first. Collections.sort is stable, so equal
                            // weights keep their noteUrl order. For example, weights 5, 2, 5 come
                            // out as 2, 5, 5.
                            Collections.sort(searchBooks, new Comparator() {
                                @Override
                                public int compare(Object o1, Object o2) {
                                    return compareWeight((SearchBookBean)o1, (SearchBookBean)o2);
                                }

                                private int compareWeight(SearchBookBean leftBook, SearchBookBean rightBook) {
                                    int leftWeight = leftBook.getWeight();
                                    int rightWeight = rightBook.getWeight();
                                    return leftWeight > rightWeight ? 1 : (leftWeight < rightWeight ? -1 : 0);
                                }
                            });

                            // The current source's row uses origin both as its key and as its
                            // shown name, and an empty origin is shown as the smart source. This
                            // path adds no smart-source section.
                            String  curOrigin  = origin;
                            String  curName    = origin;
                            String  curTag     = tag;
                            String  curNoteUrl = noteUrl;
                            if( TextUtils.isEmpty(curOrigin))
                                curName = getString(R.string.label_smart_source);
                            boolean curValid = TextUtils.equals("0", "1");

                            items.add(new SourceItem(ItemType.SWITCH, curOrigin, curName, curTag, curNoteUrl, curValid));
                            int total = searchBooks.size();

                            // With no results the heading shows a count of 1 instead of 0; the
                            // success toast below still reports the real total.
                            items.add(new SourceItem(ItemType.LABEL, null, String.format(getString(R.string.label_valid_source_list), total == 0 ? 1 : total), null, null, false));
                            for(int index = 0; index < total; ++index ) {
                                SearchBookBean book = searchBooks.get(index);
                                String  itemOrigin  = book.getOrigin();
                                // The origin doubles as the row's shown name, and a row whose
                                // origin matches the current one is skipped.
                                String  itemName    = book.getOrigin();
                                String  itemTag     = book.getTag();
                                String  itemNoteUrl = book.getNoteUrl();
                                boolean itemValid   = TextUtils.equals("0", "1");

                                if( !TextUtils.equals(curOrigin, itemOrigin) ) {
                                    items.add(new SourceItem(ItemType.NEXT, itemOrigin, itemName, itemTag, itemNoteUrl, itemValid));
                                }
                            }

                            postRunnable(new AppCommon.Task() {
                                @Override
                                public void execute() {
                                    if (activity == null)
                                        return;
                                    activity.items.clear();
                                    activity.items.addAll(items);
                                    activity.adapter.notifyDataSetChanged();
                                }
                            });
                            AppCommon.showToast( String.format( getString(R.string.toast_get_source_success), total) );
                        } catch (Exception e){
                            // Any exception here, for example a null result list throwing at the
                            // iterator, ends with the fail toast and no rows posted.
                            e.printStackTrace();
                            AppCommon.showToast(R.string.toast_get_source_fail);
                        } finally {
                            // The field is cleared whether or not the list was built, and before
                            // the loading layer is hidden.
                            getSourceThread = null;
                        }

                        postRunnable(new AppCommon.Task() {
                            @Override
                            public void execute() {
                                if (activity != null)
                                    activity.findViewById(R.id.loading).setVisibility(View.INVISIBLE);
                            }
                        });
                    }
                }
            };
            getSourceThread.start();
        }

        // The loading text names the running operation. When both fields are set, the
        // getting-source text wins.
        if(getSourceThread != null || setSourceThread != null ){
            View layoutLoading = findViewById(R.id.loading);
            TextView tvLoading = (TextView)layoutLoading.findViewById(R.id.tvLoading);
            tvLoading.setGravity(Gravity.CENTER);
            if( getSourceThread != null )
                tvLoading.setText(R.string.label_getting_source);
            else if( setSourceThread != null )
                tvLoading.setText(R.string.label_setting_source);
        }
    }

    @Override
    protected void onResume() {
        // The update check runs before super.onResume each time this screen resumes.
        SelfUpdater.getInstance().checkUpdate();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Clearing activity makes every later posted task skip its UI work. The static fields stay
        // set, so a recreated instance can rebind the same threads in onCreate.
        if( setSourceThread != null ) {
            setSourceThread.activity = null;
            setSourceThread.interrupt();
        }
        if( getSourceThread != null ) {
            getSourceThread.activity = null;
            getSourceThread.interrupt();
        }
        super.onDestroy();
    }

    @Override
    public void finish() {
        // While either operation runs, finish() only shows a toast naming it and the screen stays
        // open. The set-source callbacks clear setSourceThread before calling activity.finish(),
        // so their own finish gets past this check.
        if( setSourceThread != null ){
            AppCommon.showToast(R.string.label_setting_source);
        } else if ( getSourceThread != null ){
            AppCommon.showToast(R.string.label_getting_source);
        } else {
            super.finish();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back is routed through finish() so the running-operation check applies; returning true
        // consumes the key.
        if( keyCode == KeyEvent.KEYCODE_BACK ) {
            finish();
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * Draws items by position. Each view's tag carries its row, so the shared clickListener can
     * tell which source was tapped.
     */
    class SourceAdapter extends BaseAdapter {

        private SourceAdapter() {}

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns null; getView and the click listener read rows from items and from view tags
            // instead.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            SourceItem  item    = items.get(position);
            View        view    = convertView;

            if( view == null || view.getTag() != item.type ) {

                if( item.type == ItemType.LABEL ) {
                    view =  LayoutInflater.from(ActSelectBookSrc.this).inflate(R.layout.item_setting_label, null);
                }
                else if( item.type == ItemType.SWITCH ){
                    view =  LayoutInflater.from(ActSelectBookSrc.this).inflate(R.layout.item_setting_switch, null);
                }
                else if( item.type == ItemType.ITEM ){
                    view =  LayoutInflater.from(ActSelectBookSrc.this).inflate(R.layout.item_setting_item, null);
                }
                else if( item.type == ItemType.NEXT ){
                    view =  LayoutInflater.from(ActSelectBookSrc.this).inflate(R.layout.item_setting_next_ex, null);
                }
                else if( item.type == ItemType.SELECTOR ){
                    view =  LayoutInflater.from(ActSelectBookSrc.this).inflate(R.layout.item_setting_selector, null);
                }
                else if( item.type == ItemType.THEME_PICKER ){
                    view =  LayoutInflater.from(ActSelectBookSrc.this).inflate(R.layout.item_setting_theme_picker, null);
                }
                else{
                    view = LayoutInflater.from(ActSelectBookSrc.this).inflate(R.layout.item_setting_label, null);
                }
            }

            // The tag is set to the SourceItem itself, which clickListener casts back when a row
            // is tapped.
            view.setTag(item);
            view.findViewById(R.id.SettingLayout).setOnClickListener(clickListener);

            ((TextView)view.findViewById(R.id.labelName)).setText(item.name);

            // The SWITCH row only displays the current source: its box is always checked and
            // cannot be toggled.
            if( item.type == ItemType.SWITCH ) {
                CheckBox checkBox = (CheckBox) view.findViewById(R.id.cbtnState);
                checkBox.setChecked(true);
                checkBox.setEnabled(false);
            }
            else if( item.type == ItemType.NEXT )
            {
                if ( item.isCopyrightOwner ) {
                    TextView tvLabel = (TextView)view.findViewById(R.id.label);
                    tvLabel.setText(getString(R.string.label_copyright_owner_src));
                } else  {
                    TextView tvLabel = (TextView)view.findViewById(R.id.label);
                    tvLabel.setText("");
                }

                TextView tvLabelDesc = (TextView)view.findViewById(R.id.labelDesc);
                // The tag is shown as a description line, and that line is removed from the layout
                // when the tag is empty.
                if (!TextUtils.isEmpty(item.tag)){
                    tvLabelDesc.setVisibility(View.VISIBLE);
                    tvLabelDesc.setText(item.tag);
                } else {
                    tvLabelDesc.setVisibility(View.GONE);
                }
            }

            return view;
        }

        /**
         * Only NEXT rows react to taps; label and switch rows do nothing.
         */
        private View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final SourceItem tag = (SourceItem)view.getTag();
                if( tag.type == ItemType.NEXT )
                {
                    // While a source change is running, another tap only repeats the
                    // setting-source toast.
                    if( setSourceThread != null ){
                        AppCommon.showToast(R.string.label_setting_source);
                        return;
                    }

                    // Stops here when checkNetwork reports false.
                    if( !AppHelper.checkNetwork(true) ){
                        return;
                    }

                    if (tag.isCopyrightOwner){
                        NoticeDialog.NoticeDialogBuilder dialogBuilder = new NoticeDialog.NoticeDialogBuilder();
                        dialogBuilder.context = ActSelectBookSrc.this;
                        dialogBuilder.themeResId = R.style.DialogThemeDefault;
                        dialogBuilder.excludedViewIds.add(R.id.layoutTitle);
                        dialogBuilder.excludedViewIds.add(R.id.layoutBtns);
                        dialogBuilder.factory = new NoticeDialog.NoticeDialogFactory() {
                            @Override
                            public View createView(final NoticeDialog dialog) {
                                View rootView = LayoutInflater.from(ActSelectBookSrc.this).inflate(R.layout.dialog_notice, null);

                                // Opens noteUrl if present, otherwise the tag, otherwise the fixed
                                // fallback address passed to openBrowser.
                                final String url = !TextUtils.isEmpty(tag.noteUrl) ? tag.noteUrl : tag.tag;
                                TextView tvNoticeText = (TextView)rootView.findViewById(R.id.tvNoticeText);
                                tvNoticeText.setText(String.format(getString(R.string.label_open_src_page_4), tag.name));

                                Button btnOK = (Button) rootView.findViewById(R.id.btnOK);
                                btnOK.getPaint().setFakeBoldText(true);
                                btnOK.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Analytics.getInstance().record("UI.Click.ActSelectBookSrc.OpenCopyrightOwner.OK");
                                        AppHelper.openBrowser(ActSelectBookSrc.this, !TextUtils.isEmpty(url) ? url : "http://www.qu.la");
                                        dialog.dismiss();
                                    }
                                });

                                Button btnCancel = (Button) rootView.findViewById(R.id.btnCancel);
                                btnCancel.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Analytics.getInstance().record("UI.Click.ActBookRead.OpenCopyrightOwner.Cancel");
                                        dialog.dismiss();
                                    }
                                });
                                return rootView;
                            }
                        };

                        NoticeDialog changeSrcDlg = new NoticeDialog(dialogBuilder);
                        changeSrcDlg.setCancelable(false);
                        changeSrcDlg.show();
                    } else {
                        // Every other row goes through a confirmation dialog, and its OK button
                        // starts the source change.
                        NoticeDialog.NoticeDialogBuilder dialogBuilder = new NoticeDialog.NoticeDialogBuilder();
                        dialogBuilder.context = ActSelectBookSrc.this;
                        dialogBuilder.themeResId = R.style.DialogThemeDefault;
                        dialogBuilder.excludedViewIds.add(R.id.layoutTitle);
                        dialogBuilder.excludedViewIds.add(R.id.layoutBtns);
                        dialogBuilder.factory = new NoticeDialog.NoticeDialogFactory() {
                            @Override
                            public View createView(final NoticeDialog dialog) {
                                View rootView = LayoutInflater.from(ActSelectBookSrc.this).inflate(R.layout.dialog_notice, null);
                                TextView tvNoticeText = (TextView) rootView.findViewById(R.id.tvNoticeText);
                                tvNoticeText.setText(R.string.label_change_source_warning);
                                Button btnOK = (Button) rootView.findViewById(R.id.btnOK);
                                btnOK.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Analytics.getInstance().record("UI.Click.ChangeBookSource.OK");
                                        // The loading layer is shown with the setting-source text
                                        // before the thread starts, so the change shows as in
                                        // progress at once.
                                        View layoutLoading = findViewById(R.id.loading);
                                        layoutLoading.setVisibility(View.VISIBLE);
                                        TextView tvLoading = (TextView) layoutLoading.findViewById(R.id.tvLoading);
                                        tvLoading.setGravity(Gravity.CENTER);
                                        tvLoading.setText(R.string.label_setting_source);

                                        // Assigned before start(), so from this point the tap
                                        // guard and finish() treat the change as running.
                                        setSourceThread = new BookSourceThread("SetSourceThread") {
                                            @Override
                                            public void run() {
                                                if (engineType != 1 || !SettingsStore.getInstance().getBoolean("JavaEngineEnable", false)) {
                                                    // On the server path the server is asked to switch
                                                    // the book to tag.origin, using the same
                                                    // author-optional form as the fetch.
                                                    CachedHttpDispatcher.RequestEntry request = TextUtils.isEmpty(author) ? AppHelper.buildUrl("negsetwebsite?book=%s&website=%s&fmt=ztext", AppConfig.SERVER, bookName, tag.origin) : AppHelper.buildUrl("negsetwebsite?book=%s&author=%s&website=%s&fmt=ztext", AppConfig.SERVER, bookName, author, tag.origin);
                                                    AppMain.getInstance().getChapterCache().requestWithFlags(request, new CachedHttpDispatcher.DispatchCallback() {

                                                        // Set once the server accepts the switch. onBatchEnd
                                                        // then leaves the cleanup to the chapter-list
                                                        // onFinish.
                                                        private boolean loaded = false;

                                                        @Override
                                                        public boolean onResult(CachedHttpDispatcher.RequestEntry[] requests, int errorFlag, HttpEngine.ErrorCode errorCode, int cacheFlag, byte[] data, boolean isInLoading) {
                                                            if (errorCode != HttpEngine.ErrorCode.SUCCESS) {
                                                                AppCommon.showToast(R.string.toast_set_source_fail);
                                                            }
                                                            else {
                                                                loaded = true;

                                                                AppCommon.CacheItem info = new AppCommon.CacheItem();
                                                                info.filePath = bookName;
                                                                info.fileName = author;
                                                                // The book's cached data, keyed by book name and
                                                                // author, is dropped before the chapter list is
                                                                // loaded again.
                                                                AppMain.getInstance().deleteBookCache(info);

                                                                final boolean adjustChahpterIndex = true;
                                                                AppHelper.loadChapterList(AppConfig.SERVER, bookName, author, new AppHelper.ChapterListCallback() {
                                                                    // Stays -1 unless a chapter list arrives while
                                                                    // engineStatus is 0; in that case the caller
                                                                    // receives -1 as AdjustChapterIndex.
                                                                    private int      matchedChapterIndex = -1;

                                                                    @Override
                                                                    public void onChapterList(CachedHttpDispatcher.RequestEntry request, ArrayList<Pair<String, String>> chapters, boolean isInLoading) {
                                                                        String[] itemNames = new String[chapters.size()];
                                                                        int index = 0;
                                                                        for( Pair<String, String> item : chapters )
                                                                            itemNames[index++] = item.first;
                                                                        // The match is computed only when engineStatus is 0.
                                                                        // Each call recomputes from the list it receives, so
                                                                        // the last list delivered decides the index.
                                                                        if( AppMain.engineStatus == 0 )
                                                                            matchedChapterIndex = NEGInterface.FindSimlarestChapterIndex(itemNames, chapterName);
                                                                    }

                                                                    @Override
                                                                    public void onFinish() {
                                                                        // Cleared before the posted task so that
                                                                        // activity.finish() inside it gets past the
                                                                        // running-operation check.
                                                                        setSourceThread = null;
                                                                        postRunnable(new AppCommon.Task() {
                                                                            @Override
                                                                            public void execute() {
                                                                                Intent intent = new Intent();
                                                                                intent.putExtra("AdjustChapterIndex", matchedChapterIndex);
                                                                                if (activity != null) {
                                                                                    // Hands AdjustChapterIndex back to the caller with
                                                                                    // result code 104. The success toast below is shown
                                                                                    // even when the screen is already gone.
                                                                                    activity.setResult(104, intent);
                                                                                    activity.finish();
                                                                                }
                                                                                AppCommon.showToast(R.string.toast_set_source_success);
                                                                            }
                                                                        });
                                                                    }
                                                                }, adjustChahpterIndex, false, HttpEngine.RequestPriority.HIGH);
                                                            }

                                                            return false;
                                                        }

                                                        @Override
                                                        public void onBatchEnd(CachedHttpDispatcher.RequestEntry[] requests) {
                                                            // Runs after a failed switch, when loaded is false,
                                                            // to clear the thread and hide the loading layer. On
                                                            // success the chapter-list callback does both.
                                                            if (!loaded) {
                                                                setSourceThread = null;
                                                                postRunnable(new AppCommon.Task() {
                                                                    @Override
                                                                    public void execute() {
                                                                        if (activity != null)
                                                                            activity.findViewById(R.id.loading).setVisibility(View.INVISIBLE);
                                                                    }
                                                                });
                                                            }
                                                        }
                                                    }, false, false, false, 0L, HttpEngine.RequestPriority.HIGH);
                                                }
                                                else if (engineType == 1) {
                                                    // On the local path the tapped row becomes a search
                                                    // result and then a bookshelf entry, and the book
                                                    // info and chapter list are fetched for it in turn.
                                                    SearchBookBean book = new SearchBookBean();
                                                    book.setAuthor(author);
                                                    book.setName(bookName);
                                                    book.setIsCurrentSource(false);
                                                    book.setNoteUrl(tag.noteUrl);
                                                    // For rows from the local list, tag.name holds the
                                                    // origin, because that path uses the origin as the
                                                    // shown name.
                                                    book.setOrigin(tag.name);
                                                    book.setSearchTime((int)System.currentTimeMillis());
                                                    book.setTag(tag.tag);
                                                    final BookShelfBean bookShelf = BookshelfHelp.getBookFromSearchBook(book);
                                                    // The work runs on the io scheduler and the observer
                                                    // runs on the Android main thread, so
                                                    // saveBookToShelf can touch views directly.
                                                    Observable.create((ObservableEmitter<BookShelfBean> emitter) -> {
                                                                emitter.onNext(bookShelf);
                                                                emitter.onComplete();
                                                            })
                                                            .flatMap(bean -> WebBookModel.getInstance().getBookInfo(bean))
                                                            .flatMap(bean -> WebBookModel.getInstance().getChapterList(bean))
                                                            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                                                            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                                                            .subscribe(new SimpleObserver() {
                                                                @Override
                                                                public void onNext(Object obj) {
                                                                    saveBookToShelf((BookShelfBean)obj);
                                                                }

                                                                public void saveBookToShelf(final BookShelfBean bookShelfBean) {
                                                                    try {
                                                                        // Cleared first so the activity.finish() below gets
                                                                        // past the running-operation check, and so a failure
                                                                        // here still allows another tap.
                                                                        setSourceThread = null;
                                                                        // The new chapter list is saved on a background
                                                                        // task; the rest of this method does not wait for
                                                                        // it.
                                                                        AsyncTask.execute(() -> AppMain.getInstance().saveChapterList(bookShelfBean.getChapterList()));
                                                                        final int[] newChapterIndex = new int[1];
                                                                        // 如果bookShelfBean对应的书不在目录中,则显示错误提示并且返回,不添加这本书
                                                                        AppMain main = AppMain.getInstance();
                                                                        // Removes the old chapter list using the intent's
                                                                        // noteUrl and the old cache using this activity's
                                                                        // tag field. Inside this method the bare name tag
                                                                        // means the tapped row, which is why
                                                                        // ActSelectBookSrc.this.tag is written out.
                                                                        main.deleteChapterList(noteUrl);
                                                                        BookshelfHelp.deleteBookCache(bookName, ActSelectBookSrc.this.tag);
                                                                        List<ChapterListBean> chapterList = bookShelfBean.getBookInfoBean().getChapterList();
                                                                        if (chapterList != null && chapterList.size() > 0){
                                                                            // The match is on exact title only, and -1 means
                                                                            // none. For example, titles Ch1, Ch2, Ch3 with
                                                                            // chapterName Ch2 give 1; if Ch2 is absent, the
                                                                            // intent's ChapterIndex is returned instead.
                                                                            newChapterIndex[0] = -1;
                                                                            for (int index = 0; index < chapterList.size(); index++){
                                                                                if ( chapterList.get(index).getDurChapterName().equals(chapterName) ){
                                                                                    newChapterIndex[0] = index;
                                                                                    break;
                                                                                }
                                                                            }

                                                                            BookInfoBean bookInfo = bookShelfBean.getBookInfoBean();
                                                                            // The book record is updated as follows: tag.tag
                                                                            // goes into title, tag.name into publisher and
                                                                            // tag.noteUrl into author. The book name and author
                                                                            // go into filePath and fileName, and the info's
                                                                            // chapter URL goes into summary.
                                                                            AppCommon.CacheItem param = new AppCommon.CacheItem();
                                                                            param.title = tag.tag;
                                                                            param.publisher = tag.name;
                                                                            param.author = tag.noteUrl;
                                                                            param.filePath = bookName;
                                                                            param.fileName = author;
                                                                            param.sizeCode = 1;
                                                                            param.summary = bookInfo.getChapterUrl();
                                                                            // Cover and intro overwrite the record only when
                                                                            // they are non-empty.
                                                                            if (!TextUtils.isEmpty(bookInfo.getCoverUrl()))
                                                                                param.coverUrl = bookInfo.getCoverUrl();
                                                                            if (!TextUtils.isEmpty(bookInfo.getIntroduce()))
                                                                                param.fileType = bookInfo.getIntroduce();
                                                                            // The newest chapter's title is stored; the list is
                                                                            // known to be non-empty in this branch.
                                                                            param.language = chapterList.get(chapterList.size() - 1).getDurChapterName();
                                                                            main.updateBook(param);
                                                                            if (activity != null)
                                                                                activity.findViewById(R.id.loading).setVisibility(View.INVISIBLE);
                                                                            AppCommon.showToast(R.string.toast_set_source_success);

                                                                            // The current time in milliseconds serves as a key.
                                                                            // The BookInfoBean is stored in BitIntentDataManager
                                                                            // under it, and only the key travels in the intent
                                                                            // as dataKey.
                                                                            String bookKey = String.valueOf(System.currentTimeMillis());
                                                                            Intent intent = new Intent();
                                                                            intent.putExtra("AdjustChapterIndex", newChapterIndex[0] != -1 ? newChapterIndex[0] : chapterIndex);
                                                                            intent.putExtra("dataKey", bookKey);
                                                                            BitIntentDataManager.getInstance().putData(bookKey, bookShelfBean.getBookInfoBean());
                                                                            if (activity != null) {
                                                                                activity.setResult(104, intent);
                                                                                activity.finish();
                                                                            }
                                                                        } else {
                                                                            // An empty or missing chapter list ends with the
                                                                            // fail toast and no result. The screen stays open,
                                                                            // and setSourceThread is already cleared.
                                                                            AppCommon.showToast(R.string.toast_get_source_fail);
                                                                            if (activity != null)
                                                                                activity.findViewById(R.id.loading).setVisibility(View.INVISIBLE);
                                                                        }
                                                                    }
                                                                    catch (Exception e){
                                                                        // Any exception while saving ends with the set-fail
                                                                        // toast and the loading layer hidden.
                                                                        e.printStackTrace();
                                                                        AppCommon.showToast(R.string.toast_set_source_fail);
                                                                        if (activity != null)
                                                                            activity.findViewById(R.id.loading).setVisibility(View.INVISIBLE);
                                                                    }
                                                                }

                                                                @Override
                                                                public void onError(Throwable e) {
                                                                    e.printStackTrace();
                                                                    // An error anywhere in the info or chapter-list
                                                                    // chain clears the thread, shows the fail toast and
                                                                    // hides the loading layer.
                                                                    setSourceThread = null;
                                                                    AppCommon.showToast(R.string.toast_get_source_fail);
                                                                    if (activity != null)
                                                                        activity.findViewById(R.id.loading).setVisibility(View.INVISIBLE);
                                                                }
                                                            });
                                                }
                                            }
                                        };
                                        setSourceThread.start();

                                        // The confirmation dialog closes right away; the loading
                                        // layer shows progress from here on.
                                        dialog.dismiss();
                                    }
                                });

                                Button btnCancel = (Button) rootView.findViewById(R.id.btnCancel);
                                btnCancel.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Analytics.getInstance().record("UI.Click.ChangeBookSource.Cancel");
                                        dialog.dismiss();
                                    }
                                });
                                return rootView;
                            }
                        };

                        NoticeDialog changeSrcDlg = new NoticeDialog(dialogBuilder);
                        changeSrcDlg.setCancelable(false);
                        changeSrcDlg.show();
                    }
                }
            }
        };
    }




}
