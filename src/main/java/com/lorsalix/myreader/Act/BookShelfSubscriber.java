package com.lorsalix.myreader.Act;

import a.a.g_2;

import com.lorsalix.myreader.JavaEngine.model.bean.BookShelfBean;

/**
 * Each subscribe call passes the captured shelf bean and its argument to ActBookInfo$7.
 */
final class BookShelfSubscriber implements a.a.h {
    private final BookShelfBean bookShelfBean;

    private BookShelfSubscriber(BookShelfBean bookShelfBean) {
        this.bookShelfBean = bookShelfBean;
    }

    public static a.a.h create(BookShelfBean bookShelfBean) {
        return new BookShelfSubscriber(bookShelfBean);
    }

    @Override
    public void subscribe(g_2 e) {
        ActBookInfo$7.access$28800(bookShelfBean, e);
    }
}
