package com.lorsalix.myreader.Act;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsalix.myreader.AppCommon;
import com.lorsalix.myreader.AppHelper;
import com.lorsalix.myreader.AppMain;
import com.lorsalix.myreader.JavaEngine.help.BookshelfHelp;
import com.lorsalix.myreader.JavaEngine.model.WebBookModel;
import com.lorsalix.myreader.JavaEngine.model.bean.BookInfoBean;
import com.lorsalix.myreader.JavaEngine.model.bean.BookShelfBean;
import com.lorsalix.myreader.JavaEngine.model.bean.ChapterListBean;
import com.lorsalix.myreader.JavaEngine.model.bean.SearchBookBean;
import com.lorsalix.myreader.JavaEngine.observer.SimpleObserver;
import com.lorsalix.myreader.JavaEngine.utils.BitIntentDataManager;
import com.lorsalix.myreader.R;
import com.lorsalix.myreader.core.Analytics;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * A found book's details: cover, name, author, source, intro and chapter list. Started by
 * ActBookSearchResult with "EngineType"; for the Java engine (1) with the found book as "book"
 * (a CacheItem as SearchCallback fills it), whose details and chapter list are loaded from its
 * source and the list kept in the database; for other engines with "BookName", "BookAuthor" and
 * "Source". "Add to shelf" puts it on the shelf; "Read" does too and opens the reader, a Java-engine
 * book with its chapter list handed over through BitIntentDataManager ("dataKey").
 * The lambdas of this screen stand in their own files: BookShelfSubscriber, BookInfoStepOneFunction,
 * BookInfoStepTwoFunction, BookInfoSaveTask, BookInfoTwoRunnable and BookInfoThreeRunnable.
 */
public class ActBookInfo extends ActivityEx {
    private int engineType;
    private AppCommon.CacheItem book;
    private String source;
    private final List<String> chapterNames = new ArrayList<>();
    private ArrayAdapter<String> chapterAdapter;
    private Disposable loadDisposable;

    public ActBookInfo() {
        super(ActBookInfo.class.getName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_book_info);
        adjustStatusBarSpace((LinearLayout) findViewById(R.id.caption));
        ((TextView) findViewById(R.id.labelCaption)).setText(R.string.act_book_info_name);

        Intent intent = getIntent();
        engineType = intent.getIntExtra("EngineType", 0);
        book = engineType == 1 ? (AppCommon.CacheItem) intent.getSerializableExtra("book") : null;
        if (book == null) {
            book = new AppCommon.CacheItem();
            book.filePath = intent.getStringExtra("BookName");
            book.fileName = intent.getStringExtra("BookAuthor");
            book.sizeCode = engineType;
            source = intent.getStringExtra("Source");
        }
        ((TextView) findViewById(R.id.labelBookName)).setText(book.filePath);
        ((TextView) findViewById(R.id.labelBookAuthor)).setText(book.fileName);
        ((TextView) findViewById(R.id.labelBookSource)).setText(book.publisher == null ? "" : getString(R.string.label_book_info_source, book.publisher));
        ((TextView) findViewById(R.id.labelBookBrief)).setText(book.fileType);
        if (book.coverUrl != null) {
            AppHelper.loadCoverWithGlide(com.bumptech.glide.Glide.with(this), book.coverUrl, (android.widget.ImageView) findViewById(R.id.imgBookCover));
        }

        chapterAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, chapterNames);
        ((ListView) findViewById(R.id.lvChapters)).setAdapter(chapterAdapter);
        findViewById(R.id.btnAddShelf).setOnClickListener(new AddShelfClick());
        findViewById(R.id.btnStartRead).setOnClickListener(new ReadClick());

        if (engineType == 1) {
            ((TextView) findViewById(R.id.labelChapterCount)).setText(R.string.label_book_info_loading);
            loadBook();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        showShelfState(AppMain.getInstance().getBookInfo(book.filePath, book.fileName, true) != null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loadDisposable != null) {
            loadDisposable.dispose();
        }
    }

    /** Loads the book's details, then its chapter list, from its source; the list is kept in the database. */
    private void loadBook() {
        Observable.create(BookShelfSubscriber.create(BookshelfHelp.getBookFromSearchBook(toSearchBook(book))))
                .flatMap(BookInfoStepOneFunction.getInstance())
                .flatMap(BookInfoStepTwoFunction.getInstance())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SimpleObserver<BookShelfBean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        loadDisposable = d;
                    }

