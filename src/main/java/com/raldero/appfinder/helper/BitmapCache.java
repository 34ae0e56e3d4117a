/*
 * Keeps decoded bitmaps in memory, keyed by URL, in one process-wide LRU cache whose capacity is
 * counted in bytes. Once the total size passes the limit, the least recently used bitmaps are
 * evicted. Reads and writes lock on the cache object.
 */
package com.raldero.appfinder.helper;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

public class BitmapCache {

    private final static BitmapCache instance = new BitmapCache();

    /**
     * The limit is measured in the units sizeOf returns: 29491200 bytes, about 28 MB.
     */
    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(29491200) {

        // entries are counted in bytes
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            return bitmap.getByteCount();

        }
    };


    public static BitmapCache getInstance() {
        return instance;
    }

    /**
     * Returns null when the url has no entry or its bitmap has been evicted.
     */
    public Bitmap getBitmap(String url) {
        synchronized (cache) {
            return cache.get(url);
        }
    }

    public void putBitmap(String url, Bitmap bitmap) {
        synchronized (cache) {
            cache.put(url, bitmap);
        }

    }

    public void clear() {
        try {
            cache.evictAll();
        } catch (Exception ignored) {

        }
    }

}
