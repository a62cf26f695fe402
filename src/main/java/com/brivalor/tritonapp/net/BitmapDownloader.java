/*
 * Downloads an image on a background thread and decodes it to a bitmap reduced to a requested
 * size. It first checks an optional in-memory bitmap cache keyed by URL and size, and stores a
 * newly decoded bitmap back in that cache. The result reaches the listener through the base class
 * callbacks.
 */
package com.brivalor.tritonapp.net;

import android.graphics.Bitmap;

import com.brivalor.tritonapp.graphics.BitmapCache;
import com.brivalor.tritonapp.graphics.BitmapUtil;
import com.brivalor.util.Debug;
import com.brivalor.util.Log;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class BitmapDownloader extends HttpDownloader<Bitmap> {

    /**
     * Shared by every BitmapDownloader, so on Honeycomb and later at most three image downloads
     * run at once; the string downloader has its own pool.
     */
    private final static Executor EXECUTOR = Executors.newFixedThreadPool(3);

    private BitmapCache mBitmapCache;
    /**
     * Both go to decoding and to the cache key, so one URL fetched at two sizes gives two cache
     * entries; set them before execution.
     */
    private int mSampledWidth, mSampledHeight;


    public BitmapDownloader(BitmapDownloader.OnDownloadListener listener, long diskCacheMaxAge) {
        super(listener, diskCacheMaxAge);
    }


    @Override
    protected String makeTag() {
        return Log.makeTag("BitmapDownloader");
    }


    public static void execute(BitmapDownloader downloader, String url) {

        execute(downloader, EXECUTOR, url);
    }


    public void setBitmapCache(BitmapCache bitmapCache) {
        mBitmapCache = bitmapCache;
    }


    public void setSampledSize(int width, int height) {
        mSampledWidth = width;
        mSampledHeight = height;
    }


    @Override
    protected Bitmap doInBackground(String... params) {

        Debug.renameThread(TAG);

        // Stored before any work so that a later cancel or failure callback can name the URL.
        mUrl = params[0];

        Bitmap bmp = null;
        String key = null;

        // Read from the bitmap cache
        if (mBitmapCache != null) {

            // Try to get the bitmap from the cache
            key = BitmapCache.createKey(mUrl, mSampledWidth, mSampledHeight);
            // A hit returns at once and skips the network.
            bmp = mBitmapCache.get(key);
            if (bmp != null) {
                return bmp;
            }
        }

        // Download the bitmap
        try {
            final byte[] imageBuffer = download(new URL(mUrl));
            if (imageBuffer != null && !isCancelled()) {
                bmp = BitmapUtil.decodeSampledBitmap(imageBuffer, mSampledWidth, mSampledHeight);

                // Put into the bitmap cache
                if (mBitmapCache != null) {
                    mBitmapCache.put(key, bmp);
                }
            }
        }
        catch (MalformedURLException e) {
            Log.w(TAG, "Image download exception: " + e);
        }
        catch (OutOfMemoryError e) {
            // Free the memory held by the cached bitmaps
            if (mBitmapCache != null) {
                mBitmapCache.evictAll();
            }

            System.gc();
        }

        // If the memory error struck during download or decoding, bmp is still null, so the
        // listener gets onDownloadFailed.
        return bmp;
    }


    public interface OnDownloadListener extends HttpDownloader.OnDownloadListener<Bitmap> {

        void onDownloadCompleted(String url, Bitmap bmp);
        void onDownloadCancelled(String url);
        void onDownloadFailed(String url);
    }
}
