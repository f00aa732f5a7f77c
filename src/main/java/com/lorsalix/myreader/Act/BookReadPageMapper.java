/*
 * An RxJava mapping function bound at creation to one ActBookRead and one int. Each incoming value
 * is cast to Integer and forwarded together with both to the static ActBookRead.getChapterContent,
 * whose result it returns.
 */
package com.lorsalix.myreader.Act;

final class BookReadPageMapper implements io.reactivex.functions.Function {
    private final ActBookRead reader;
    private final int index;

    private BookReadPageMapper(ActBookRead bookActRead, int i) {
        this.reader = bookActRead;
        this.index = i;
    }

    public static io.reactivex.functions.Function create(ActBookRead bookActRead, int i) {
        return new BookReadPageMapper(bookActRead, i);
    }

    @Override
    public Object apply(Object value) {
        return ActBookRead.getChapterContent(this.reader, this.index, (Integer) value);
    }
}
