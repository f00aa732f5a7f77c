/*
 * Wraps one BookShelfBean in a Runnable. Each run passes that bean to ActBookRead.saveChapterList,
 * so the save can be handed to a scheduler or executor.
 */
package com.lorsalix.myreader.Act;

import com.lorsalix.myreader.JavaEngine.model.bean.BookShelfBean;

final class BookReadSaveTask implements Runnable {
    private final BookShelfBean bean;

    private BookReadSaveTask(BookShelfBean bookShelfBean) {
        this.bean = bookShelfBean;
    }

    public static Runnable create(BookShelfBean bookShelfBean) {
        return new BookReadSaveTask(bookShelfBean);
    }

    @Override
    public void run() {
        ActBookRead.saveChapterList(this.bean);
    }
}
