package com.lorsalix.myreader.Act;

/**
 * Forwards run to ActBookInfo$3's static accessor for the held task.
 */
final class BookInfoThreeRunnable implements Runnable {
    private final ActBookInfo$3 bookInfoTask;

    private BookInfoThreeRunnable(ActBookInfo$3 bookInfoTask) {
        this.bookInfoTask = bookInfoTask;
    }

    public static Runnable create(ActBookInfo$3 bookInfoTask) {
        return new BookInfoThreeRunnable(bookInfoTask);
    }

    @Override
    public void run() {
        ActBookInfo$3.access$28800(bookInfoTask);
    }
}
