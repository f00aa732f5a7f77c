/*
 * Screen that checks every book source from BookSourceManager by searching each one for a keyword.
 * Checks run on a six-thread pool wrapped as an RxJava scheduler. Each CheckSourceTask hands its
 * subscription to resultHolder through CheckListener.onResult and calls onSearchDone when
 * finished, which starts the next unchecked source. The stop button and onDestroy cancel
 * outstanding work by clearing or disposing resultHolder.
 */
package com.lorsalix.myreader.Act;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;

import com.lorsalix.myreader.JavaEngine.BookSourceManager;
import com.lorsalix.myreader.JavaEngine.checkSource.CheckSourceTask;
import com.lorsalix.myreader.JavaEngine.model.bean.BookSourceBean;
import com.lorsalix.myreader.R;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CheckBookSourceActivity extends Activity {
    String                      keyword;
    /**
     * clear lets the holder be reused for the next search, while the dispose in onDestroy is
     * final.
     */
    io.reactivex.disposables.CompositeDisposable resultHolder = new io.reactivex.disposables.CompositeDisposable();

    private List<BookSourceBean> bookSources;
    /**
     * Index of the last source handed out. It is reset to -1 and incremented only under this
     * activity's monitor.
     */
    private int                 checkIndex;
    private ExecutorService     executor;
    private io.reactivex.Scheduler scheduler;
    /**
     * Both the pool size and the number of parallel chains that each search starts.
     */
    private int                 threadCount = 6;
    private CheckListener       listener;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_test_book_source);
        bookSources = BookSourceManager.getInstance().getAllBookSource();

        executor = Executors.newFixedThreadPool(threadCount);
        scheduler = io.reactivex.schedulers.Schedulers.from(executor);

        listener = new CheckListener() {
            @Override
            public void onSearchDone() {
                checkNextSource();
            }

            @Override
            public void onResult(io.reactivex.disposables.Disposable result) {
                resultHolder.add(result);
            }
        };


        EditText keywordText = (EditText)findViewById(R.id.editText);
        Button   checkSourcebtn = (Button)findViewById(R.id.btn_search);
        Button   stopSearch = (Button)findViewById(R.id.btn_stop_search);

        checkSourcebtn.setOnClickListener(view -> {
            String text = keywordText.getText().toString();
            // An empty field falls back to a fixed default keyword. The value is stored in the
            // field, where each task reads it when constructed.
            keyword = TextUtils.isEmpty(text) ? "\u6597\u7834\u82cd\u7a79" : text;
            startSearch();
        });
        // Only disposes the collected subscriptions. checkIndex keeps its value until the next
        // search resets it.
        stopSearch.setOnClickListener(view -> resultHolder.clear());
    }


    public void startSearch() {
        if(bookSources == null || bookSources.size() <= 0) {
            return;
        }

        // Starts threadCount chains. Each finished check pulls the next index, so at most six run
        // at once.
        // An earlier run is cancelled before the index is reset.
        resultHolder.clear();
        synchronized(this) {
            checkIndex = -1;
            for(int i = 1 ; i <= threadCount ; ++i) {
                checkNextSource();
            }
        }
    }

    /**
     * Synchronized because onSearchDone arrives from pool threads while startSearch may still be
     * starting the first chains under the same monitor. Past the last source it only logs.
     */
    private synchronized void checkNextSource() {
        ++checkIndex;
        if(checkIndex < bookSources.size()) {
            CheckSourceTask task = new CheckSourceTask(bookSources.get(checkIndex), this.keyword, scheduler, listener);
            task.startCheck();
        }
        else {
            Log.d("CheckSourceTask", "效验完毕");
        }
    }

    @Override
    protected void onDestroy() {
        // Disposed before shutdownNow, so results added after this point are disposed at once
        // while the pool threads are interrupted.
        resultHolder.dispose();
        executor.shutdownNow();
        super.onDestroy();
    }

    public interface CheckListener {
        void onSearchDone();

        void onResult(io.reactivex.disposables.Disposable result);
    }
}
