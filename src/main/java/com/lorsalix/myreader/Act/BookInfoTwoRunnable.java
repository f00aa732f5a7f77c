/*
 * Adapts an ActBookInfo.AddShelfClick to Runnable. The private constructor leaves create as the
 * only way to build one, and each run repeats the call for the same listener.
 */
package com.lorsalix.myreader.Act;

/**
 * Forwards run to ActBookInfo.addToShelf for the held click listener.
 */
final class BookInfoTwoRunnable implements Runnable {
    private final ActBookInfo.AddShelfClick bookInfoTask;

    private BookInfoTwoRunnable(ActBookInfo.AddShelfClick bookInfoTask) {
        this.bookInfoTask = bookInfoTask;
    }

    public static Runnable create(ActBookInfo.AddShelfClick bookInfoTask) {
        return new BookInfoTwoRunnable(bookInfoTask);
    }

    @Override
    public void run() {
        ActBookInfo.addToShelf(bookInfoTask);
    }
}
