package com.lorsalix.myreader.Act;

import com.lorsalix.myreader.JavaEngine.model.bean.BookShelfBean;

/**
 * Holds no state, so one shared instance serves every caller.
 */
final class BookInfoStepTwoFunction implements a.a.d.f {
    private static final BookInfoStepTwoFunction INSTANCE = new BookInfoStepTwoFunction();

    private BookInfoStepTwoFunction() {
    }

    public static a.a.d.f getInstance() {
        return INSTANCE;
    }

    @Override
    public Object apply(Object value) {
        // Any item that is not a BookShelfBean throws ClassCastException here.
        return ActBookInfo$7.access$32900((BookShelfBean) value);
    }
}
