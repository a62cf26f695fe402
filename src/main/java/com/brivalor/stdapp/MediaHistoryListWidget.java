/*
 * Adapts the shared media history list to this app's list and item layouts. Tapping share on a row
 * opens the share screen in a dialog for that song and reports the tap through MainActivity. Rows
 * can only be chosen when the current station sets HasNpe.
 */
package com.brivalor.stdapp;

import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.brivalor.tritonapp.app.FragmentUtil;

public class MediaHistoryListWidget extends com.brivalor.tritonapp.media.MediaHistoryListWidget {

    @Override
    public int getLayout() {
        return R.layout.stdapp_refreshlist_light;
    }

    @Override
    protected int getItemLayout() {
        return R.layout.stdapp_medialist_item;
    }

    @Override
    public void onListItemShareClick(AbsListView absListView, View view, int position, Bundle selectedMedia) {
        FragmentUtil.showWidgetInDialog(this, ShareFragment.createSharePlayedSongBundle(selectedMedia));

        // getActivity returns null once the fragment is detached, so the report is skipped rather
        // than dereferenced.
        com.brivalor.tritonapp.app.MainActivity mainActivity = (com.brivalor.tritonapp.app.MainActivity) getActivity();
        if (mainActivity != null) {
            mainActivity.sendOnButtonClicked("Button Clicked", "Song History", "Share");
        }
    }

    @Override
    protected void updateListChoiceMode() {
        final com.brivalor.tritonapp.app.MainActivity mainActivity = (com.brivalor.tritonapp.app.MainActivity) getActivity();
        if (mainActivity == null) {
            return;
        }

        Bundle station = mainActivity.getStation();
        boolean hasNpe = (station != null && station.getBoolean("HasNpe"));
        // A null station counts as lacking HasNpe, so rows then get CHOICE_MODE_NONE; otherwise
        // the parent class picks the mode.
        if (hasNpe) {
            super.updateListChoiceMode();
        } else {
            setListChoiceMode(ListView.CHOICE_MODE_NONE);
        }
    }
}
