/*
 * Adapts an ActBookInfo.ReadClick to Runnable. The private constructor leaves create as the only
 * way to build one, and each run repeats the call for the same listener.
 */
package com.lorsalix.myreader.Act;

/**
 * Forwards run to ActBookInfo.startRead for the held click listener.
 */
final class BookInfoThreeRunnable implements Runnable {
    private final ActBookInfo.ReadClick bookInfoTask;

    private BookInfoThreeRunnable(ActBookInfo.ReadClick bookInfoTask) {
        this.bookInfoTask = bookInfoTask;
    }

    public static Runnable create(ActBookInfo.ReadClick bookInfoTask) {
        return new BookInfoThreeRunnable(bookInfoTask);
    }

    @Override
    public void run() {
        ActBookInfo.startRead(bookInfoTask);
    }
}
