package com.lorsalix.myreader.Act;

import a.a.g_2;

import com.lorsalix.myreader.JavaEngine.model.bean.BookShelfBean;

/**
 * Captures one bean at creation; every subscription passes that same bean with its emitter.
 */
final class BookLoadSubscriber implements a.a.h {
    private final BookShelfBean bean;

    private BookLoadSubscriber(BookShelfBean bookShelfBean) {
        this.bean = bookShelfBean;
    }

    public static a.a.h create(BookShelfBean bookShelfBean) {
        return new BookLoadSubscriber(bookShelfBean);
    }

    @Override
    public void subscribe(g_2 emitter) {
        ActBookRead.access$68900(this.bean, emitter);
    }
}
