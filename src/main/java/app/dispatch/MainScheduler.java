/*
 * Provides a shared scheduler, created at class load, that keeps only the cache passed to its
 * constructor.
 */
package app.dispatch;

import util.Cache;

import android.os.Looper;

public final class MainScheduler {
    public static final MainScheduler instance = new MainScheduler(new Cache(16), Looper.getMainLooper());
    public final Cache cache;

    public MainScheduler(Cache cache, Looper looper) {
        this.cache = cache;
    }
}
