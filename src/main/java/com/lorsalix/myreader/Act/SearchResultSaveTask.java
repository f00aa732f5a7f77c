/*
 * A Runnable that captures one List at creation and, on each run, passes that same list to
 * ActBookSearchResult$9.access$28800.
 */
package com.lorsalix.myreader.Act;

import java.util.List;

final class SearchResultSaveTask implements Runnable {
    private final List list;

    private SearchResultSaveTask(List list) {
        this.list = list;
    }

    public static Runnable create(List list) {
        return new SearchResultSaveTask(list);
    }

    @Override
    public void run() {
       ActBookSearchResult$9.access$28800(this.list);
    }
}
