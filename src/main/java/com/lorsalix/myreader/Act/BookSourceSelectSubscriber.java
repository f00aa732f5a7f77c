package com.lorsalix.myreader.Act;

import a.a.g_2;

import com.lorsalix.myreader.JavaEngine.model.bean.BookShelfBean;

/**
 * Captures one bean at creation; every subscription receives that same bean together with its
 * emitter.
 */
final class BookSourceSelectSubscriber implements a.a.h {
    private final BookShelfBean bean;

    private BookSourceSelectSubscriber(BookShelfBean bookShelfBean) {
        this.bean = bookShelfBean;
    }

    public static a.a.h create(BookShelfBean bookShelfBean) {
        return new BookSourceSelectSubscriber(bookShelfBean);
    }

    @Override
    public void subscribe(g_2 emitter) {
        ActSelectBookSrc$a_2$1$2$1$1.access$28800(this.bean, emitter);
    }
}
