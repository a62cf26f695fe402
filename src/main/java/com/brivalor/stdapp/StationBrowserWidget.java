/*
 * Station browser that inflates the stdapp_stationbrowser layout. It names this package's
 * SortListWidget and StationListWidget subclasses as the classes the library browser uses for its
 * sort and station lists, so those lists show stdapp layouts too.
 */
package com.brivalor.stdapp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class StationBrowserWidget extends com.brivalor.tritonapp.station.StationBrowserWidget {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.stdapp_stationbrowser, container, false);
    }

    @Override
    protected Class<? extends com.brivalor.tritonapp.SortListWidget> getSortListWidgetClass() {
        return SortListWidget.class;
    }

    @Override
    protected Class<? extends com.brivalor.tritonapp.station.StationListWidget> getStationListWidgetClass() {
        return StationListWidget.class;
    }
}
