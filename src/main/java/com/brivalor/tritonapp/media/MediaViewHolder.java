/*
 * Binds a media bundle to a view. Duration, start and end times, disc, track index and title go to
 * text views; the album, artist and image sub-bundles go to nested view holders registered under
 * their MediaBundle keys. It also sets up share, favorite and select buttons, and supplies a
 * MediaEnhancer as its enhancer. The hasNpeSupport flag given to the constructor is passed on to
 * the base class, and the nested holders are built with the value isEnhancerEnabled reports.
 */
package com.brivalor.tritonapp.media;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.brivalor.tritonapp.FavoriteDatabase;
import com.brivalor.tritonapp.R;
import com.brivalor.tritonapp.graphics.ImageViewHolder;
import com.brivalor.tritonapp.media.npe.MediaEnhancer;
import com.brivalor.tritonapp.media.npe.NpeParser;
import com.brivalor.tritonapp.view.TdCompoundImageButton;
import com.brivalor.tritonapp.viewholder.ViewHolder;
import com.brivalor.util.Log;

/**
 * Handles a media view.
 */
public class MediaViewHolder extends ViewHolder {
    public MediaViewHolder(View rootView, boolean hasNpeSupport) {
        super(rootView, hasNpeSupport);
    }


    @Override
    protected String makeTag() {
        return Log.makeTag("MediaViewHolder");
    }


    @Override
    protected void addNestedWidgets(View rootView) {
        // Reads the enhancer setting once, so the album, artist and image holders all share this
        // holder's NPE setting.
        boolean hasNpeSupport = isEnhancerEnabled();

        // Each nested holder is keyed by a MediaBundle bundle key, so it receives that sub-bundle
        // of the media bundle.
        addNestedViewHolder(new AlbumViewHolder(rootView, hasNpeSupport), MediaBundle.ALBUMBUNDLE);
        addNestedViewHolder(new ArtistViewHolder(rootView, hasNpeSupport), MediaBundle.ARTISTBUNDLE);

        // Image view
        ImageViewHolder imageViewHolder = new ImageViewHolder(rootView, R.id.tritonApp_mediaViewHolder_imageView, hasNpeSupport);
        // The overlay button on top of the image serves as that image holder's select button.
        imageViewHolder.setSelectButtonId(R.id.tritonApp_mediaViewHolder_button_imageOverlay);
        addNestedViewHolder(imageViewHolder, MediaBundle.IMAGEBUNDLE);
    }


    @Override
    protected void addViewUpdaters() {
        // The duration is shown as a duration text, while the two timestamps are shown as
        // hour-of-day and minutes.
        addDurationTextViewUpdater(R.id.tritonApp_mediaViewHolder_textView_duration, MediaBundle.INT_DURATION);
        addHourOfDayMinutesTextViewUpdater(R.id.tritonApp_mediaViewHolder_textView_endTime, MediaBundle.LONG_TIMESTAMP_END);
        addHourOfDayMinutesTextViewUpdater(R.id.tritonApp_mediaViewHolder_textView_startTime, MediaBundle.LONG_TIMESTAMP_START);
        addIntegerTextViewUpdater(R.id.tritonApp_mediaViewHolder_textView_disc, MediaBundle.INT_DISC_IDX);
        addIntegerTextViewUpdater(R.id.tritonApp_mediaViewHolder_textView_track_idx, MediaBundle.INT_TRACK_IDX);
        addScrollViewUpdater(R.id.tritonApp_mediaViewHolder_scrollView);
        addTextViewUpdater(R.id.tritonApp_mediaViewHolder_textView_title, MediaBundle.STR_TITLE);

        // Share button
        addShareButtonViewUpdater(R.id.tritonApp_mediaViewHolder_button_share);

        // Favorite
        addFavoriteMediaButtonViewUpdater(R.id.tritonApp_mediaViewHolder_compoundButton_favorite);

        // Select button
        setSelectButtonId(R.id.tritonApp_mediaViewHolder_compoundButton_select);
    }


    @Override
    protected NpeParser createEnhancer(Context context) {
        return new MediaEnhancer(context);
    }


    /**
     * Stores defaultImage under IMAGEBUNDLE; MediaFragment passes the station's "DefaultCoverArt"
     * bundle here.
     */
    public void setDefaultCoverArt(Bundle defaultImage) {
        setDefaultImage(MediaBundle.IMAGEBUNDLE, defaultImage);
    }


    public TdCompoundImageButton addFavoriteMediaButtonViewUpdater(int viewId) {
        // An id of 0 means no view is wanted, so nothing is added and null is returned; null is
        // also returned when the id is not found under mRootView.
        if (viewId == 0) {
            return null;
        }
        TdCompoundImageButton view = mRootView.findViewById(viewId);
        if (view != null) {
            // The view's tag holds this holder before the favorite updater is attached to it.
            view.setTag(this);
            addViewUpdater(new FavoriteMediaButtonViewUpdater(view));
        }
        return view;
    }


    /**
     * The favorite button logic is inherited; only the database differs, a FavoriteMediaDatabase
     * built from the button's context.
     */
    protected static class FavoriteMediaButtonViewUpdater extends FavoriteButtonViewUpdater {
        FavoriteMediaButtonViewUpdater(TdCompoundImageButton view) {
            super(view);
        }

        @Override
        protected FavoriteDatabase createFavoriteDatabase() {
            return new FavoriteMediaDatabase(mView.getContext());
        }
    }
}
