/*
 * Each entry counts one toward maxSize, because sizeOf keeps LruCache's default.
 */
package util;

import android.util.LruCache;

/** Keeps at most maxSize entries, dropping the least recently used. */
public final class Cache extends LruCache<Object, Object> {
    public Cache(int maxSize) {
        super(maxSize);
    }
}
