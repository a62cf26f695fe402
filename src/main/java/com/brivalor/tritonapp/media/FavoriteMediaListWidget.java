/*
 * Media list whose items are loaded from FavoriteMediaDatabase and then follow favorite add and
 * remove broadcasts. The receiver is registered with the local broadcast manager in
 * onActivityCreated and unregistered in onDestroyView, where the database kept by refreshListData
 * is also released. Direct setItems calls are rejected, so full reloads go through refreshListData
 * and its call to super.setItems.
 */
package com.brivalor.tritonapp.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivalor.util.Assert;

import java.util.ArrayList;

public abstract class FavoriteMediaListWidget extends MediaListWidget {

    private BroadcastReceiver mFavoriteReceiver;
    private FavoriteMediaDatabase mMediaDatabase;


    @SuppressWarnings("unused")
    public abstract int getDialogDefaultLayoutId();


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // ----- Favorite Receiver -----
        mFavoriteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // Get stuff
                Bundle mediaBundle = intent.getBundleExtra("com.brivalor.extra.Bundle");
                String action = intent.getAction();

                // Handle
                switch (action) {

                    case FavoriteMediaDatabase.ACTION_MEDIA_ADDED:
                        addItem(mediaBundle);
                        break;

                    case FavoriteMediaDatabase.ACTION_MEDIA_REMOVED:
                        removeItem(mediaBundle);
                        break;

                    default:
                        // The filter registered below admits only the two favorite actions, so
                        // reaching this branch means an unexpected action.
                        Assert.failUnhandledValue(FavoriteMediaListWidget.this.getTag(), action);
                        break;
                }
            }
        };

        // Register Broadcast Receiver
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(FavoriteMediaDatabase.ACTION_MEDIA_ADDED);
        intentFilter.addAction(FavoriteMediaDatabase.ACTION_MEDIA_REMOVED);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mFavoriteReceiver, intentFilter);

        // Config sort
        Bundle sortConfig = new Bundle();
        sortConfig.putString("Id", "SortByTitle");
        // Sorting by title is requested once, after the base setup and the receiver registration.
        sortList(sortConfig);
    }


    @Override
    public void onDestroyView() {

        // Broadcast Receiver
        if (mFavoriteReceiver != null) {
            // Unregistering before the view goes away keeps broadcasts from reaching a list
            // without a view; nulling the fields makes a repeated call a no-op.
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mFavoriteReceiver);
            mFavoriteReceiver = null;
        }

        if (mMediaDatabase != null) {
            mMediaDatabase.release();
            mMediaDatabase = null;
        }

        super.onDestroyView();
    }


    @Override
    protected void refreshListData() {
        // The database object is kept in a field so onDestroyView can release it.
        mMediaDatabase = new FavoriteMediaDatabase(getActivity());
        super.setItems(mMediaDatabase.getAllFavorites());
    }


    @Override
    public void setItems(ArrayList<Bundle> songBundles) {
        // Callers must not replace the items here; the list mirrors the database instead.
        Assert.fail(getTag(), "Should never be called.");
    }

}
