/*
 * A shared, stateless RxJava function that casts each value to BookShelfBean and returns
 * ActBookRead.getChapterList's result, so a value of another type throws ClassCastException.
 */
package com.lorsalix.myreader.Act;

import com.lorsalix.myreader.JavaEngine.model.bean.BookShelfBean;

final class BookReadMapperSecond implements io.reactivex.functions.Function {
    private static final BookReadMapperSecond INSTANCE = new BookReadMapperSecond();

    private BookReadMapperSecond() {}

    public static io.reactivex.functions.Function getInstance() {
        return INSTANCE;
    }

    @Override
    public Object apply(Object value) {
        return ActBookRead.getChapterList((BookShelfBean) value);
    }
}
