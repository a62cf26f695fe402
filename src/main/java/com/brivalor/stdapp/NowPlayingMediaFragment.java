/*
 * Extends the media page with a synced banner from the ads library that follows the player's cue
 * points. While the fragment is resumed, it binds to PlayerService once to read the current cue
 * point and then unbinds, and it also listens for local cue-point broadcasts. Each cue point is
 * passed to the banner, which is shown only after it loads. onActivityCreated must create the
 * broadcast manager before onResume registers the receiver, and onPause undoes both the
 * registration and the binding.
 */
package com.brivalor.stdapp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivalor.ads.BannerView;
import com.brivalor.ads.SyncBannerView;
import com.brivalor.tritonapp.player.PlayerService;
import com.brivalor.util.Assert;

public class NowPlayingMediaFragment extends MediaFragment {
    private SyncBannerView mSyncBannerView;
    private LocalBroadcastManager mLocalBroadcastManager;
    /**
     * The receiver asserts this same action on every broadcast it gets.
     */
    private final IntentFilter PLAYER_RECEIVER_FILTER = new IntentFilter("com.brivalor.playerservice.ACTION_CUE_POINT_RECEIVED");

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mSyncBannerView = view.findViewById(R.id.stdApp_nowPlaying_syncBannerView);

        if (mSyncBannerView != null) {
            // The banner stays hidden until it loads; clearing or an error hides it again.
            mSyncBannerView.setVisibility(View.GONE);
            mSyncBannerView.setBannerSize(320, 250, 300, 250);
            mSyncBannerView.setListener(new BannerView.BannerListener() {
                @Override
                public void onBannerLoaded(BannerView bannerView) {
                    mSyncBannerView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onBannerCleared(BannerView bannerView) {
                    mSyncBannerView.setVisibility(View.GONE);
                }

                @Override
                public void onBannerError(BannerView bannerView, int errorCode) {
                    mSyncBannerView.setVisibility(View.GONE);
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // All service and receiver work depends on the banner; a layout without it never binds or
        // registers.
        if (mSyncBannerView != null) {
            mSyncBannerView.onResume();
            final Activity activity = getActivity();
            // Binding fetches the current cue point right away, so the banner can match what is
            // playing before the next broadcast arrives. BIND_AUTO_CREATE starts the service if it
            // is not running.
            activity.bindService(new Intent(activity, PlayerService.class), mPlayerServiceConnection, Context.BIND_AUTO_CREATE);
            mLocalBroadcastManager.registerReceiver(mPlayerReceiver, PLAYER_RECEIVER_FILTER);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Created here because onResume, which runs after this in the fragment lifecycle,
        // registers the receiver with it.
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
    }

    @Override
    public void onPause() {
        if (mSyncBannerView != null) {
            mLocalBroadcastManager.unregisterReceiver(mPlayerReceiver);
            mSyncBannerView.onPause();
            // The connection usually unbinds itself in onServiceConnected, so this second unbind
            // can throw; the exception is swallowed.
            try {
                getActivity().unbindService(mPlayerServiceConnection);
            } catch (Exception e) {
            }
        }

        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Nulling the banner makes onCuePointReceived drop cue points that arrive after the view
        // is gone.
        if (mSyncBannerView != null) {
            mSyncBannerView.release();
            mSyncBannerView = null;
        }

        super.onDestroyView();
    }

    private void onCuePointReceived(Bundle cuePoint) {
        if (mSyncBannerView != null) {
            mSyncBannerView.loadCuePoint(cuePoint);
        }
    }

    private final BroadcastReceiver mPlayerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Assert.assertEquals("com.brivalor.playerservice.ACTION_CUE_POINT_RECEIVED", intent.getAction());

            // The cue point bundle travels under this extra key.
            Bundle cuePoint = intent.getBundleExtra("com.brivalor.extra.cuepoint");
            onCuePointReceived(cuePoint);
        }
    };

    private final ServiceConnection mPlayerServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to the service's local binder, so the service must run in this
            // app's process.
            final PlayerService playerService = ((PlayerService.LocalBinder) service).getService();
            onCuePointReceived(playerService.getCuePoint());

            // Unbind
            try {
                // Only one read is needed, so the connection unbinds at once; the later unbind in
                // onPause then fails quietly.
                getActivity().unbindService(this);
            } catch (Exception e) {
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Nothing to do.
        }
    };
}
