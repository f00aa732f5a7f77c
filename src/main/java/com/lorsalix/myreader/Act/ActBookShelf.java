package com.lorsalix.myreader.Act;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsalix.myreader.AppCommon;
import com.lorsalix.myreader.AppHelper;
import com.lorsalix.myreader.AppMain;
import com.lorsalix.myreader.JavaEngine.help.BookshelfHelp;
import com.lorsalix.myreader.JavaEngine.model.WebBookModel;
import com.lorsalix.myreader.JavaEngine.model.bean.BookShelfBean;
import com.lorsalix.myreader.JavaEngine.model.bean.ChapterListBean;
import com.lorsalix.myreader.JavaEngine.observer.SimpleObserver;
import com.lorsalix.myreader.R;
import com.lorsalix.myreader.UIExt.BookCacheProgressView;
import com.lorsalix.myreader.b.NoticeDialog;
import com.lorsalix.myreader.core.Analytics;
import com.lorsalix.myreader.core.SelfUpdater;
import com.lorsalix.myreader.core.SettingsStore;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

/**
 * The bookshelf: the shelf's books with their read progress. A tap opens the reader, a long tap
 * offers to remove the book. The buttons reach search, history, the book library, settings, about
 * and feedback. On the first run of a build it shows the user agreement and the channel picker.
 * On resume each Java-engine book (EngineType 1) is refreshed from its source (refreshBook), through
 * the lambdas BookShelfLoadSubscriber, BookShelfMapper and BookShelfSaveTask.
 */
public class ActBookShelf extends ActivityEx {
    /** Button id and the screen it opens. */
    private static final Object[][] SCREENS = {
            {R.id.btnSearch, ActBookSearch.class},
            {R.id.btnBookLib, ActBookLib.class},
            {R.id.btnHistory, ActBookReadHistory.class},
            {R.id.btnSetting, ActSetting.class},
            {R.id.btnAbout, ActAbout.class},
            {R.id.btnFeedback, ActFeedback.class},
    };

    private final List<AppCommon.CacheItem> books = new ArrayList<>();
    private ShelfAdapter adapter;
    private final CompositeDisposable refreshes = new CompositeDisposable();

