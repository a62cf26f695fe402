/*
 * Shows an image chosen from two layers, main and default, where each layer can come from a
 * drawable resource or from a URL. A URL's bitmap comes from an optional BitmapCache or, failing
 * that, from an asynchronous BitmapDownloader. refreshUi picks what to display in this order: the
 * main loaded drawable, the main resource, the default loaded drawable, the default resource, then
 * nothing. Image bundles become a URL by choosing a size variant from a requested width and
 * height, taken from the layout params or from the screen size capped at 2048 pixels. Downloads
 * are cancelled on detach and restarted on attach, and the view is skinned through a
 * SkinnableViewDelegate with an optional state-dependent multiply tint.
 */
package com.brivalor.tritonapp.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;

import com.brivalor.tritonapp.R;
import com.brivalor.tritonapp.app.TritonApp;
import com.brivalor.tritonapp.graphics.BitmapCache;
import com.brivalor.tritonapp.graphics.ImageBundle;
import com.brivalor.tritonapp.net.BitmapDownloader;
import com.brivalor.util.Assert;

import java.lang.reflect.Field;

public class TdImageView extends android.widget.ImageView implements Skinnable {

    // Texture max size
    private static final int MAX_TEXTURE_SIZE = 2048;

    /**
     * Receives the attach and detach callbacks and answers getBackgroundResource for the Skinnable
     * interface.
     */
    private final SkinnableViewDelegate mSkinnableViewDelegate;

    /**
     * Main layer: a resource id (0 means none), a URL with its HTTP cache max age, the drawable
     * built once its bitmap is loaded, and the downloader started for it; this layer wins over the
     * default layer in refreshUi.
     */
    private int mMainResource;
    private String mMainUrl;
    private long mMainHttpCacheMaxAge;
    private Drawable mMainDrawable;
    private BitmapDownloader mMainDownloader;
    /**
     * Created lazily on the first main download and reused for every later one, so it must read
     * mMainUrl at completion time rather than capture a URL.
     */
    private BitmapDownloader.OnDownloadListener mMainDownloadListener;

    /**
     * Default layer, with the same shape as the main layer; it is shown only while the main layer
     * has neither a loaded drawable nor a resource.
     */
    private int mDefaultResource;
    private String mDefaultUrl;
    private long mDefaultHttpCacheMaxAge;
    private Drawable mDefaultDrawable;
    private BitmapDownloader mDefaultDownloader;
    private BitmapDownloader.OnDownloadListener mDefaultDownloadListener;

    /**
     * Null means no color filter is applied to the image.
     */
    private ColorStateList mForegroundColor;

    /**
     * Optional; when null, every URL is downloaded. It is also handed to each new downloader.
     */
    private BitmapCache mBitmapCache;

    // Cached decoding parameters
    private final int MAX_REQ_WIDTH;
    private final int MAX_REQ_HEIGHT;


    public TdImageView(Context context) {
        this(context, null);
    }

    public TdImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TdImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Cache decoding parameters
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Screen size clamped to MAX_TEXTURE_SIZE, e.g. a 1080x2400 screen gives 1080 and 2048;
        // these caps bound every decode request size.
        MAX_REQ_WIDTH = Math.min(metrics.widthPixels, MAX_TEXTURE_SIZE);
        MAX_REQ_HEIGHT = Math.min(metrics.heightPixels, MAX_TEXTURE_SIZE);

        {   // Read attributes
            // Reads android:src as the default layer rather than the main one, so a main image set
            // later overrides it; android:colorForeground becomes the multiply tint.
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.TdImageView, defStyleAttr, 0);

            // Src
            int defaultDrawable = typedArray.getResourceId(R.styleable.TdImageView_android_src, 0);

            // Foreground tint
            ColorStateList foregroundColor = typedArray.getColorStateList(R.styleable.TdImageView_android_colorForeground);

            // Both values are already extracted, so recycling before the setters below is fine.
            typedArray.recycle();

            if (defaultDrawable != 0)
                setDefaultImageResource(defaultDrawable);

