package com.brivalor.tritonapp.media;

import android.content.Context;
import android.os.Bundle;

import com.brivalor.tritonapp.adapter.BundleArrayAdapter;

import java.util.ArrayList;

/**
 * Base class for fragments that contain a list of tracks (songs).
 */
@SuppressWarnings("unused")
public abstract class TrackListWidget extends MediaListWidget {
    /**
     * Rows use TrackAdapter, so they have no NPE support. Items reach this list only through
     * setItems.
     */
    @Override
    protected BundleArrayAdapter createBundleArrayAdapter(Context context, int resTextViewId, ArrayList<Bundle> bundleArray) {
        return new TrackAdapter(context, resTextViewId, bundleArray);
    }


    @Override
    protected void refreshListData() {
        // This class only displays already provided data,
        // so there is nothing to load.
    }
}