    public ActBookShelf() {
        super(ActBookShelf.class.getName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_book_shelf);
        adjustStatusBarSpace((LinearLayout) findViewById(R.id.caption));
        ((TextView) findViewById(R.id.labelCaption)).setText(R.string.app_name);
        findViewById(R.id.btnBack).setVisibility(View.GONE);
        for (final Object[] screen : SCREENS) {
            findViewById((Integer) screen[0]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Analytics.getInstance().record("UI.Click.ActBookShelf." + ((Class<?>) screen[1]).getSimpleName());
                    // The book library (ActBookLib) lists the books of the reader's channel tag.
                    startActivity(new Intent(ActBookShelf.this, (Class<?>) screen[1]).putExtra("TagName",
                            getString("Female".equals(SettingsStore.getInstance().getString("Logic.UserSex", "Male")) ? R.string.tag_female : R.string.tag_male)));
                }
            });
        }
        adapter = new ShelfAdapter();
        ListView list = (ListView) findViewById(R.id.lvBooks);
        list.setEmptyView(findViewById(R.id.tvEmpty));
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Analytics.getInstance().record("UI.Click.ActBookShelf.ReadBook");
                AppCommon.CacheItem item = books.get(position);
                AppHelper.openBookRead(ActBookShelf.this, item.filePath, item.fileName);
            }
        });
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                confirmRemove(books.get(position));
                return true;
            }
        });

        // First run of this build: the user agreement, then the channel picker.
        SettingsStore ss = SettingsStore.getInstance();
        if (!ss.getBoolean("UI.ShowLicense" + AppCommon.buildNumber, false)) {
            ss.setBoolean("UI.ShowLicense" + AppCommon.buildNumber, true);
            Intent intent = new Intent(this, ActLicense.class);
            intent.putExtra("Name", getString(R.string.label_license_agreement));
            intent.putExtra("Url", AppCommon.licenseAgreementPaths[AppCommon.variantIndex]);
            startActivity(intent);
        }
        if (!ss.getBoolean("UI.ShowSelectSexAct" + AppCommon.buildNumber, false)) {
            startActivityForResult(new Intent(this, ActSelectSex.class), 1);
        }
    }

    @Override
    protected void onResume() {
        SelfUpdater.getInstance().checkUpdate();
        super.onResume();
        refresh();
        for (AppCommon.CacheItem item : books) {
            if (item.sizeCode == 1) {
                refreshBook(item);
            }
        }
    }

    @Override
    protected void onDestroy() {
        refreshes.dispose();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        refresh();
    }

    private void refresh() {
        books.clear();
        books.addAll(AppMain.getInstance().getBooks(false, null));
        adapter.notifyDataSetChanged();
    }

    /**
     * Loads a Java-engine book's chapter list from its source (its book info first when the row has
     * no chapter URL yet) and keeps it; a changed chapter count or latest chapter goes to its row.
     */
    private void refreshBook(final AppCommon.CacheItem item) {
        BookShelfBean bean = BookshelfHelp.getBookFromSearchBook(ActBookInfo.toSearchBook(item));
        bean.getBookInfoBean().setChapterUrl(item.summary);
        Observable chain = Observable.create(BookShelfLoadSubscriber.create(bean));
        if (TextUtils.isEmpty(item.summary)) {
            chain = chain.flatMap(BookInfoStepOneFunction.getInstance());
        }
        chain.flatMap(BookShelfMapper.getInstance())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(new Consumer<Disposable>() {
                    @Override
                    public void accept(Disposable d) {
                        refreshes.add(d);
                    }
                })
                .subscribe(new SimpleObserver<BookShelfBean>() {
                    @Override
                    public void onNext(BookShelfBean bookShelfBean) {
                        AsyncTask.execute(BookShelfSaveTask.create(bookShelfBean));
                        List<ChapterListBean> chapters = bookShelfBean.getChapterList();
                        String latest = chapters.isEmpty() ? "" : chapters.get(chapters.size() - 1).getDurChapterName();
                        if (chapters.size() != item.width || !latest.equals(item.language) || TextUtils.isEmpty(item.summary)) {
                            item.summary = bookShelfBean.getBookInfoBean().getChapterUrl();
                            item.width = item.info.chapterCount = chapters.size();
                            item.language = latest;
                            AppMain.getInstance().updateBook(item);
                            refresh();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e("MyReader.Exception", "ActBookShelf.refreshBook: " + e);
                    }
                });
    }

    // lambda of BookShelfLoadSubscriber
    static void emitBook(BookShelfBean bookShelfBean, ObservableEmitter emitter) {
        emitter.onNext(bookShelfBean);
        emitter.onComplete();
    }

    // lambda of BookShelfMapper
    static ObservableSource getChapterList(BookShelfBean bookShelfBean) {
        return WebBookModel.getInstance().getChapterList(bookShelfBean);
    }

    // lambda of BookShelfSaveTask
    static void saveChapterList(BookShelfBean bookShelfBean) {
        AppMain.getInstance().saveChapterList(bookShelfBean.getChapterList());
    }

    private void confirmRemove(final AppCommon.CacheItem item) {
        NoticeDialog.NoticeDialogBuilder builder = new NoticeDialog.NoticeDialogBuilder();
        builder.context = this;
        builder.themeResId = R.style.DialogThemeDefault;
        builder.excludedViewIds.add(R.id.layoutTitle);
        builder.excludedViewIds.add(R.id.layoutBtns);
        builder.factory = new NoticeDialog.NoticeDialogFactory() {
            @Override
            public View createView(final NoticeDialog dialog) {
                View view = LayoutInflater.from(ActBookShelf.this).inflate(R.layout.dialog_notice, null);
                ((TextView) view.findViewById(R.id.tvNoticeText)).setText(getString(R.string.dlg_remove_book, item.filePath));
                view.findViewById(R.id.btnOK).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Analytics.getInstance().record("UI.Click.ActBookShelf.RemoveBook");
                        AppMain.getInstance().deleteRemoteBook(item);
                        refresh();
                        dialog.dismiss();
                    }
                });
                view.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                return view;
            }
        };
        new NoticeDialog(builder).show();
    }

    private class ShelfAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return books.size();
        }

        @Override
        public Object getItem(int position) {
            return books.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                view = LayoutInflater.from(ActBookShelf.this).inflate(R.layout.item_book_shelf, parent, false);
            }
            AppCommon.CacheItem item = books.get(position);
            ((TextView) view.findViewById(R.id.labelBookName)).setText(item.filePath);
            ((TextView) view.findViewById(R.id.labelBookAuthor)).setText(item.fileName);
            BookCacheProgressView cacheProgress = (BookCacheProgressView) view.findViewById(R.id.vCacheProgress);
            cacheProgress.setBookName(item.filePath);
            cacheProgress.setBookAuthor(item.fileName);
            cacheProgress.invalidate();
            String progress;
            if (item.readProgress < 0) {
                progress = getString(R.string.label_shelf_unread);
            } else if (item.width > 0) {
                progress = getString(R.string.label_shelf_progress, item.readProgress + 1, item.width);
            } else {
                progress = getString(R.string.label_shelf_chapter, item.readProgress + 1);
            }
            ((TextView) view.findViewById(R.id.labelProgress)).setText(progress);
            ((TextView) view.findViewById(R.id.labelLatest)).setText(item.language);
            return view;
        }
    }
}
