package com.brivalor.tritonapp.media;

import android.os.Bundle;
import android.view.View;

import com.brivalor.tritonapp.BundleFragment;
import com.brivalor.tritonapp.viewholder.ViewHolder;

/**
 * Widget displaying an artist with its main image. Information are displayed through a view holder.
 */
public abstract class ArtistFragment extends BundleFragment {

    /**
     * Same key value as AlbumFragment.ARG_ALBUM; BiographyFragment reads the artist from saved
     * state with it.
     */
    public static final String ARG_ARTIST = "Bundle";


    /**
     * Update the UI to display the given artist.
     */
    public void setArtistBundle(Bundle artistBundle) {
        setBundle(artistBundle);
    }


    @Override
    protected ViewHolder createViewHolder(View rootView) {
        // Artist fragments always enable the enhancer on their view holder.
        return new ArtistViewHolder(rootView, true);
    }

}
