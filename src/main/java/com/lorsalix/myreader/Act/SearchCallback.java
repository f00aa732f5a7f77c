/*
 * Receives SearchBookModel callbacks and writes into the package-visible state of an
 * ActBookSearchResult. Each page from loadMoreSearchBook is merged into the activity's
 * searchResults: books with the same name and author are joined, and new ones are inserted by how
 * closely they match the keyword. loadMoreFinish converts searchResults into CacheItems, replaces
 * matching entries in resultBooks and calls waitAndMerge; searchBookError leaves that conversion
 * to waitAndMerge. The newEngineDone, interruptFlag and javaEngineDone flags set here decide
 * whether waitAndMerge acts, waits and merges.
 */
package com.lorsalix.myreader.Act;

import android.text.TextUtils;
import android.util.Log;

import com.lorsalix.myreader.AppCommon;
import com.lorsalix.myreader.AppHelper;
import com.lorsalix.myreader.AppMain;
import com.lorsalix.myreader.JavaEngine.model.SearchBookModel;
import com.lorsalix.myreader.JavaEngine.model.bean.SearchBookBean;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * One instance per search, created in searchWithNewEngine; getItemCount and refreshSearchBook do
 * nothing here.
 */
class SearchCallback implements SearchBookModel.OnSearchListener{
    final String keyword;
    /**
     * Start time of the search, used only to log elapsed seconds.
     */
    final long startTime;
    final ActBookSearchResult activity;
    /**
     * The list created by searchWithNewEngine for this search; cleared and refilled with
     * CacheItems on each loadMoreFinish.
     */
    final ArrayList mergedBooks;

    SearchCallback(ActBookSearchResult activity, long startTime, ArrayList mergedBooks, String keyword) {
        this.activity = activity;
        this.startTime = startTime;
        this.mergedBooks = mergedBooks;
        this.keyword = keyword;
    }

    @Override
    public int getItemCount() {
        return 0;
    }

    @Override
    public void refreshSearchBook() {

    }

    @Override
    public void refreshFinish(Boolean isAll) {
        Log.d( SearchBookBean.class.getSimpleName(), "All BookSource Analysis Finish" );
    }

    @Override
    public void loadMoreFinish(Boolean isAll) {
                // Marks the engine finished, so waitAndMerge acts even when resultBooks is still
                // empty.
                activity.newEngineDone.set( true );
                // Every source is done: waitAndMerge need not wait, and a repeated finish starts
                // from an empty list instead of adding the same books again.
                activity.interruptFlag.set( true );
                mergedBooks.clear();
                // Logs the number of collected books and the whole seconds since startTime; a
                // start 12500 ms ago logs 12.
                Log.d( SearchBookBean.class.getSimpleName(),
                        String.format( "Current Page Analysis Finish Search For %d Books , Search Available: %d", activity.searchResults.size(), (System.currentTimeMillis() - startTime ) / 1000 ) );

                // Books for which showBookForbidDialog returns true, and entries whose name
                // contains the not-found text, are left out. sizeCode 1 marks the rest as
                // Java-engine data for getView and the click handler.
                for( SearchBookBean book : activity.searchResults ) {
                    if( !AppHelper.showBookForbidDialog( book.getName(), book.getAuthor(), (ActivityEx) null ) &&
                            !book.getName().contains( "没有找到你要的内容" ) ) {
                        AppCommon.CacheItem item = new AppCommon.CacheItem();
                        item.filePath = book.getName();
                        item.fileName = book.getAuthor();
                        item.fileType = book.getIntroduce();
                        item.coverUrl = book.getCoverUrl();
                        item.title = book.getTag();
                        item.isbn = book.getKind();
                        item.author = book.getNoteUrl();
                        item.publisher = book.getOrigin();
                        item.sizeCode = 1; // 1 表示 java引擎 的数据
                        item.tags = book.getOriginUrls();
                        mergedBooks.add( item );
                    }
                }

                // 化简，使用新数据替换旧数据
                if (activity.resultBooks.size() > 0) {
                    for (AppCommon.CacheItem newBook : (ArrayList<AppCommon.CacheItem>)mergedBooks) {
                        Iterator it = activity.resultBooks.iterator();
                        while (it.hasNext()) {
                            AppCommon.CacheItem oldBook = (AppCommon.CacheItem) it.next();
                            if (oldBook.filePath.equals(newBook.filePath) &&
                                    oldBook.fileName.equals(newBook.fileName)) {
                                it.remove();
                            }
                        }
                    }
                }
                activity.resultBooks.addAll(mergedBooks);

                // Set after resultBooks is updated, so waitAndMerge skips its own merge. Any wait
                // it schedules ends at once because interruptFlag is already set.
                activity.javaEngineDone.set(true);
                activity.waitAndMerge(activity.interruptFlag);
            }

