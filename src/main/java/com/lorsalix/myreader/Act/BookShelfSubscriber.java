/*
 * Adapts a BookShelfBean into an RxJava ObservableOnSubscribe built only through create. The
 * emitting logic stays in ActBookInfo.emitBook, so every subscription to an Observable made from
 * it emits for that same bean.
 */
package com.lorsalix.myreader.Act;

import io.reactivex.ObservableEmitter;

import com.lorsalix.myreader.JavaEngine.model.bean.BookShelfBean;

/**
 * Each subscribe call passes the captured shelf bean and its argument to ActBookInfo.emitBook.
 */
final class BookShelfSubscriber implements io.reactivex.ObservableOnSubscribe {
    private final BookShelfBean bookShelfBean;

    private BookShelfSubscriber(BookShelfBean bookShelfBean) {
        this.bookShelfBean = bookShelfBean;
    }

    public static io.reactivex.ObservableOnSubscribe create(BookShelfBean bookShelfBean) {
        return new BookShelfSubscriber(bookShelfBean);
    }

    @Override
    public void subscribe(ObservableEmitter e) {
        ActBookInfo.emitBook(bookShelfBean, e);
    }
}
