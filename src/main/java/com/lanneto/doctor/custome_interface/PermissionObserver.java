package com.lanneto.doctor.custome_interface;

import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;

/**
 * Observer of a permission request's result with empty callbacks; subclasses override onNext.
 * Written in Java so that Kotlin subclasses may override onNext(t: Boolean?).
 */
public abstract class PermissionObserver<T> implements Observer<T> {
    @Override
    public void onSubscribe(Disposable d) {
    }

    @Override
    public void onNext(T t) {
    }

    @Override
    public void onError(Throwable e) {
    }

    @Override
    public void onComplete() {
    }
}
