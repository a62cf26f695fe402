/*
 * The stdapp list of favorite songs, built on the base favorite list widget. It supplies the list,
 * item and dialog layouts and is always displayable. Sharing a row opens that song's share widget
 * in a dialog, then reports the click to the host activity.
 */
package com.brivalor.stdapp;

import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;

import com.brivalor.tritonapp.app.FragmentUtil;

public class FavoriteMediaListWidget extends com.brivalor.tritonapp.media.FavoriteMediaListWidget {
    @Override
    public int getLayout() {
        return R.layout.stdapp_refreshlist_light;
    }

    @Override
    protected int getItemLayout() {
        return R.layout.stdapp_medialist_item;
    }

    @Override
    public int getDialogDefaultLayoutId() {
        // Layout used when a media item of this list is shown in a dialog.
        return R.layout.stdapp_media;
    }

    /**
     * The list comes from the favorite database, not from the declaration bundle.
     */
    @Override
    public boolean shouldBeDisplayed(Bundle appConfig, Bundle station, Bundle widgetBundle) {
        return true;
    }

    @Override
    public void onListItemShareClick(AbsListView absListView, View view, int position, Bundle selectedMedia) {
        // The bundle of the tapped row is passed straight to the share builder, so the dialog
        // shares exactly that song.
        FragmentUtil.showWidgetInDialog(this, ShareFragment.createSharePlayedSongBundle(selectedMedia));

        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) {
            mainActivity.sendOnButtonClicked("Button Clicked", "Favorites", "Share");
        }
    }
}
