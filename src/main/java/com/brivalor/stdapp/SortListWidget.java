/*
 * Sort list widget that passes the library base class the stdapp station list layout and the sort
 * row layout. It also gives it a SortAdapter built from the given context, row layout id and
 * bundles as the list adapter.
 */
package com.brivalor.stdapp;

import android.content.Context;
import android.os.Bundle;

import com.brivalor.tritonapp.adapter.BundleArrayAdapter;
import com.brivalor.tritonapp.adapter.SortAdapter;

import java.util.ArrayList;

public class SortListWidget extends com.brivalor.tritonapp.SortListWidget {
    @Override
    protected BundleArrayAdapter createBundleArrayAdapter(Context context, int animationItemLayoutResourceId, ArrayList<Bundle> bundles) {
        return new SortAdapter(context, animationItemLayoutResourceId, bundles);
    }

    @Override
    public int getLayout() {
        return R.layout.stdapp_list_station;
    }

    @Override
    protected int getItemLayout() {
        return R.layout.stdapp_stationsortlist_item;
    }
}
