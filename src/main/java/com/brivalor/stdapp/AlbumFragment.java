/*
 * The stdapp album screen. It inflates its own layout, shows its tracks with the stdapp track list
 * widget, and on share opens a dialog for the current album and then reports the click to the host
 * activity.
 */
package com.brivalor.stdapp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivalor.tritonapp.app.FragmentUtil;

public class AlbumFragment extends com.brivalor.tritonapp.media.AlbumFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.stdapp_album, container, false);
    }

    @Override
    protected Class<? extends com.brivalor.tritonapp.media.TrackListWidget> getTrackListWidgetClass() {
        // The unqualified name resolves to the TrackListWidget in this package, not to the base
        // type named in the return type.
        return TrackListWidget.class;
    }

    @Override
    protected void onShareClick() {
        // The share bundle is built from the album this fragment is showing, so the dialog shares
        // that album.
        FragmentUtil.showWidgetInDialog(this, ShareFragment.createShareAlbumBundle(getAlbumBundle()));

        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) {
            mainActivity.sendOnButtonClicked("Button Clicked", "Album", "Share");
        }
    }
}
