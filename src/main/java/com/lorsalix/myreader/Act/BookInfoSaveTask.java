/*
 * Wraps one BookShelfBean in a Runnable whose run passes it to ActBookInfo.saveChapterList, so the
 * save can be scheduled as a deferred task.
 */
package com.lorsalix.myreader.Act;

import com.lorsalix.myreader.JavaEngine.model.bean.BookShelfBean;

final class BookInfoSaveTask implements Runnable {
    private final BookShelfBean bean;

    private BookInfoSaveTask(BookShelfBean bean) {
        this.bean = bean;
    }

    public static Runnable create(BookShelfBean bookShelfBean) {
        return new BookInfoSaveTask(bookShelfBean);
    }

    @Override
    public void run() {
        ActBookInfo.saveChapterList(this.bean);

    }
}
