/*
 * Shows one feed item bundle with a play/pause button that drives PlayerService. The service is
 * bound from onStart to onStop so its current podcast and state can be read, and a local broadcast
 * receiver listens for state and source changes over the same span. The button is recomputed by
 * updatePlaybackButton whenever the bundle is set, the service connects or disconnects, or a
 * broadcast arrives. A click sends a start-service intent rather than calling the bound service
 * directly.
 */
package com.brivalor.tritonapp.feed;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivalor.player.MediaPlayer;
import com.brivalor.tritonapp.BundleFragment;
import com.brivalor.tritonapp.R;
import com.brivalor.tritonapp.player.PlayerService;
import com.brivalor.tritonapp.viewholder.ViewHolder;

public abstract class FeedItemFragment extends BundleFragment {

    /**
     * Filled with the two player actions in onViewCreated and registered in onStart.
     */
    private final IntentFilter PLAYER_RECEIVER_FILTER = new IntentFilter();
    private ImageView mPlaybackButton;
    private LocalBroadcastManager mLocalBroadcastManager;
    /**
     * True means the next click starts playback, false means it pauses. It is set only by
     * updatePlaybackButton.
     */
    private boolean mActionPlay = true;
    public static final String ARG_FEED_ITEM = "Bundle";

    /* Player */
    private PlayerService mPlayerService;
    /**
     * Holds the result of bindService, so that unbindService is called only after a successful
     * bind.
     */
    private boolean mPlayerServiceBound;

    @Override
    public void onViewCreated(View view, Bundle savedState) {
        super.onViewCreated(view, savedState);

        PLAYER_RECEIVER_FILTER.addAction("com.brivalor.playerservice.ACTION_PLAYER_STATE_CHANGED");
        PLAYER_RECEIVER_FILTER.addAction("com.brivalor.playerservice.ACTION_SOURCE_CHANGED");
        mPlaybackButton = view.findViewById(R.id.tritonApp_feedItem_button_playback);

        // The layout may lack the button, so every later use of mPlaybackButton checks it for
        // null.
        if (mPlaybackButton != null) {
            mPlaybackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mActionPlay) {
                        startPlayback();
                    } else {
                        pausePlayback();
                    }
                }
            });
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Created here and used from onStart, which the fragment lifecycle runs after this method.
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
    }

    @Override
    public void onStart() {
        super.onStart();
        bindPlayerService();
        // Registration and binding are undone in onStop, with the receiver removed first.
        mLocalBroadcastManager.registerReceiver(PLAYER_RECEIVER, PLAYER_RECEIVER_FILTER);
    }

    @Override
    public void onStop() {
        mLocalBroadcastManager.unregisterReceiver(PLAYER_RECEIVER);
        unbindPlayerService();
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // Clearing the reference makes later broadcasts or service callbacks skip button updates
        // once the view is gone.
        mPlaybackButton = null;
        super.onDestroyView();
    }

    @Override
    protected ViewHolder createViewHolder(View containerView) {
        return new FeedItemViewHolder(containerView);
    }

    @Override
    public void setBundle(Bundle bundle) {
        super.setBundle(bundle);
        updatePlaybackButton();
    }

    private void updatePlaybackButton() {
        if (mPlaybackButton == null) {
            return;
        }

        final Bundle feedItem = getFeedItem();
        String mediaUrl = feedItem == null ? null : feedItem.getString(FeedItemBundle.STR_MEDIA_URL);
        boolean hasMediaUrl = !TextUtils.isEmpty(mediaUrl);
        // INVISIBLE keeps the button's space in the layout when the item has no media URL.
        mPlaybackButton.setVisibility(hasMediaUrl ? View.VISIBLE : View.INVISIBLE);

        if (hasMediaUrl) {
            mActionPlay = true;

            if (mPlayerService == null) {
                // The button stays disabled until the service connects, because the playback state
                // cannot be read before then.
                mPlaybackButton.setEnabled(false);
            } else {
                mPlaybackButton.setEnabled(true);

                // The player's state matters only when its current podcast has the same id as this
                // item; otherwise the button offers play.
                if (FeedItemBundle.equals(mPlayerService.getPodcast(), feedItem)) {
                    int playerState = mPlayerService.getPlayerState();
                    // Example: the service is playing this item, so mActionPlay becomes false and
                    // the pause icon is shown; when it is stopped or paused, play is offered.
                    mActionPlay = (playerState != MediaPlayer.STATE_CONNECTING)
                            && (playerState != MediaPlayer.STATE_PLAYING);
                }
            }

            // Update the icon
            int drawableResId = mActionPlay ? R.drawable.tritonapp_ic_media_play : R.drawable.tritonapp_ic_media_pause;
            mPlaybackButton.setImageResource(drawableResId);
        }
    }

    private void startPlayback() {
        Context context = getActivity();
        if (context != null) {
            Intent intent = new Intent(context, PlayerService.class);
            // Sets this bundle as the source with auto-play on. The button changes later, when the
            // service's broadcast reaches PLAYER_RECEIVER.
            intent.setAction("com.brivalor.playerservice.ACTION_SET_SOURCE");
            intent.putExtra("com.brivalor.extra.auto_play", true);
            intent.putExtra("com.brivalor.extra.podcast", getFeedItem());
            context.startService(intent);
        }
    }

    private void pausePlayback() {
        Context context = getActivity();
        if (context != null) {
            Intent intent = new Intent(context, PlayerService.class);
            intent.setAction("com.brivalor.playerservice.ACTION_PAUSE");
            context.startService(intent);
        }
    }


    public Bundle getFeedItem() {
        return getBundle();
    }

    public void setFeedItem(Bundle feedItem) {
        setBundle(feedItem);
    }

    /* Player broadcast receiver */

    private final BroadcastReceiver PLAYER_RECEIVER = new BroadcastReceiver() {
        // Both subscribed actions lead to the same full recomputation of the button.
        @Override
        public void onReceive(Context context, Intent intent) {
            // Source or state changed
            updatePlaybackButton();
        }
    };

    /* Player service */

    private void bindPlayerService() {
        Context context = getActivity();
        if (context != null) {
            Intent intent = new Intent(context, PlayerService.class);
            // BIND_AUTO_CREATE creates the service if it is not running. A false result leaves the
            // flag false, so onStop skips unbinding.
            mPlayerServiceBound = context.bindService(intent, mPlayerConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private void unbindPlayerService() {
        if (mPlayerServiceBound) {
            Context context = getActivity();
            if (context != null) {
                context.unbindService(mPlayerConnection);
            }
            // The flag and service are cleared even when no activity is available to unbind from.
            mPlayerServiceBound = false;
            mPlayerService = null;
        }
    }

    private final ServiceConnection mPlayerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast expects PlayerService to return its LocalBinder from onBind, which is true
            // only for a service in the same process.
            PlayerService.LocalBinder binder = (PlayerService.LocalBinder) service;
            mPlayerService = binder.getService();
            mPlayerServiceBound = true;
            updatePlaybackButton();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Dropping the service reference makes updatePlaybackButton disable the button until
            // the service reconnects.
            mPlayerServiceBound = false;
            mPlayerService = null;
            updatePlaybackButton();
        }
    };
}
