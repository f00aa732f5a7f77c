package com.lorsalix.myreader.Act;

/**
 * Forwards run to ActBookInfo$2's static accessor for the held task.
 */
final class BookInfoTwoRunnable implements Runnable {
    private final ActBookInfo$2 bookInfoTask;

    private BookInfoTwoRunnable(ActBookInfo$2 bookInfoTask) {
        this.bookInfoTask = bookInfoTask;
    }

    public static Runnable create(ActBookInfo$2 bookInfoTask) {
        return new BookInfoTwoRunnable(bookInfoTask);
    }

    @Override
    public void run() {
        ActBookInfo$2.access$28800(bookInfoTask);
    }
}
