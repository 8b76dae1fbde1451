package com.calrilia.app.mgb.net;

/**
 * Callbacks of one request, all on the main thread: onStart, then onNext or onError, then onCancel.
 */
public abstract class StringCallback {
    public abstract void onStart();

    public abstract void onNext(String s);

    public abstract void onCancel();

    public abstract void onError(Throwable e);
}
