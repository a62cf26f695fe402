/*
 * Test screen for the TAP sync banner. Each tap on the refresh button binds to PlayerService, and
 * the connection callback reads the player's current cue point, loads it into the banner and
 * unbinds right away. Every load and every banner listener callback is added as a {title, content}
 * row to mListItems, which the list adapter shows. The banner lives from onCreateView to
 * onDestroyView, where it is released and cleared, and onResume and onPause are passed on to it.
 */
package com.brivalor.tritonapp.test;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.fragment.app.ListFragment;

import com.brivalor.ads.BannerView;
import com.brivalor.ads.SyncBannerView;
import com.brivalor.tritonapp.R;
import com.brivalor.tritonapp.player.PlayerService;

import java.util.ArrayList;

/**
 * Loads the player's current cue point into a TAP sync banner and lists the banner listener
 * callbacks.
 */
public class TapBannersTestFragment extends ListFragment implements View.OnClickListener, BannerView.BannerListener {

    /**
     * Themed wrapper built in onCreateView and reused by onActivityCreated for the adapter, so the
     * view must be created first.
     */
    private Context mLocalThemeContext;
    /**
     * Backing rows of the list adapter, each {callback name, argument or null}.
     */
    private final ArrayList<String[]> mListItems = new ArrayList<>();
    private SyncBannerView mSyncBannerView;


    private final ServiceConnection mPlayerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Bundle cuePoint = ((PlayerService.LocalBinder) service).getService().getCuePoint();
            // The banner is null once onDestroyView has run, so a connection arriving after the
            // view is gone loads nothing. A null cue point is still passed on and listed as
            // "null".
            if (mSyncBannerView != null) {
                addListItem("loadCuePoint", String.valueOf(cuePoint));
                mSyncBannerView.loadCuePoint(cuePoint);
            }

            // Don't need the service anymore
            try {
                // Unbinding right after the read keeps one binding per click. Any exception is
                // swallowed, such as one from a detached fragment whose getActivity() is null or
                // from a connection no longer bound.
                getActivity().unbindService(mPlayerConnection);
            } catch (Exception ignore) {
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Create a context to layout in the current theme
        mLocalThemeContext = new ContextThemeWrapper(getActivity(), R.style.Theme_AppCompat);
        View rootView = inflater.cloneInContext(mLocalThemeContext).inflate(R.layout.tritonapp_tapbannerstest, container, false);

        mSyncBannerView = rootView.findViewById(R.id.tritonApp_tapBannersTest_banner);
        mSyncBannerView.setBannerSize(320, 50, 300, 50);
        mSyncBannerView.setListener(this);
        rootView.findViewById(R.id.tritonApp_test_button_refresh).setOnClickListener(this);

        return rootView;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setListAdapter(new SimpleListItem2Adapter(mLocalThemeContext, mListItems));
    }


    @Override
    public void onResume() {
        super.onResume();
        mSyncBannerView.onResume();
    }


    @Override
    public void onPause() {
        mSyncBannerView.onPause();
        super.onPause();
    }


    @Override
    public void onDestroyView() {
        mSyncBannerView.release();
        mSyncBannerView = null;
        super.onDestroyView();
    }


    @Override
    public void onClick(View v) {
        // BIND_AUTO_CREATE creates the service if needed, and the result arrives later in
        // mPlayerConnection.onServiceConnected.
        getActivity().bindService(new Intent(getActivity(), PlayerService.class), mPlayerConnection, Context.BIND_AUTO_CREATE);
    }


    @Override
    public void onBannerLoaded(BannerView bannerView) {
        addListItem("onBannerLoaded", null);
    }


    @Override
    public void onBannerCleared(BannerView bannerView) {
        addListItem("onBannerCleared", null);
    }


    @Override
    public void onBannerError(BannerView bannerView, int errorCode) {
        addListItem("onBannerError", String.valueOf(errorCode));
    }


    /**
     * Needs the adapter set in onActivityCreated, and the cast requires it to be an ArrayAdapter.
     */
    private void addListItem(String title, String content) {
        mListItems.add(new String[]{title, content});
        ((ArrayAdapter) getListAdapter()).notifyDataSetChanged();
    }
}
