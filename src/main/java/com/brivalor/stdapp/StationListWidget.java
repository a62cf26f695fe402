/*
 * Station list widget that only supplies the stdapp layouts for the list, its rows and its section
 * headers.
 */
package com.brivalor.stdapp;

public class StationListWidget  extends com.brivalor.tritonapp.station.StationListWidget {
    @Override
    public int getLayout() {
        return R.layout.stdapp_stationlist;
    }

    @Override
    protected int getItemLayout() {
        return R.layout.stdapp_stationlist_item;
    }

    @Override
    protected int getListSectionLayoutId() {
        return R.layout.stdapp_stationlist_section;
    }
}
