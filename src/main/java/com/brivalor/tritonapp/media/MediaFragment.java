package com.brivalor.tritonapp.media;

import android.os.Bundle;
import android.view.View;

import com.brivalor.tritonapp.BundleFragment;
import com.brivalor.tritonapp.app.MainActivity;
import com.brivalor.tritonapp.viewholder.ViewHolder;

/**
 * Inflates a view and handles transitions between different media items.
 */
public abstract class MediaFragment extends BundleFragment {
    /**
     * Bundle that contains the media data.
     */
    public static final String ARG_MEDIA = "Bundle";


    /**
     * Every media fragment gets a holder with NPE support. getMediaViewHolder relies on this type
     * for its cast.
     */
    @Override
    protected ViewHolder createViewHolder(View rootView) {
        return new MediaViewHolder(rootView, true);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Apply the station default cover art to the media view holder
        initDefaultCoverArt();
    }


    public void setMediaBundle(Bundle mediaBundle) {
        setBundle(mediaBundle);
    }


    public MediaViewHolder getMediaViewHolder() {
        return (MediaViewHolder) getViewHolder();
    }


    /**
     * Runs from onActivityCreated, after the view holder is created. It does nothing when there is
     * no holder.
     */
    private void initDefaultCoverArt() {
        MediaViewHolder mediaViewHolder = getMediaViewHolder();

        if (mediaViewHolder != null) {
            MainActivity activity = (MainActivity) getActivity();
            mediaViewHolder.setDefaultCoverArt(activity.getStation().getBundle("DefaultCoverArt"));
        }
    }
}
