/*
 * Runs the media pager with the history list as its first page, shown only for stations that set
 * HasSongHistory and not IsTalkRadio; a null station hides it.
 */
package com.brivalor.stdapp;

import android.os.Bundle;

import com.brivalor.tritonapp.BundleListWidget;

public class MediaHistoryWidget extends MediaInfoPagerWidget {
    @Override
    public int getLayout() {
        return R.layout.stdapp_mediahistory_pager;
    }

    @Override
    public boolean shouldBeDisplayed(Bundle appConfig, Bundle station, Bundle widgetBundle) {
        return (station != null && station.getBoolean("HasSongHistory")) && !station.getBoolean("IsTalkRadio");
    }

    @Override
    protected Class<? extends BundleListWidget> getMediaListWidgetClass() {
        return MediaHistoryListWidget.class;
    }
}