            if (foregroundColor != null)
                setForegroundColor(foregroundColor);
        }

        // Outside layout editor preview, the application context must be a TritonApp or the cast
        // below throws ClassCastException.
        mSkinnableViewDelegate = new SkinnableViewDelegate(this, attrs, defStyleAttr);

        // Style with TritonApp object
        if (!isInEditMode()) {
            ((TritonApp) context.getApplicationContext()).skin(this);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A layer whose bitmap is not loaded and has no downloader was cancelled on detach, or
        // never started, so its download starts again; the start methods do nothing when the layer
        // has no URL.
        mSkinnableViewDelegate.onAttachedToWindow();

        // Restart the downloads stopped when detached
        if (mMainDrawable == null && mMainDownloader == null)
            startMainBitmapDownload();
        if (mDefaultDrawable == null && mDefaultDownloader == null)
            startDefaultBitmapDownload();
    }

    @Override
    protected void onDetachedFromWindow() {

        // Downloads are cancelled before the base detach so no listener updates a view off screen;
        // drawables already loaded are kept, so reattaching does not fetch them again.
        mSkinnableViewDelegate.onViewDetachedFromWindow();

        // Stop downloads
        cancelMainDownload();
        cancelDefaultDownload();

        super.onDetachedFromWindow();
    }


    /**
     * From API 16 the framework getter exists; earlier, the private mMaxWidth field of ImageView
     * is read by reflection.
     */
    public int getMaxWidth() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            return super.getMaxWidth();
        } else {
            try {
                Field field = ImageView.class.getDeclaredField("mMaxWidth");
                field.setAccessible(true);
                int value = (Integer) field.get(this);
                field.setAccessible(false);

                return value;
            } catch (Exception e) {
                Assert.fail(e);
            }
            // Reached only after Assert.fail; an unbounded value makes getMaxReqWidth fall back to
            // MAX_REQ_WIDTH.
            return Integer.MAX_VALUE;
        }
    }


    /**
     * Same approach as getMaxWidth, for the height.
     */
    public int getMaxHeight() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            return super.getMaxHeight();
        } else {
            try {
                Field field = ImageView.class.getDeclaredField("mMaxHeight");
                field.setAccessible(true);
                int value = (Integer) field.get(this);

                return value;
            } catch (Exception e) {
                Assert.fail(e);
            }
            return Integer.MAX_VALUE;
        }
    }


    /**
     * Return an appropriated target width for image decoding.
     */
    public int getReqWidth() {
        ViewGroup.LayoutParams layoutParams = getLayoutParams();

        // Only a positive width counts as an exact size; MATCH_PARENT (-1), WRAP_CONTENT (-2), 0
        // and missing params fall back, e.g. width 300 gives 300, while wrap_content on a
        // 1080-wide screen with no max width gives 1080.
        if (layoutParams != null && layoutParams.width > 0) {
            return layoutParams.width;
        } else {
            return getMaxReqWidth();
        }
    }


    /**
     * Return an appropriated target height for image decoding.
     */
    public int getReqHeight() {
        ViewGroup.LayoutParams layoutParams = getLayoutParams();

        if (layoutParams != null && layoutParams.height > 0) {
            return layoutParams.height;
        } else {
            // Same value as getMaxReqHeight.
            return Math.min(getMaxHeight(), MAX_REQ_HEIGHT);
        }
    }


    public int getMaxReqWidth() {
        // E.g. maxWidth 500 on a 1080 cap gives 500; an unset maxWidth (Integer.MAX_VALUE) gives
        // the screen cap.
        return Math.min(getMaxWidth(), MAX_REQ_WIDTH);
    }


    public int getMaxReqHeight() {
        return Math.min(getMaxHeight(), MAX_REQ_HEIGHT);
    }


    private void refreshUi() {
        if (mMainDrawable != null) {
            setImageDrawable(mMainDrawable);
        } else if (mMainResource != 0) {
            setImageResource(mMainResource);

        } else if (mDefaultDrawable != null) {
            setImageDrawable(mDefaultDrawable);

        } else if (mDefaultResource != 0) {
            setImageResource(mDefaultResource);

        } else {
            // With no layer set at all, the image is cleared.
            setImageDrawable(null);
        }
    }


    /**
     * Find the best sized variant in a bundle and return its URL.
     */
    private String getBestImageVariantUrl(Bundle imageBundle) {
        Bundle imageVariant;
        int reqWidth = getReqWidth();
        int reqHeight = getReqHeight();
        int maxReqWidth = getMaxReqWidth();
        int maxReqHeight = getMaxReqHeight();

        // An exact width below its cap decides first, then an exact height below its cap, else the
        // larger cap; e.g. a 300 px layout width picks a variant by width 300, while wrap_content
        // on 1080x2048 caps picks one by height 2048.
        if (reqWidth < maxReqWidth) {
            imageVariant = ImageBundle.getImageVariantFromWidth(imageBundle, reqWidth);
        } else if (reqHeight < maxReqHeight) {
            imageVariant = ImageBundle.getImageVariantFromHeight(imageBundle, reqHeight);
        } else {
            if (maxReqWidth > maxReqHeight)
                imageVariant = ImageBundle.getImageVariantFromWidth(imageBundle, maxReqWidth);
            else
                imageVariant = ImageBundle.getImageVariantFromHeight(imageBundle, maxReqHeight);
        }

        // A bundle with no suitable variant yields null, which the callers treat as having no URL
        // and which clears that layer's URL.
        return (imageVariant == null) ? null : imageVariant.getString("Url");
    }


    // Main
    // -----------------------------------------------------------------------------------------------------------------

    public void setMainImageResource(@DrawableRes int resId) {
        // An unchanged id skips the redraw.
        if (mMainResource != resId) {
            mMainResource = resId;
            refreshUi();
        }
    }


    public void setMainImageUrl(String url, long maxCacheAge) {
        // An equal URL, including null to null, returns at once, so a new maxCacheAge alone
        // changes nothing.
        if (TextUtils.equals(mMainUrl, url))
            return;

        // The old drawable and download are dropped before the new URL is stored; a completion
        // still arriving for the old URL then fails the listener's URL check.
        mMainDrawable = null;
        cancelMainDownload();
        mMainUrl = url;
        mMainHttpCacheMaxAge = maxCacheAge;

        if (null == url) {
            refreshUi();

        } else {
            Bitmap bitmap = null;

            // A hit for this URL and request size shows at once and no download starts.
            if (mBitmapCache != null)
                bitmap = mBitmapCache.get(url, getReqWidth(), getReqHeight());

            if (bitmap != null) {
                mMainDrawable = new BitmapDrawable(getResources(), bitmap);
                refreshUi();
            } else {
                // Redraws first so the main resource, or the default layer, shows while the bitmap
                // loads.
                refreshUi();
                startMainBitmapDownload();
            }
        }
    }


    private void startMainBitmapDownload() {
        // Keeps at most one main downloader; a null or empty URL leaves none running.
        cancelMainDownload();

        if (!TextUtils.isEmpty(mMainUrl)) {

            if (mMainDownloadListener == null) {
                mMainDownloadListener = new BitmapDownloader.OnDownloadListener() {

                    public void onDownloadFailed(String url) {
                    }


                    public void onDownloadCompleted(String url, Bitmap bitmap) {
                        // Only a bitmap for the current URL is applied, so a stale result from a
                        // replaced URL is dropped; failures and cancellations leave the fallback
                        // layers showing.
                        if ((bitmap != null) && (url != null) && url.equals(mMainUrl)) {
                            mMainDrawable = new BitmapDrawable(getContext().getResources(), bitmap);
                            refreshUi();
                        }
                    }

                    public void onDownloadCancelled(String url) {
                    }
                };
            }

            // The downloader gets the cache, which may be null, and the request size, so it can
            // decode to about the view's size rather than full resolution.
            mMainDownloader = new BitmapDownloader(mMainDownloadListener, mMainHttpCacheMaxAge);
            mMainDownloader.setBitmapCache(mBitmapCache);
            mMainDownloader.setSampledSize(getReqWidth(), getReqHeight());
            BitmapDownloader.execute(mMainDownloader, mMainUrl);
        }
    }


    /**
     * @param imageBundle The image bundle, with an optional "ResId", image variants and an optional "HttpCacheMaxAge" (in ms).
     */
    public void setMainImageBundle(Bundle imageBundle) {
        int mainResId = 0;
        String mainUrl = null;
        long mainUrlMaxCacheAge = ImageBundle.DEFAULT_HTTP_CACHE_MAX_AGE;

        // A null bundle leaves resource 0 and URL null, which clears the main layer; a bundle
        // without "ResId" also sets resource 0.
        if (imageBundle != null) {
            mainResId = imageBundle.getInt("ResId");
            mainUrlMaxCacheAge = imageBundle.getLong("HttpCacheMaxAge", mainUrlMaxCacheAge);
            mainUrl = getBestImageVariantUrl(imageBundle);
        }

        // The resource is set before the URL, so refreshUi can run twice: once for the resource
        // and once for the URL.
        setMainImageResource(mainResId);
        setMainImageUrl(mainUrl, mainUrlMaxCacheAge);
    }


    private void cancelMainDownload() {
        // Nulling the field lets onAttachedToWindow see that this layer needs a restart.
        if (mMainDownloader != null) {
            mMainDownloader.cancel(true);
            mMainDownloader = null;
        }
    }

    // Default
    // -----------------------------------------------------------------------------------------------------------------

    public void setDefaultImageResource(@DrawableRes int resId) {
        // Mirrors setMainImageResource for the default layer.
        if (mDefaultResource != resId) {
            mDefaultResource = resId;
            refreshUi();
        }
    }


    public void setDefaultImageUrl(String url, long maxCacheAge) {
        // Same flow as setMainImageUrl, applied to the default layer's fields.
        if (TextUtils.equals(mDefaultUrl, url))
            return;

        mDefaultDrawable = null;
        cancelDefaultDownload();

        mDefaultUrl = url;
        mDefaultHttpCacheMaxAge = maxCacheAge;

        if (null == url) {
            refreshUi();

        } else {
            Bitmap bitmap = null;

            if (mBitmapCache != null)
                bitmap = mBitmapCache.get(url, getReqWidth(), getReqHeight());

            if (bitmap != null) {
                mDefaultDrawable = new BitmapDrawable(getResources(), bitmap);
                refreshUi();
            } else {
                refreshUi();
                startDefaultBitmapDownload();
            }
        }
    }


    /**
     * @param imageBundle The image bundle, with an optional "ResId", image variants and an optional "HttpCacheMaxAge" (in ms).
     */
    public void setDefaultImageBundle(Bundle imageBundle) {
        // Unlike setMainImageBundle, a null bundle leaves the default layer untouched.
        if (imageBundle == null)
            return;

        // The -1 sentinel means that a missing "ResId" keeps the current default resource, while
        // an explicit 0 clears it.
        int defaultResId = imageBundle.getInt("ResId", -1);
        if (defaultResId != -1)
            setDefaultImageResource(defaultResId);

        String defaultUrl = getBestImageVariantUrl(imageBundle);
        long defaultUrlMaxCacheAge = imageBundle.getLong("HttpCacheMaxAge", ImageBundle.DEFAULT_HTTP_CACHE_MAX_AGE);

        setDefaultImageUrl(defaultUrl, defaultUrlMaxCacheAge);
    }


    private void startDefaultBitmapDownload() {
        // Mirrors startMainBitmapDownload, but checks completions against mDefaultUrl.
        cancelDefaultDownload();

        if (!TextUtils.isEmpty(mDefaultUrl)) {

            if (mDefaultDownloadListener == null) {
                mDefaultDownloadListener = new BitmapDownloader.OnDownloadListener() {

                    public void onDownloadFailed(String url) {
                    }


                    public void onDownloadCompleted(String url, Bitmap bitmap) {
                        // Results for a URL other than the current default one are ignored.
                        if ((bitmap != null) && (url != null) && url.equals(mDefaultUrl)) {
                            mDefaultDrawable = new BitmapDrawable(getContext().getResources(), bitmap);
                            refreshUi();
                        }
                    }

                    public void onDownloadCancelled(String url) {
                    }
                };
            }

            mDefaultDownloader = new BitmapDownloader(mDefaultDownloadListener, mDefaultHttpCacheMaxAge);
            mDefaultDownloader.setBitmapCache(mBitmapCache);
            mDefaultDownloader.setSampledSize(getReqWidth(), getReqHeight());
            BitmapDownloader.execute(mDefaultDownloader, mDefaultUrl);
        }
    }


    private void cancelDefaultDownload() {
        if (mDefaultDownloader != null) {
            mDefaultDownloader.cancel(true);
            mDefaultDownloader = null;
        }
    }

    // To implement the Skinnable interface
    // -----------------------------------------------------------------------------------------------------------------

    @Override
    public Drawable getBackground() {
        return super.getBackground();
    }


    @Override
    public int getBackgroundResource() {
        // The id is tracked by the delegate, since View has no getter for it.
        return mSkinnableViewDelegate.getBackgroundResource();
    }


    @Override
    public void setBackground(Drawable background) {
        // setBackground exists only from API 16, so older versions use the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            super.setBackgroundDrawable(background);
        else
            super.setBackground(background);
    }


    @Override
    public void setBackgroundColor(@ColorInt int color) {
        super.setBackgroundColor(color);
    }


    public ColorStateList getForegroundColors() {
        // Returns null when no tint is set.
        return mForegroundColor;
    }


    public void setForegroundColor(ColorStateList colors) {
        // A null list removes the filter; otherwise the color for the current state is applied at
        // once.
        mForegroundColor = colors;
        if (mForegroundColor == null)
            clearColorFilter();
        else
            updateStateColorFilter();

    }


    public void setForegroundColor(@ColorInt int color) {
        // Wraps the color into a list that is not stateful, so later state changes do not
        // recompute it.
        setForegroundColor(ColorStateList.valueOf(color));
    }


    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();


        // Only a stateful list can give a different color for the new state.
        if ((mForegroundColor != null) && (mForegroundColor.isStateful()))
            updateStateColorFilter();
    }


    private void updateStateColorFilter() {
        // Falls back to color 0 when no state matches; with MULTIPLY, white pixels take the tint
        // color and black pixels stay black.
        setColorFilter(mForegroundColor.getColorForState(getDrawableState(), 0), PorterDuff.Mode.MULTIPLY);
    }


    public void setBitmapCache(BitmapCache bitmapCache) {
        // Only later cache lookups and newly started downloads use the new cache.
        mBitmapCache = bitmapCache;
    }
}
