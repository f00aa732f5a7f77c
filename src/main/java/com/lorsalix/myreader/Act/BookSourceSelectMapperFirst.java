/*
 * A shared, stateless RxJava function that casts each incoming value to BookShelfBean and returns
 * the result of ActSelectBookSrc$a_2$1$2$1$1.access$32900 for it; a value of another type throws
 * ClassCastException.
 */
package com.lorsalix.myreader.Act;

import com.lorsalix.myreader.JavaEngine.model.bean.BookShelfBean;

final class BookSourceSelectMapperFirst implements io.reactivex.functions.Function {
    private static final BookSourceSelectMapperFirst INSTANCE = new BookSourceSelectMapperFirst();

    private BookSourceSelectMapperFirst() {
    }

    public static io.reactivex.functions.Function getInstance() {
        return INSTANCE;
    }

    @Override
    public Object apply(Object value) {
        return ActSelectBookSrc$a_2$1$2$1$1.access$32900((BookShelfBean) value);
    }
}
