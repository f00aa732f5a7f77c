/*
 * An ObservableOnSubscribe that holds an int fixed at creation. Every subscription passes that int
 * and its own emitter to ActBookRead.emitChapterIndex.
 */
package com.lorsalix.myreader.Act;

import io.reactivex.ObservableEmitter;

final class BookReadIndexSubscriber implements io.reactivex.ObservableOnSubscribe {
    private final int readIndex;

    private BookReadIndexSubscriber(int i) {
        this.readIndex = i;
    }

    public static io.reactivex.ObservableOnSubscribe create(int i) {
        return new BookReadIndexSubscriber(i);
    }

    @Override
    public void subscribe(ObservableEmitter emitter) {
        ActBookRead.emitChapterIndex(this.readIndex, emitter);
    }
}
