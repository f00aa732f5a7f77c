/*
 * Wraps one BookShelfBean in a Runnable. Each run passes that bean to
 * ActBookShelf.saveChapterList, so the save can be handed to a scheduler or executor.
 */
package com.lorsalix.myreader.Act;

import com.lorsalix.myreader.JavaEngine.model.bean.BookShelfBean;

final class BookShelfSaveTask implements Runnable {
    private final BookShelfBean bean;

    private BookShelfSaveTask(BookShelfBean bookShelfBean) {
        this.bean = bookShelfBean;
    }

    public static Runnable create(BookShelfBean bookShelfBean) {
        return new BookShelfSaveTask(bookShelfBean);
    }

    @Override
    public void run() {
        ActBookShelf.saveChapterList(this.bean);
    }
}
