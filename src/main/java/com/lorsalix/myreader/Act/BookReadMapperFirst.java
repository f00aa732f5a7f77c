package com.lorsalix.myreader.Act;

import com.lorsalix.myreader.JavaEngine.model.bean.BookShelfBean;

/**
 * Holds no state, so one shared instance serves every caller.
 */
final class BookReadMapperFirst implements a.a.d.f {
    private static final BookReadMapperFirst INSTANCE = new BookReadMapperFirst();

    private BookReadMapperFirst() {
    }

    public static a.a.d.f getInstance() {
        return INSTANCE;
    }

    @Override
    public Object apply(Object value) {
        // Any item that is not a BookShelfBean throws ClassCastException here.
        return ActBookRead.access$69100((BookShelfBean) value);
    }
}
