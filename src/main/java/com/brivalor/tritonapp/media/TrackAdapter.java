/*
 * Array adapter for track lists that creates a TrackViewHolder for each item view and reports
 * media enhancement as turned off.
 */
package com.brivalor.tritonapp.media;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.brivalor.tritonapp.adapter.BundleArrayAdapter;
import com.brivalor.tritonapp.viewholder.ViewHolder;

import java.util.ArrayList;

/**
 * Inflates and manages the track items.
 */
public class TrackAdapter extends BundleArrayAdapter {
    public TrackAdapter(Context context, int resourceId, ArrayList<Bundle> bundleArray) {
        super(context, resourceId, bundleArray);
    }


    @Override
    protected ViewHolder createItemViewHolder(View view) {
        return new TrackViewHolder(view);
    }


    @Override
    public boolean isNpeEnabled() {
        // Always false, so track list items never use enhancement.
        return false;
    }
}
