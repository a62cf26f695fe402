/*
 * Binds a view holder's layout to incoming bundles, wiring one TdImageView plus a scroll view and
 * a select button. The image view is looked up by the id passed to the constructor. A
 * TdImageViewUpdater then forwards each update bundle, the default image bundle and the bitmap
 * cache to that view. If the id is not found in the layout, no updater is created and the
 * image-related calls do nothing.
 */
package com.brivalor.tritonapp.graphics;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.brivalor.tritonapp.R;
import com.brivalor.tritonapp.media.npe.ImageEnhancer;
import com.brivalor.tritonapp.media.npe.NpeParser;
import com.brivalor.tritonapp.view.TdImageView;
import com.brivalor.tritonapp.viewholder.ViewHolder;

/**
 * Manages a {@link TdImageView} and regular {@link android.view.View.OnClickListener}.
 */
public class ImageViewHolder extends ViewHolder {
    private TdImageViewUpdater mImageViewUpdater;


    public ImageViewHolder(View rootView, int imgId, boolean buttonEnabled) {
        super(rootView, buttonEnabled);

        addTdImageViewUpdater(imgId);
    }


    @Override
    public void release() {
        // Drops the image updater before the base release, so setBitmapCache and
        // setDefaultImageBundle no longer reach the image view afterwards.
        if (mImageViewUpdater != null) {
            mImageViewUpdater.release();
            mImageViewUpdater = null;
        }

        super.release();
    }


    /**
     * There are no nested widgets here; the image view is wired up in the constructor instead.
     */
    @Override
    protected void addNestedWidgets(View rootView) {
    }


    @Override
    protected void addViewUpdaters() {
        addScrollViewUpdater(R.id.tritonApp_imageViewHolder_scrollView);

        setSelectButtonId(R.id.tritonApp_imageViewHolder_button_select);
    }


    @Override
    protected NpeParser createEnhancer(Context context) {
        return new ImageEnhancer(context);
    }


    @Override
    protected String makeTag() {
        return "ImageViewHolder";
    }


    @Override
    public void setBitmapCache(BitmapCache bitmapCache) {
        // The updater already received a cache from getBitmapCache() when it was created.
        // Forwarding here replaces that cache on the image view, so the holder and the view keep
        // the same cache.
        super.setBitmapCache(bitmapCache);

        if (mImageViewUpdater != null) {
            mImageViewUpdater.setBitmapCache(bitmapCache);
        }
    }


    /**
     * See {@link TdImageView#setDefaultImageBundle(Bundle)}
     */
    public void setDefaultImageBundle(Bundle imageBundle) {
        if (mImageViewUpdater != null) {
            mImageViewUpdater.setDefaultImageBundle(imageBundle);
        }
    }


    private TdImageView addTdImageViewUpdater(int widgetId) {
        TdImageView imageView = mRootView.findViewById(widgetId);
        if (imageView != null) {
            mImageViewUpdater = new TdImageViewUpdater(imageView, getBitmapCache());
            addViewUpdater(mImageViewUpdater);
        }

        return imageView;
    }


    /**
     * Updates a {@link TdImageView} with the received {@link Bundle}.
     */
    protected static class TdImageViewUpdater extends ViewHolder.ViewUpdater<TdImageView> {
        TdImageViewUpdater(TdImageView imageView, BitmapCache bitmapCache) {
            super(imageView);
            setBitmapCache(bitmapCache);
        }

        @Override
        public void update(Bundle bundle) {
            // Each bundle received in an update becomes the view's main image bundle.
            mView.setMainImageBundle(bundle);
        }

        public void setDefaultImageBundle(Bundle defaultBundle) {
            mView.setDefaultImageBundle(defaultBundle);
        }

        public void setBitmapCache(BitmapCache bitmapCache) {
            mView.setBitmapCache(bitmapCache);
        }

    }
}
