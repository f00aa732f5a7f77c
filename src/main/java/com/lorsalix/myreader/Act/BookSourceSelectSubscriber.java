/*
 * An RxJava ObservableOnSubscribe that captures one BookShelfBean at creation. On every
 * subscription it passes that same bean, together with that subscription's own emitter, to
 * ActSelectBookSrc$a_2$1$2$1$1.access$28800.
 */
package com.lorsalix.myreader.Act;

import io.reactivex.ObservableEmitter;

import com.lorsalix.myreader.JavaEngine.model.bean.BookShelfBean;

final class BookSourceSelectSubscriber implements io.reactivex.ObservableOnSubscribe {
    private final BookShelfBean bean;

    private BookSourceSelectSubscriber(BookShelfBean bookShelfBean) {
        this.bean = bookShelfBean;
    }

    public static io.reactivex.ObservableOnSubscribe create(BookShelfBean bookShelfBean) {
        return new BookSourceSelectSubscriber(bookShelfBean);
    }

    @Override
    public void subscribe(ObservableEmitter emitter) {
        ActSelectBookSrc$a_2$1$2$1$1.access$28800(this.bean, emitter);
    }
}
