/*
 * An RxJava ObservableOnSubscribe that captures one BookShelfBean at creation. On every
 * subscription it hands that same bean, along with that subscription's own emitter, to
 * ActBookShelf.emitBook.
 */
package com.lorsalix.myreader.Act;

import io.reactivex.ObservableEmitter;

import com.lorsalix.myreader.JavaEngine.model.bean.BookShelfBean;

final class BookShelfLoadSubscriber implements io.reactivex.ObservableOnSubscribe {
    private final BookShelfBean bean;

    private BookShelfLoadSubscriber(BookShelfBean bookShelfBean) {
        this.bean = bookShelfBean;
    }

    public static io.reactivex.ObservableOnSubscribe create(BookShelfBean bookShelfBean) {
        return new BookShelfLoadSubscriber(bookShelfBean);
    }

    @Override
    public void subscribe(ObservableEmitter emitter) {
        ActBookShelf.emitBook(this.bean, emitter);
    }
}
