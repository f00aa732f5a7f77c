package com.lorsalix.myreader.JavaEngine.checkSource;

import android.util.Log;

import com.lorsalix.myreader.Act.CheckBookSourceActivity;
import com.lorsalix.myreader.JavaEngine.model.WebBookModel;
import com.lorsalix.myreader.JavaEngine.model.bean.BookSourceBean;
import com.lorsalix.myreader.JavaEngine.model.bean.SearchBookBean;

import java.util.List;

import io.reactivex.Observer;
import io.reactivex.Scheduler;
import io.reactivex.disposables.Disposable;

/**
 * Checks one book source by searching one keyword on it, on the given scheduler: the subscription
 * goes to listener.onResult (so the screen can cancel it), the outcome to the log, and
 * listener.onSearchDone runs once when the search succeeded or failed.
 */
public class CheckSourceTask {
    private static final String TAG = "CheckSourceTask";
    private final BookSourceBean bookSource;
    private final String keyword;
    private final Scheduler scheduler;
    private final CheckBookSourceActivity.CheckListener listener;

    public CheckSourceTask(BookSourceBean bookSource, String keyword, Scheduler scheduler, CheckBookSourceActivity.CheckListener listener) {
        this.bookSource = bookSource;
        this.keyword = keyword;
        this.scheduler = scheduler;
        this.listener = listener;
    }

    public void startCheck() {
        WebBookModel.getInstance().searchBook(bookSource, keyword, 0)
                .subscribeOn(scheduler)
                .subscribe(new Observer<List<SearchBookBean>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        listener.onResult(d);
                    }

                    @Override
                    public void onNext(List<SearchBookBean> books) {
                        Log.d(TAG, bookSource.getBookSourceName() + " " + bookSource.getBookSourceUrl() + ": "
                                + (books.isEmpty() ? "nothing found" : books.size() + " books"));
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.d(TAG, bookSource.getBookSourceName() + " " + bookSource.getBookSourceUrl() + " invalid: " + e);
                        listener.onSearchDone();
                    }

                    @Override
                    public void onComplete() {
                        listener.onSearchDone();
                    }
                });
    }
}
