package com.lorsalix.myreader.Act;

import a.a.g_2;

import com.lorsalix.myreader.JavaEngine.model.bean.BookShelfBean;

/**
 * Captures one bean at creation; every subscription passes that same bean with its emitter.
 */
final class BookShelfLoadSubscriber implements a.a.h {
    private final BookShelfBean bean;

    private BookShelfLoadSubscriber(BookShelfBean bookShelfBean) {
        this.bean = bookShelfBean;
    }

    public static a.a.h create(BookShelfBean bookShelfBean) {
        return new BookShelfLoadSubscriber(bookShelfBean);
    }

    @Override
    public void subscribe(g_2 emitter) {
        ActBookShelf$a_2$2$1.access$28800(this.bean, emitter);
    }
}
