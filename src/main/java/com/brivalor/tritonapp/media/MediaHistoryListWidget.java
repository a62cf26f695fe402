/*
 * Shows a station's recent track history as a list. On resume it registers a local broadcast
 * receiver for cue-point actions and calls refreshListData, which asks CuePointHistory for the
 * current station mount's history. Results come back through the CuePointHistoryListener
 * callbacks, which turn each cue point into a media bundle with PlayerService.createMedia and
 * redraw the list. onActivityCreated must run before onResume and onPause, because both use the
 * broadcast manager it obtains.
 */
package com.brivalor.tritonapp.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivalor.player.CuePointHistory;
import com.brivalor.tritonapp.app.MainActivity;
import com.brivalor.tritonapp.player.PlayerService;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for fragments that contain a list that displays a history (of medias).
 */
public abstract class MediaHistoryListWidget extends MediaListWidget implements CuePointHistory.CuePointHistoryListener {
    /**
     * Maximum number of items to display, read in onCreate
     */
    public static final String ARG_INT_MAX_ITEM_COUNT = "MaxItemCount";
    /**
     * The filter matches only the cue-point-received action; onMediaCuePointReceived then keeps
     * only intents whose cue point type is "track".
     */
    private static final IntentFilter PLAYER_RECEIVER_FILTER = new IntentFilter("com.brivalor.playerservice.ACTION_CUE_POINT_RECEIVED");
    private final CuePointHistory mCuePointHistory = new CuePointHistory();
    private final BroadcastReceiver mPlayerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onMediaCuePointReceived(intent);
        }
    };
    /**
     * Defaults to 25, and is replaced by ARG_INT_MAX_ITEM_COUNT from the saved state or the
     * arguments in onCreate.
     */
    private int mMaxItemCount = 25;
    private LocalBroadcastManager mLocalBroadcastManager;


    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        // Inits the cue point history helper
        mCuePointHistory.setListener(this);
        // Limits the requested history to "track" cue points, the same type the broadcast receiver
        // reacts to.
        mCuePointHistory.setCueTypeFilter("track");

        // Read arguments
        Bundle bundle = savedState != null ? savedState : getArguments();
        // Saved state wins over the arguments, since onSaveInstanceState writes the key back; if
        // neither is present, or the key is absent, the value stays 25.
        if (bundle != null) {
            mMaxItemCount = bundle.getInt(ARG_INT_MAX_ITEM_COUNT, mMaxItemCount);
        }
    }


    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);
        // The manager stays null until this runs, and onResume and onPause call it without a null
        // check.
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
    }


    @Override
    public void onResume() {
        super.onResume();
        // Registration here is paired with unregistration in onPause, so live cue points refresh
        // the list only while resumed; the immediate refresh fills the list on each resume.
        mLocalBroadcastManager.registerReceiver(mPlayerReceiver, PLAYER_RECEIVER_FILTER);
        refreshListData();
    }


    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        savedState.putInt(ARG_INT_MAX_ITEM_COUNT, mMaxItemCount);
    }


    @Override
    public void onPause() {
        // Cancels the history request started by refreshListData before the receiver is removed.
        mCuePointHistory.cancelRequest();
        mLocalBroadcastManager.unregisterReceiver(mPlayerReceiver);
        super.onPause();
    }


    /**
     * Requests the cue point history of the current station.
     */
    @Override
    protected void refreshListData() {
        MainActivity activity = (MainActivity)getActivity();
        Bundle stationInfo = (activity == null) ? null : activity.getStation();

        // No station info, including when the fragment has no activity, clears the list instead of
        // requesting.
        if (stationInfo == null) {
            setItems(null);
        } else {
            String mount = stationInfo.getString("Mount");

            // The station's "Mount" value picks which stream's history is fetched, capped at
            // mMaxItemCount entries.
            mCuePointHistory.setMount(mount);
            mCuePointHistory.setMaxItems(mMaxItemCount);
            mCuePointHistory.request();
        }
    }


    @Override
    public void onCuePointHistoryReceived(CuePointHistory sender, List<Bundle> cuePoints) {

        // Reuse the current array held by this widget (avoid allocation)
        ArrayList<Bundle> mediaArray = getItems();
        // The widget's own list is cleared and then refilled in place, so a null or empty
        // cuePoints result leaves an empty list.
        mediaArray.clear();

        if (cuePoints != null && !cuePoints.isEmpty()) {
            for (Bundle cuebundle : cuePoints) {
                mediaArray.add(PlayerService.createMedia(cuebundle));
            }
        }

        // The list is redrawn from the refilled array first, and only then is the loading
        // indicator hidden.
        refreshList();

        // Hide the progress bar after refreshing the content
        setListLoading(false);
    }


    @Override
    public void onCuePointHistoryFailed(CuePointHistory sender, int errorCode) {
        // On any error code the list is cleared.
        setItems(null);
    }


    /**
     * Determine if this widget should be displayed
     */
    @Override
    public boolean shouldBeDisplayed(Bundle widgetInfo, Bundle stationInfo, Bundle playerState) {
        // A missing "HasSongHistory" key reads as false, which hides the widget.
        return stationInfo != null && stationInfo.getBoolean("HasSongHistory");
    }


    /**
     * Refreshes the history when a track cue point is received.
     */
    private void onMediaCuePointReceived(Intent intent) {
        // The constant-first equals also handles a missing type extra, which reads as null and is
        // ignored.
        if (intent != null && "track".equals(intent.getStringExtra("com.brivalor.extra.cuepointtype"))) {
            refreshListData();
        }
    }
}
