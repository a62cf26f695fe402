/*
 * Media view holder for track rows, built with NPE support off and its own log tag.
 */
package com.brivalor.tritonapp.media;

import android.view.View;

import com.brivalor.util.Log;

public class TrackViewHolder extends MediaViewHolder {
    public TrackViewHolder(View rootView) {
        super(rootView, false);
    }


    @Override
    protected String makeTag() {
        return Log.makeTag("TrackViewHolder");
    }
}
