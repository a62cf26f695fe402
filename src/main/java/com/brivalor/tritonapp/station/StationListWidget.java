/*
 * Abstract station list section that puts favorite stations on top, groups rows into labelled
 * sections by the active sort, and reloads itself when favorites change. onActivityCreated
 * registers a local broadcast receiver for the favorite added and removed actions, and
 * onDestroyView unregisters it. updateOnTopItemIds reads the favorite ids from
 * FavoriteStationDatabase and hands them to the base class. getItemSectionLabel then reads those
 * ids back to label favorites before anything else. The list comparator is a
 * StationBundle.Comparator that is given the last known network location before use.
 */
package com.brivalor.tritonapp.station;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivalor.tritonapp.BundleListWidget;
import com.brivalor.tritonapp.R;
import com.brivalor.tritonapp.adapter.BundleArrayAdapter;
import com.brivalor.tritonapp.data.TdBundle;
import com.brivalor.util.Assert;
import com.brivalor.util.Debug;
import com.brivalor.util.LocationUtil;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Station list section.
 */
@SuppressWarnings("UnusedDeclaration")
public abstract class StationListWidget extends BundleListWidget {
    public static final String ARG_ARRAYLIST_STATIONBUNDLE = "Bundles";
    /**
     * Created in onActivityCreated and cleared in onDestroyView; it is null whenever no
     * registration is active, which is how onDestroyView knows whether to unregister.
     */
    private BroadcastReceiver mFavoriteReceiver;


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Listen to favorite database modifications
        mFavoriteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any delivered broadcast reloads the list, whichever of the two actions it
                // carries.
                refreshList();

                if (Debug.isDebugMode()) {
                    // Ensure we are receiving the expected broadcasts
                    String action = intent.getAction();

                    // Runs only in debug mode, as a check that the filter let through nothing but
                    // the two registered actions.
                    Assert.assertTrue(
                            action.equals(FavoriteStationDatabase.ACTION_STATION_ADDED)
                                    || action.equals(FavoriteStationDatabase.ACTION_STATION_REMOVED));
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(FavoriteStationDatabase.ACTION_STATION_ADDED);
        filter.addAction(FavoriteStationDatabase.ACTION_STATION_REMOVED);

        // The registration lasts as long as the view; onDestroyView undoes it.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mFavoriteReceiver, filter);
    }


    @Override
    public void onDestroyView() {
        if (mFavoriteReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mFavoriteReceiver);
            // Clearing the field prevents a second unregister if onDestroyView runs again without
            // a new registration.
            mFavoriteReceiver = null;
        }

        super.onDestroyView();
    }


    @Override
    protected BundleArrayAdapter createBundleArrayAdapter(Context context, int resId, ArrayList<Bundle> objects) {
        return new StationAdapter(context, resId, objects);
    }


    @Override
    public void updateOnTopItemIds() {
        // The database is opened for a single read and released straight afterwards.
        FavoriteStationDatabase db = new FavoriteStationDatabase(getActivity());
        HashSet<String> favoriteIds = db.getAllFavoriteIds();
        db.release();

        // These ids are the ones getItemSectionLabel checks to place an item under the favorites
        // label.
        setOnTopItemIds(favoriteIds);
    }


    @Override
    protected String getItemSectionLabel(Bundle item) {
        Resources res = getResources();

        // Favorites
        HashSet<String> onTopItemIds = getOnTopItemIds();
        // Favorites are checked before the sort, so a favorite gets this label under every sort;
        // an item with no "Id" gives null, which the set does not contain.
        if (onTopItemIds != null && onTopItemIds.contains(item.getString("Id"))) {
            return res.getString(R.string.tritonApp_common_favorites);
        }

        // Sort key
        String sortKey = null;
        Bundle sortBundle = getSortBundle();
        if (sortBundle != null) {
            // The sort bundle's own "Id" names the active sort, and it stays null when no sort
            // bundle is set.
            sortKey = sortBundle.getString("Id");
        }

        // Item section label
        String label = null;
        if (sortKey != null) {
            // Distance and location-name sorts both group by city, and unknown sort ids leave the
            // label null; the null check above is needed because switching on a null string
            // throws.
            switch (sortKey) {
                case StationBundle.SORT_ID_GENRE:
                    label = item.getString("Genre");
                    break;

                case StationBundle.SORT_ID_DISTANCE:
                case StationBundle.SORT_ID_LOCATION_NAME:
                    label = item.getString("City");
                    break;

                case StationBundle.SORT_ID_DISPLAY_NAME:
                    label = getNameSectionLabel(item);
                    break;

                default:
                    break;
            }
        }

        // Others
        if (TextUtils.isEmpty(label)) {
            // A missing, empty or unmatched label puts the item in the "other" section.
            label = res.getString(R.string.tritonApp_list_section_other);
        }

        return label;
    }


    @Override
    protected TdBundle.Comparator createListComparator() {
        return new StationBundle.Comparator();
    }


    @Override
    protected void initListComparator(TdBundle.Comparator cmp) {
        super.initListComparator(cmp);

        StationBundle.Comparator stationCmp = (StationBundle.Comparator) cmp;
        // The cast relies on createListComparator returning a StationBundle.Comparator; the
        // location comes from the network provider's last known fix.
        stationCmp.setLocation(LocationUtil.getLastKnownNetworkLocation(getActivity()));
    }


    private String getNameSectionLabel(Bundle item) {
        String str = item.getString("DisplayName");

        if (TextUtils.isEmpty(str)) {
            return null;
        }

        // Names starting with a digit share one "#" section; for example "98 Rock" gives "#" and
        // "radio X" gives "r", because the letter keeps its case.
        return Character.isDigit(str.charAt(0)) ? "#" : str.substring(0, 1);
    }
}
