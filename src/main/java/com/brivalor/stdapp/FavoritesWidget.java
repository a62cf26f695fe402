package com.brivalor.stdapp;

import android.os.Bundle;

import com.brivalor.tritonapp.BundleListWidget;

public class FavoritesWidget extends MediaInfoPagerWidget {
    @Override
    public int getLayout() {
        return R.layout.stdapp_mediahistory_pager;
    }

    /**
     * The favorite songs are always listed: they come from the local database.
     */
    @Override
    public boolean shouldBeDisplayed(Bundle appConfig, Bundle station, Bundle widgetBundle) {
        return true;
    }

    @Override
    protected Class<? extends BundleListWidget> getMediaListWidgetClass() {
        return FavoriteMediaListWidget.class;
    }
}
