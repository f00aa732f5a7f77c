package com.lorsalix.myreader.Act;

import a.a.g_2;

/**
 * Captures the read index at creation and passes it with each emitter.
 */
final class BookReadIndexSubscriber implements a.a.h {
    private final int readIndex;

    private BookReadIndexSubscriber(int i) {
        this.readIndex = i;
    }

    public static a.a.h create(int i) {
        return new BookReadIndexSubscriber(i);
    }

    @Override
    public void subscribe(g_2 emitter) {
        ActBookRead.access$68700(this.readIndex, emitter);
    }
}