                    @Override
                    public void onNext(BookShelfBean bookShelfBean) {
                        AsyncTask.execute(BookInfoSaveTask.create(bookShelfBean));
                        BookInfoBean info = bookShelfBean.getBookInfoBean();
                        List<ChapterListBean> chapters = bookShelfBean.getChapterList();
                        book.summary = info.getChapterUrl();
                        book.width = chapters.size();
                        book.language = chapters.isEmpty() ? "" : chapters.get(chapters.size() - 1).getDurChapterName();
                        if (info.getIntroduce() != null) {
                            book.fileType = info.getIntroduce();
                            ((TextView) findViewById(R.id.labelBookBrief)).setText(book.fileType);
                        }
                        chapterNames.clear();
                        for (ChapterListBean chapter : chapters) {
                            chapterNames.add(chapter.getDurChapterName());
                        }
                        chapterAdapter.notifyDataSetChanged();
                        ((TextView) findViewById(R.id.labelChapterCount)).setText(getString(R.string.label_book_info_chapters, chapters.size()));
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        ((TextView) findViewById(R.id.labelChapterCount)).setText(R.string.toast_book_info_load_fail);
                        AppCommon.showToast(R.string.toast_book_info_load_fail);
                    }
                });
    }

    private void showShelfState(boolean onShelf) {
        TextView btnAddShelf = (TextView) findViewById(R.id.btnAddShelf);
        btnAddShelf.setText(onShelf ? R.string.label_in_shelf : R.string.label_add_shelf);
        btnAddShelf.setEnabled(!onShelf);
    }

    /** Puts the book on the shelf; true when it was not there yet. */
    private boolean putOnShelf() {
        AppCommon.CacheItem item = book;
        item.sizeCode = engineType;
        item.info = new AppCommon.BookInfo();
        item.info.name = item.filePath;
        item.info.author = item.fileName;
        item.info.chapterCount = item.width;
        item.info.uuidKey = engineType == 1 ? item.title : source;
        return AppMain.getInstance().addBookShelfItem(item);
    }

    /** The found book of a row (as SearchCallback fills it) for the Java engine. */
    static SearchBookBean toSearchBook(AppCommon.CacheItem book) {
        SearchBookBean searchBook = new SearchBookBean();
        searchBook.setName(book.filePath);
        searchBook.setAuthor(book.fileName);
        searchBook.setTag(book.title);
        searchBook.setNoteUrl(book.author);
        searchBook.setOrigin(book.publisher);
        searchBook.setCoverUrl(book.coverUrl);
        searchBook.setIntroduce(book.fileType);
        return searchBook;
    }

    // lambda of BookShelfSubscriber
    static void emitBook(BookShelfBean bookShelfBean, ObservableEmitter emitter) {
        emitter.onNext(bookShelfBean);
        emitter.onComplete();
    }

    // lambda of BookInfoStepOneFunction
    static ObservableSource getBookInfo(BookShelfBean bookShelfBean) {
        return WebBookModel.getInstance().getBookInfo(bookShelfBean);
    }

    // lambda of BookInfoStepTwoFunction
    static ObservableSource getChapterList(BookShelfBean bookShelfBean) {
        return WebBookModel.getInstance().getChapterList(bookShelfBean);
    }

    // lambda of BookInfoSaveTask
    static void saveChapterList(BookShelfBean bookShelfBean) {
        AppMain.getInstance().saveChapterList(bookShelfBean.getChapterList());
    }

    /** "Add to shelf": the database work runs off the main thread (BookInfoTwoRunnable). */
    class AddShelfClick implements View.OnClickListener {
        final ActBookInfo act = ActBookInfo.this;

        @Override
        public void onClick(View v) {
            Analytics.getInstance().record("UI.Click.ActBookInfo.AddBookToShelf");
            AsyncTask.execute(BookInfoTwoRunnable.create(this));
        }
    }

    // lambda of BookInfoTwoRunnable
    static void addToShelf(AddShelfClick click) {
        final ActBookInfo act = click.act;
        final boolean added = act.putOnShelf();
        act.postRunnable(new AppCommon.Task() {
            @Override
            public void execute() {
                act.showShelfState(true);
                if (added) {
                    AppCommon.showToast(R.string.toast_add_shelf_success);
                }
            }
        });
    }

    /** "Read": puts the book on the shelf and opens the reader (BookInfoThreeRunnable). */
    class ReadClick implements View.OnClickListener {
        final ActBookInfo act = ActBookInfo.this;

        @Override
        public void onClick(View v) {
            Analytics.getInstance().record("UI.Click.ActBookInfo.StartRead"); AsyncTask.execute(BookInfoThreeRunnable.create(this));
        }
    }

    // lambda of BookInfoThreeRunnable
    static void startRead(ReadClick click) {
        final ActBookInfo act = click.act;
        act.putOnShelf();
        if (act.engineType != 1) {
            act.postRunnable(new AppCommon.Task() {
                @Override
                public void execute() {
                    AppHelper.openBookRead(act, act.book.filePath, act.book.fileName);
                }
            });
            return;
        }
        BookInfoBean bookInfoBean = new BookInfoBean();
        bookInfoBean.setName(act.book.filePath);
        bookInfoBean.setAuthor(act.book.fileName);
        bookInfoBean.setTag(act.book.title);
        bookInfoBean.setOrigin(act.book.publisher);
        bookInfoBean.setNoteUrl(act.book.author);
        bookInfoBean.setChapterList(AppMain.getInstance().getChapterList(act.book.author));
        String uqKey = String.valueOf(System.currentTimeMillis());
        BitIntentDataManager.getInstance().putData(uqKey, bookInfoBean);
        final Intent intent = new Intent(act, ActBookRead.class);
        intent.putExtra("EngineType", 1);
        intent.putExtra("BookName", act.book.filePath);
        intent.putExtra("BookAuthor", act.book.fileName);
        intent.putExtra("dataKey", uqKey);
        act.postRunnable(new AppCommon.Task() {
            @Override
            public void execute() {
                act.startActivity(intent);
            }
        });
    }
}
