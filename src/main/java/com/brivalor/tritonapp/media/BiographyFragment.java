package com.brivalor.tritonapp.media;

import android.os.Bundle;
import android.text.TextUtils;

/**
 * Widget displaying biography of an artist.
 * Information are displayed through a view holder, implemented by ArtistFragment.java.
 */
public abstract class BiographyFragment extends ArtistFragment {

    @Override
    public boolean shouldBeDisplayed(Bundle config, Bundle state, Bundle savedInstanceState) {

        Bundle artistBundle = null;
        String biographyText = null;

        if (savedInstanceState != null) {
            artistBundle = savedInstanceState.getBundle(ArtistFragment.ARG_ARTIST);
        }

        if (artistBundle != null) {
            biographyText = artistBundle.getString(ArtistBundle.STR_BIOGRAPHY);
        }

        return (!TextUtils.isEmpty(biographyText));
    }
}
