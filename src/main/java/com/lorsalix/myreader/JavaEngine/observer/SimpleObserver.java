package com.lorsalix.myreader.JavaEngine.observer;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * An Observer whose subscriber only cares for the items and the error.
 */
public abstract class SimpleObserver<T> implements Observer<T> {

    @Override
    public void onSubscribe(Disposable d) {
    }

    @Override
    public abstract void onNext(T value);

    @Override
    public abstract void onError(Throwable e);

    @Override
    public void onComplete() {
    }
}
