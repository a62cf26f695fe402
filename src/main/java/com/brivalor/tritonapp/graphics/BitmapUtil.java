package com.brivalor.tritonapp.graphics;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.brivalor.util.Debug;

import java.lang.ref.WeakReference;

/**
 * Utility class for scaling {@link Bitmap}.<br>
 * This class contains various methods usefull for scaling and creating bitmaps.
 */
public abstract class BitmapUtil {
    /**
     * Creates a new scaled bitmap from the specified bitmap. Keeps the scale
     * ratio.
     *
     * @param src       The source bitmap.
     * @param dstWidth  Destination width.
     * @param dstHeight Destination height.
     * @return The scaled bitmap.
     */
    public static Bitmap scaleBitmap(Bitmap src, int dstWidth, int dstHeight) {
        if (src == null) {
            return null;
        }

        final int srcWidth = src.getWidth();
        final int srcHeight = src.getHeight();
        final int diffW = srcWidth - dstWidth;
        final int diffH = srcHeight - dstHeight;

        // When the size already matches, the source itself is returned, so the caller gets the
        // same object it passed in.
        if (diffW == 0 && diffH == 0) {
            return src;
        }

        final float scaleRatio;
        if (diffW <= 0 && diffH <= 0) {
            float rH = (float) dstHeight / srcHeight;
            float rW = (float) dstWidth / srcWidth;
            scaleRatio = Math.min(rH, rW);
        } else {
            float rH = (float) dstHeight / srcHeight;
            float rW = (float) dstWidth / srcWidth;
            scaleRatio = Math.min(rH, rW);
        }

        // The smaller ratio makes the result fit inside dstWidth x dstHeight while keeping the
        // aspect ratio. For example, 400x200 into 100x100 gives min(0.5, 0.25) = 0.25, so the
        // result is 100x50. Adding 0.5f rounds to the nearest pixel.
        final int finalW = (int) ((srcWidth * scaleRatio) + 0.5f);
        final int finalH = (int) ((srcHeight * scaleRatio) + 0.5f);
        // With filter set to false, scaling uses nearest-neighbour sampling.
        return Bitmap.createScaledBitmap(src, finalW, finalH, false);

    }


    /**
     * Decodes an array of bytes into a bitmap. Resize the bitmap to the specified
     * dimensions if they're specified (greater than zero).
     *
     * @param data The array of bytes to decode.
     * @param w    Bitmap maximum width. Set to zero if no width to limit.
     * @param h    Bitmap maximum height. Set to zero if no height to limit.
     * @return The decoded bitmap. Null if data couldn't be decoded.
     */
    public static Bitmap decodeSampledBitmap(byte[] data, int w, int h) {
        if (data == null) {
            return null;
        }

        BitmapFactory.Options options = null;

        // Both limits must be positive. Otherwise options stays null and the image is decoded at
        // full size.
        if (w > 0 && h > 0) {
            options = new BitmapFactory.Options();
            // This pass reads only the image size and allocates no pixels, so the sample size can
            // be chosen before the real decode.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);

            // Limit bitmap size
            options.inSampleSize = calculateInSampleSize(options, w, h);
            // Must be reset, or the second decode would again return no bitmap.
            options.inJustDecodeBounds = false;
        }

        // Returns null when data is not a decodable image.
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }


    /**
     * Calculates a sample size value based on a width and a height. It is
     * calculated that way in order to reduce the size of a bitmap before
     * calculating it and avoid insufficient mem error when loading big bitmap.
     * It's done calculating each time the bitmap leaves half of the max width or
     * height.
     *
     * @param options   A {@link BitmapFactory.Options} holding the decoded bitmap bounds.
     * @param reqWidth  Requested bitmap width.
     * @param reqHeight Requested bitmap height.
     * @return A sample size value that can be used in
     *         {@link BitmapFactory.Options#inSampleSize}.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        // 1 means no subsampling; it is the result whenever the image already fits.
        int inSampleSize = 1;

        // Example: a 2000x1000 image with 300x300 requested has halves 1000x500. At 1, 1000 > 300
        // and 500 > 300, so the value becomes 2. At 2, 500 / 2 = 250 is not above 300, so the loop
        // stops and the image decodes at 1000x500. Both sides stay at or above the request.
        if (height > reqHeight || width > reqWidth) {

            int halfHeight = height / 2;
            int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }


    /**
     * Background task to scale a bitmap.
     */
    public static class ScaleBitmapTask extends AsyncTask<Bitmap, Void, Bitmap> {
        /**
         * A weak reference, so a pending task does not keep the listener alive. If the listener
         * has been collected, the result is dropped.
         */
        private final WeakReference<OnScaleBitmapListener> mListenerRef;
        private final int mWidth;
        private final int mHeight;


        public ScaleBitmapTask(OnScaleBitmapListener listener, int width, int height) {
            mListenerRef = new WeakReference<OnScaleBitmapListener>(listener);
            mWidth = width;
            mHeight = height;

        }


        @Override
        protected Bitmap doInBackground(Bitmap... params) {
            Debug.renameThread("ScaleBitmap");
            // A null input or a non-positive target size gives null instead of a scaled bitmap.
            if (params[0] == null || mWidth <= 0 || mHeight <= 0) {
                return null;
            }

            return scaleBitmap(params[0], mWidth, mHeight);
        }


        @Override
        protected void onPostExecute(Bitmap bitmap) {
            OnScaleBitmapListener listener = mListenerRef.get();
            if (listener != null) {
                // Runs on the main thread. The bitmap may be null, or may be the input itself when
                // no scaling was needed.
                listener.onBitmapScaled(this, bitmap);
            }
        }


        public interface OnScaleBitmapListener {
            void onBitmapScaled(ScaleBitmapTask task, Bitmap scaledBitmap);
        }
    }
}
