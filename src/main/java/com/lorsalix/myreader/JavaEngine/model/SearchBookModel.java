package com.lorsalix.myreader.JavaEngine.model;

import android.util.Log;

import com.lorsalix.myreader.JavaEngine.BookSourceManager;
import com.lorsalix.myreader.JavaEngine.model.bean.BookShelfBean;
import com.lorsalix.myreader.JavaEngine.model.bean.BookSourceBean;
import com.lorsalix.myreader.JavaEngine.model.bean.SearchBookBean;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import io.reactivex.Observer;
import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * Searches a keyword on every enabled book source at once, on a pool of its own. Each source that
 * answers gives one batch to loadMoreSearchBook (none when it found nothing); a source that fails
 * (an HTTP error, a page it cannot read) is skipped. When every source is done the search ends with
 * refreshFinish and loadMoreFinish (isAllInvalid: no source found anything), or with
 * searchBookError when every source failed or none is enabled. All callbacks run on the main
 * thread; those of a search started with another searchTime than the current one are dropped.
 * onRelease cancels the searches in flight and stops the pool.
 */
public class SearchBookModel {
    private static final String TAG = "SearchBookModel";
    private static final int THREADS = 20;

    private final OnSearchListener searchListener;
    private final ExecutorService executor = Executors.newFixedThreadPool(THREADS);
    private final Scheduler scheduler = Schedulers.from(executor);
    private final CompositeDisposable compositeDisposable = new CompositeDisposable();
    private final List<BookSourceBean> searchEngines = new ArrayList<>();
    private volatile long startThisSearchTime;
    private int page = 0;

    public SearchBookModel(OnSearchListener searchListener) {
        this.searchListener = searchListener;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public void setSearchTime(long searchTime) {
        this.startThisSearchTime = searchTime;
    }

    /** Takes the enabled sources afresh, for a new keyword. */
    public void searchReNew() {
        compositeDisposable.clear();
        searchEngines.clear();
        searchEngines.addAll(BookSourceManager.getInstance().getEnabledBookSource());
    }

    /**
     * Searches content on every source taken by searchReNew. Results whose book is in bookShelfS
     * (same noteUrl) are marked as the current source. fromError is accepted for the callers' form.
     */
    public void search(final String content, final long searchTime, final List<BookShelfBean> bookShelfS, final boolean fromError) {
        final List<BookSourceBean> engines = new ArrayList<>(searchEngines);
        final int[] done = new int[2]; // sources done, sources failed
        final boolean[] found = new boolean[1];
        final Throwable[] lastError = new Throwable[1];
        if (engines.isEmpty()) {
            AndroidSchedulers.mainThread().scheduleDirect(() -> {
                if (searchTime == startThisSearchTime) {
                    searchListener.searchBookError(new IllegalStateException("no enabled book source"));
                }
            });
            return;
        }
        for (final BookSourceBean source : engines) {
            WebBookModel.getInstance().searchBook(source, content, page)
                    .subscribeOn(scheduler)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<List<SearchBookBean>>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            compositeDisposable.add(d);
                        }

                        @Override
                        public void onNext(List<SearchBookBean> books) {
                            if (searchTime != startThisSearchTime || books.isEmpty()) {
                                return;
                            }
                            found[0] = true;
                            for (SearchBookBean book : books) {
                                book.setSearchTime((int) searchTime);
                                if (bookShelfS != null) {
                                    for (BookShelfBean shelfBook : bookShelfS) {
                                        if (book.getNoteUrl().equals(shelfBook.getNoteUrl())) {
                                            book.setIsCurrentSource(true);
                                        }
                                    }
                                }
                            }
                            searchListener.loadMoreSearchBook(books);
                        }

                        @Override
                        public void onError(Throwable e) {
                            Log.w(TAG, source.getBookSourceUrl() + " failed: " + e);
                            lastError[0] = e;
                            done[1]++;
                            sourceDone();
                        }

                        @Override
                        public void onComplete() {
                            sourceDone();
                        }

                        private void sourceDone() {
                            if (searchTime != startThisSearchTime || ++done[0] < engines.size()) {
                                return;
                            }
                            if (done[1] == engines.size()) {
                                searchListener.searchBookError(lastError[0]);
                            } else {
                                if (page == 0) {
                                    searchListener.refreshFinish(!found[0]);
                                }
                                searchListener.loadMoreFinish(!found[0]);
                            }
                        }
                    });
        }
    }

    /** Cancels every search in flight and stops the pool; callable from any thread. */
    public void onRelease() {
        compositeDisposable.dispose();
        executor.shutdownNow();
    }

    public interface OnSearchListener {
        int getItemCount();

        void refreshSearchBook();

        void refreshFinish(Boolean isAllInvalid);

        void loadMoreSearchBook(List<SearchBookBean> books);

        void loadMoreFinish(Boolean isAllInvalid);

        void searchBookError(Throwable error);
    }
}
