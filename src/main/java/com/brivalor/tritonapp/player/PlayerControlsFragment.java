/*
 * Mirrors the player service's display info in a set of optional views and turns the playback
 * button into pause, resume or start-station requests. The views are held from onViewCreated to
 * onDestroyView; from onStart to onStop the fragment is bound to the service and registered for
 * its local display-info broadcast. Each broadcast, and each new connection, passes a bundle to
 * updateDisplayedInfo, which refreshes the views and caches the player state. A click reads that
 * cached state and the bound service's podcast to choose the action.
 */
package com.brivalor.tritonapp.player;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivalor.player.MediaPlayer;
import com.brivalor.tritonapp.R;

/**
 * Player controls showing the info displayed by the player service (same views as the app widget).
 * The subclass supplies the layout.
 */
public abstract class PlayerControlsFragment extends Fragment {
    private ImageView mPlaybackButton;
    private ImageView mLargeImageView;
    private TextView mText0View;
    private TextView mText1View;
    /**
     * State from the last display-info bundle; it is 0 until one arrives, and the click decides
     * from it alone whether to pause.
     */
    private int mDisplayedPlayerState;

    /* Player */
    private PlayerService mPlayerService;
    /**
     * Result of bindService; onStop unbinds only when it is true, because unbinding a connection
     * that was never bound throws.
     */
    private boolean mPlayerServiceBound;


    /**
     * Starts the playback of the current station.
     */
    protected abstract void startStationPlayback();


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A lookup returns null when the subclass layout lacks that view, so each later use checks
        // for null.
        mLargeImageView = view.findViewById(R.id.tritonApp_playerViewHolder_imageView_large);
        mText0View = view.findViewById(R.id.tritonApp_playerViewHolder_text0);
        mText1View = view.findViewById(R.id.tritonApp_playerViewHolder_text1);
        mPlaybackButton = view.findViewById(R.id.tritonApp_playerViewHolder_button_playback);
        if (mPlaybackButton != null) {
            mPlaybackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onPlaybackButtonClick();
                }
            });
        }
    }


    @Override
    public void onStart() {
        super.onStart();

        Context context = getActivity();
        // mPlayerService is set only later, in onServiceConnected; a click before then finds it
        // null and starts the station unless the cached state calls for a pause.
        mPlayerServiceBound = context.bindService(new Intent(context, PlayerService.class), mPlayerConnection, Context.BIND_AUTO_CREATE);
        LocalBroadcastManager.getInstance(context).registerReceiver(mDisplayInfoReceiver,
                new IntentFilter(PlayerService.ACTION_DISPLAY_INFO_CHANGED));
    }


    @Override
    public void onStop() {
        Context context = getActivity();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(mDisplayInfoReceiver);
        if (mPlayerServiceBound) {
            context.unbindService(mPlayerConnection);
            mPlayerServiceBound = false;
            // onServiceDisconnected is not called on an explicit unbind, so the reference is
            // dropped here.
            mPlayerService = null;
        }

        super.onStop();
    }


    @Override
    public void onDestroyView() {
        mPlaybackButton = null;
        mLargeImageView = null;
        mText0View = null;
        mText1View = null;
        super.onDestroyView();
    }


    /**
     * Pause when playing; otherwise resume the podcast, or start the station.
     */
    private void onPlaybackButtonClick() {
        // Example: a bundle with player_state STATE_CONNECTING makes the click send ACTION_PAUSE,
        // even before the service is bound.
        if ((mDisplayedPlayerState == MediaPlayer.STATE_CONNECTING) || (mDisplayedPlayerState == MediaPlayer.STATE_PLAYING)) {
            sendPlayerServiceAction(PlayerService.ACTION_PAUSE);
        } else if ((mPlayerService != null) && (mPlayerService.getPodcast() != null)) {
            sendPlayerServiceAction(PlayerService.ACTION_PLAY);
        } else {
            startStationPlayback();
        }
    }


    /**
     * A started intent reaches the service whether or not the binding is connected; with no
     * activity nothing is sent.
     */
    private void sendPlayerServiceAction(String action) {
        Context context = getActivity();
        if (context != null) {
            Intent intent = new Intent(context, PlayerService.class);
            intent.setAction(action);
            context.startService(intent);
        }
    }


    private void updateDisplayedInfo(Bundle displayInfo) {
        mDisplayedPlayerState = displayInfo.getInt("player_state");

        if (mText0View != null) {
            mText0View.setText(displayInfo.getString("text0"));
        }

        if (mText1View != null) {
            mText1View.setText(displayInfo.getString("text1"));
        }

        if (mLargeImageView != null) {
            mLargeImageView.setImageBitmap((Bitmap) displayInfo.getParcelable("large_bitmap"));
        }

        if (mPlaybackButton != null) {
            int icon = displayInfo.getInt("button_icon");
            // getInt gives 0 for a missing key, so a bundle without button_icon shows the play
            // drawable.
            mPlaybackButton.setImageResource((icon == 0) ? R.drawable.tritonapp_ic_media_play : icon);
        }
    }


    /* Player broadcast receiver */

    private final BroadcastReceiver mDisplayInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateDisplayedInfo(intent.getBundleExtra(PlayerService.EXTRA_INFO));
        }
    };


    /* Player service */

    private final ServiceConnection mPlayerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mPlayerService = ((PlayerService.LocalBinder) service).getService();
            // Fills the views at once instead of waiting for the next broadcast.
            updateDisplayedInfo(mPlayerService.getDisplayedInfo());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mPlayerService = null;
        }
    };
}
