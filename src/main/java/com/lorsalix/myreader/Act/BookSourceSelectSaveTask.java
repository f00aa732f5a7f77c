/*
 * Wraps one BookShelfBean in a Runnable. Each run passes that same bean to
 * ActSelectBookSrc$a_2$1$2$1$1$2.access$28800, so the call can be handed to a scheduler or
 * executor.
 */
package com.lorsalix.myreader.Act;

import com.lorsalix.myreader.JavaEngine.model.bean.BookShelfBean;

final class BookSourceSelectSaveTask implements Runnable {
    private final BookShelfBean bean;

    private BookSourceSelectSaveTask(BookShelfBean bookShelfBean) {
        this.bean = bookShelfBean;
    }

    public static Runnable create(BookShelfBean bookShelfBean) {
        return new BookSourceSelectSaveTask(bookShelfBean);
    }

    @Override
    public void run() {
        ActSelectBookSrc$a_2$1$2$1$1$2.access$28800(this.bean);
    }
}