    @Override
    public void loadMoreSearchBook(List<SearchBookBean> books) {
                // Each page marks the engine as not finished again, so waitAndMerge ignores an
                // empty resultBooks until loadMoreFinish or searchBookError runs.
                activity.newEngineDone.set( false );
                AsyncTask.execute(() -> AppMain.getInstance().cacheSearchBooks(books));

                String searchKey = keyword;
                // dataS is a new list holding the same bean objects, so the source and cover
                // merging below changes beans already in searchResults before the swap at the end.
                List<SearchBookBean>            dataS = new ArrayList<>(activity.searchResults);
                List<SearchBookBean>            dataT = new ArrayList<>();

                // The first page is taken as it is, with no empty name or author check and no
                // merging.
                if (dataS.size() == 0) {
                    dataS.addAll(books);
                } else {
                    for (SearchBookBean bean : books) {
                        // On later pages, books without a name or author are dropped.
                        if (TextUtils.isEmpty(bean.getName()) || TextUtils.isEmpty(bean.getAuthor())) {
                            continue;
                        }

                        boolean hasMerged = false;
                        for ( int i = 0, size = dataS.size(); i < size; ++i) {
                            SearchBookBean searchBookBean = dataS.get(i);

                            // A match on both name and author adds the new bean's tag as an origin
                            // URL to the existing entry, and fills in its cover and introduction
                            // where those are empty.
                            if (TextUtils.equals(bean.getName(), searchBookBean.getName())
                                    && TextUtils.equals(bean.getAuthor(), searchBookBean.getAuthor())) {
                                //合并源
                                searchBookBean.addOriginUrl(bean.getTag());

                                if (!TextUtils.isEmpty(bean.getCoverUrl())
                                        && TextUtils.isEmpty(searchBookBean.getCoverUrl())) {
                                    searchBookBean.setCoverUrl(bean.getCoverUrl());
                                }
                                //使用常用格式的封面
                                if (!TextUtils.isEmpty(bean.getCoverUrl())
                                        && (!searchBookBean.getCoverUrl().contains("jpg") && !searchBookBean.getCoverUrl().contains("png"))) {
                                    searchBookBean.setCoverUrl(bean.getCoverUrl());
                                }

                                if (!TextUtils.isEmpty(bean.getIntroduce()) && TextUtils.isEmpty(searchBookBean.getIntroduce())) {
                                    searchBookBean.setIntroduce(bean.getIntroduce());
                                }

                                hasMerged = true;
                                break;
                            }
                        }

                        if (!hasMerged) {
                            dataT.add(bean);
                        }
                    }

                    // Unmatched books are placed by relevance. An exact name match goes before the
                    // first entry whose name is not the key. An exact author or partial match goes
                    // before the first entry that matches neither name nor author exactly.
                    // Anything else, or a book with no such entry, is appended.
                    for (SearchBookBean bean : dataT) {
                        // For example, with key X and names [X, X, Y], a new book named X goes in
                        // at index 2, before Y; with names [X, X] no insertion point is found, the
                        // size is unchanged, and it is appended.
                        int size = dataS.size();
                        if (TextUtils.equals(searchKey, bean.getName())) {
                            for (int i = 0; i < dataS.size(); ++i) {
                                if (!TextUtils.equals(searchKey, dataS.get(i).getName())) {
                                    dataS.add(i, bean);
                                    break;
                                }
                            }
                        } else if (TextUtils.equals(searchKey, bean.getAuthor())) {
                            for (int i = 0; i < dataS.size(); ++i) {
                                if (!TextUtils.equals(searchKey, dataS.get(i).getName())
                                        && !TextUtils.equals(searchKey, dataS.get(i).getAuthor())) {
                                    dataS.add(i, bean);
                                    break;
                                }
                            }
                        } else if (bean.getName().contains(searchKey) || bean.getAuthor().contains(searchKey)) {
                            for (int i = 0; i < dataS.size(); ++i) {
                                if (!TextUtils.equals(searchKey, dataS.get(i).getName())
                                        && !TextUtils.equals(searchKey, dataS.get(i).getAuthor())) {
                                    dataS.add(i, bean);
                                    break;
                                }
                            }
                        } else {
                            dataS.add(bean);
                        }
                        if (dataS.size() == size) {
                            dataS.add(bean);
                        }
                    }
                }
                // searchResults is replaced only after the whole page has been placed.
                activity.searchResults.clear();
                activity.searchResults.addAll(dataS);
            }

    @Override
    public void searchBookError(Throwable error) {
                // On error, waitAndMerge still runs so the page shows what was collected;
                // javaEngineDone is false so it merges searchResults itself. The engine is done,
                // so an error before any page still ends the loading.
                activity.javaEngineDone.set(false);
                activity.newEngineDone.set(true);
                activity.interruptFlag.set(true);
                activity.waitAndMerge(activity.interruptFlag);
            }
}
