/*
 * Extends the library player controls with an overlay button that opens the now-playing page,
 * enabled only while the current station has a non-empty "Mount". The initial state comes from
 * MainActivity.getStation() in onActivityCreated, and later changes arrive through a local
 * station-changed broadcast registered there and unregistered in onDestroyView.
 */
package com.brivalor.stdapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivalor.tritonapp.app.Widget;

/**
 * Player controls with a button opening the now playing data.
 */
public class PlayerControlsFragment extends com.brivalor.tritonapp.player.PlayerControlsFragment {
    private View mOverlayButton;

    /**
     * Re-evaluates the overlay button whenever a station-changed broadcast carries the new station
     * bundle.
     */
    private final BroadcastReceiver mStationChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle stationBundle = intent.getBundleExtra("com.brivalor.intent.extra.STATION");
            updateOverlayButtonState(stationBundle);
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater layoutInflater, @Nullable ViewGroup parent, @Nullable Bundle savedState) {
        // Inflates its own layout instead of the base class layout so the overlay button is
        // present.
        return layoutInflater.inflate(R.layout.stdapp_playercontrols, parent, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mOverlayButton = view.findViewById(R.id.stdApp_playerControls_button_dataOverlay);
        if (mOverlayButton != null) {
            mOverlayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MainActivity mainActivity = (MainActivity) getActivity();
                    // Selects the NowPlayingWidget as main widget first, then its page 0, which is
                    // always the now-playing media page.
                    mainActivity.getWidgetManager().selectWidgetByClassName(NowPlayingWidget.class.getName());
                    Widget mainWidget = mainActivity.getMainWidget();
                    if (mainWidget instanceof NowPlayingWidget) {
                        ((NowPlayingWidget) mainWidget).getNestedWidgetManager().selectWidgetByIdx(0);
                    }
                }
            });
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedState) {
        super.onActivityCreated(savedState);

        IntentFilter intentFilter = new IntentFilter("com.brivalor.action.STATION_CHANGED");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mStationChangeReceiver, intentFilter);

        // The broadcast only reports changes, so the button state is set once from the station
        // current at creation.
        updateOverlayButtonState(((MainActivity) getActivity()).getStation());
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registration in onActivityCreated, so no station broadcast reaches a
        // fragment without a view.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mStationChangeReceiver);
        mOverlayButton = null;
        super.onDestroyView();
    }

    @Override
    protected void startStationPlayback() {
        // getActivity is null once the fragment is detached, and playback is then skipped.
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) {
            mainActivity.playStationFromUi();
        }
    }

    private void updateOverlayButtonState(Bundle stationBundle) {
        if (mOverlayButton != null) {
            // Matches the test in NowPlayingWidget.shouldBeDisplayed: a null station or an empty
            // "Mount" disables the button.
            mOverlayButton.setEnabled((stationBundle != null) && !TextUtils.isEmpty(stationBundle.getString("Mount")));
        }
    }
}
