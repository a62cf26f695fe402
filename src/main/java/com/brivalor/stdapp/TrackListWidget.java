/*
 * Track list widget that supplies the stdapp layouts and handles a row's share action. It shows
 * ShareFragment in a dialog with the played song's bundle, then reports a button-click analytics
 * event through MainActivity when the fragment still has an activity.
 */
package com.brivalor.stdapp;

import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;

import com.brivalor.tritonapp.app.FragmentUtil;

public class TrackListWidget extends com.brivalor.tritonapp.media.TrackListWidget {
    @Override
    public int getLayout() {
        return R.layout.stdapp_tracklist;
    }

    @Override
    protected int getItemLayout() {
        return R.layout.stdapp_tracklist_item;
    }

    @Override
    public void onListItemShareClick(AbsListView listView, View view, int position, Bundle playedSongBundle) {
        FragmentUtil.showWidgetInDialog(this, ShareFragment.createSharePlayedSongBundle(playedSongBundle));
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null)
            mainActivity.sendOnButtonClicked("Button Clicked", "Track", "Share");
    }
}
