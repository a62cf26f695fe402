package com.brivalor.tritonapp.graphics;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;

import androidx.collection.LruCache;

import com.brivalor.util.Debug;
import com.brivalor.util.Log;

/**
 * Simple cache of bitmaps with some features usefull for scaling.<br>
 * <br>
 * This cache doesn't hold a reference to {@link android.content.Context}.
 */
public final class BitmapCache {
    private static final boolean LOG_ENABLED = false && Debug.isDebugMode();
    private static final String TAG = Log.makeTag("BitmapCache");

    private final CacheImp mLruCache;


    /**
     * Creates a new cache with the specified maximum size.
     *
     * @param maxSize The maximum size in bytes.
     */
    public BitmapCache(int maxSize) {
        // maxSize is a budget in bytes because CacheImp.sizeOf weighs each bitmap by its pixel
        // bytes. For example, a 512x512 ARGB_8888 bitmap takes 1 MiB, so 4 MiB holds four of them.
        mLruCache = new CacheImp(maxSize);
    }


    /**
     * Removes all bitmaps from the cache, leaving it empty.
     */
    public void evictAll() {
        mLruCache.evictAll();
    }


    /**
     * Gets a bitmap from the cache. The method key is built using the specified
     * parameters.
     *
     * @param key Image identifier.
     * @param w   Wanted bitmap width.
     * @param h   Wanted bitmap height.
     * @return Requested bitmap, or null if not cached.
     */
    public Bitmap get(String key, int w, int h) {
        // Goes through createKey, so a zero or negative w or h looks up the entry stored under the
        // plain key.
        return get(createKey(key, w, h));
    }


    /**
     * Gets a bitmap from the cache.
     *
     * @param key The key.
     * @return The bitmap, null if not in cache.
     */
    public Bitmap get(String key) {
        final Bitmap bitmap = mLruCache.get(key);

        if (LOG_ENABLED) {
            if (bitmap == null) {
                Log.v(TAG, "NOT found: " + key);
            } else {
                Log.v(TAG, "Found: " + key);
            }
        }

        return bitmap;
    }


    /**
     * Adds a bitmap to the cache.
     *
     * @param key    The bitmap identifier to store. Bitmap key can be constructed
     *               using {@link #createKey(String, int, int)}.
     * @param bitmap The bitmap to store.
     * @return The previous mapping of the bitmap, or null if there was no bitmap.
     */
    public Bitmap put(String key, Bitmap bitmap) {
        // Storing null means removing the entry, because LruCache rejects null values.
        if (bitmap == null) {
            return remove(key);
        } else {
            if (LOG_ENABLED) {
                Log.v(TAG, "Added: " + key);
            }

            // Adding an entry may evict the least recently used ones until the total fits maxSize.
            // A bitmap larger than maxSize is evicted straight away.
            return mLruCache.put(key, bitmap);
        }
    }


    /**
     * Removes the bitmap identified by specified key from the cache.
     *
     * @param key The bitmap identifier.
     * @return The removed bitmap, or null.
     */
    public Bitmap remove(String key) {
        final Bitmap bitmap = mLruCache.remove(key);

        if (LOG_ENABLED && bitmap != null) {
            Log.v(TAG, "Removed: " + key);
        }

        return bitmap;
    }


    @Override
    public String toString() {
        return mLruCache.toString();
    }


    /**
     * Creates an image key. If width and/or height are negative or zero they're
     * not used in the key.
     */
    public static String createKey(String imgUrl, int w, int h) {
        String key = imgUrl;
        // Both sizes must be positive to take part in the key. ("img", 100, 50) gives
        // "img-100x50", while ("img", 0, 50) gives "img", the same key as the unsized image.
        if (w > 0 && h > 0) {
            key = key + "-" + w + "x" + h;
        }
        return key;
    }


    /**
     * An LruCache that weighs entries in bytes instead of counting them.
     */
    private static class CacheImp extends LruCache<String, Bitmap> {
        public CacheImp(int maxSize) {
            super(maxSize);
        }


        @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            // getByteCount exists from API 12. Earlier releases use row bytes times height; for
            // example, a 100x50 ARGB_8888 bitmap gives 400 * 50 = 20000 bytes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                return bitmap.getByteCount();
            } else {
                return bitmap.getRowBytes() * bitmap.getHeight();
            }
        }
    }
}
