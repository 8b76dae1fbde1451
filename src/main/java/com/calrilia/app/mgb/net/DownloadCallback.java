package com.calrilia.app.mgb.net;

/**
 * Callbacks of one download, all on the main thread: onStart, onTotal with the size in bytes, onNext
 * with the bytes received so far, then onCancel when the file is complete, or onError.
 */
public abstract class DownloadCallback {
    public abstract void onStart();

    public abstract void onTotal(int total);

    public abstract void onNext(int progress);

    public abstract void onCancel();

    public abstract void onError(Throwable e);
}
