/*
 * An RxJava ObservableOnSubscribe that captures one BookShelfBean at creation. On every
 * subscription it passes that same bean, together with that subscription's own emitter, to
 * ActBookRead.emitBook.
 */
package com.lorsalix.myreader.Act;

import io.reactivex.ObservableEmitter;

import com.lorsalix.myreader.JavaEngine.model.bean.BookShelfBean;

final class BookLoadSubscriber implements io.reactivex.ObservableOnSubscribe {
    private final BookShelfBean bean;

    private BookLoadSubscriber(BookShelfBean bookShelfBean) {
        this.bean = bookShelfBean;
    }

    public static io.reactivex.ObservableOnSubscribe create(BookShelfBean bookShelfBean) {
        return new BookLoadSubscriber(bookShelfBean);
    }

    @Override
    public void subscribe(ObservableEmitter emitter) {
        ActBookRead.emitBook(this.bean, emitter);
    }
}
