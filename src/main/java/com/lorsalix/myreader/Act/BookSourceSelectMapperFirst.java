package com.lorsalix.myreader.Act;

import com.lorsalix.myreader.JavaEngine.model.bean.BookShelfBean;

/**
 * Holds no state, so one shared instance is reused for every mapping.
 */
final class BookSourceSelectMapperFirst implements a.a.d.f {
    private static final BookSourceSelectMapperFirst INSTANCE = new BookSourceSelectMapperFirst();

    private BookSourceSelectMapperFirst() {
    }

    public static a.a.d.f getInstance() {
        return INSTANCE;
    }

    @Override
    public Object apply(Object value) {
        // Any item that is not a BookShelfBean throws ClassCastException here.
        return ActSelectBookSrc$a_2$1$2$1$1.access$32900((BookShelfBean) value);
    }
}
