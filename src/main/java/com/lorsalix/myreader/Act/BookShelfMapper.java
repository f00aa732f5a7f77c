/*
 * A shared, stateless RxJava function that casts each value to BookShelfBean and returns
 * ActBookShelf.getChapterList's result, so a value of another type throws ClassCastException.
 */
package com.lorsalix.myreader.Act;

import com.lorsalix.myreader.JavaEngine.model.bean.BookShelfBean;

final class BookShelfMapper implements io.reactivex.functions.Function {
    private static final BookShelfMapper INSTANCE = new BookShelfMapper();

    private BookShelfMapper() {
    }

    public static io.reactivex.functions.Function getInstance() {
        return INSTANCE;
    }

    @Override
    public Object apply(Object value) {
        return ActBookShelf.getChapterList((BookShelfBean) value);
    }
}
