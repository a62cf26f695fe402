/*
 * Console that logs player service events as timestamped list rows. It listens for five player
 * service broadcast actions through LocalBroadcastManager. To seed the log it binds to
 * PlayerService once, copies its current source, state and cue point into the list, then unbinds.
 * Every entry goes through addListItem, which timestamps it, appends it, notifies the adapter and
 * posts a scroll to the last row. The list is saved as a Serializable in onSaveInstanceState and
 * restored in onCreate, and a restored instance skips the initial bind.
 */
package com.brivalor.tritonapp.test;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivalor.player.MediaPlayer;
import com.brivalor.tritonapp.R;
import com.brivalor.tritonapp.data.BundleUtil;
import com.brivalor.tritonapp.player.PlayerService;
import com.brivalor.util.Assert;
import com.brivalor.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class PlayerConsoleFragment extends ListFragment implements View.OnClickListener {

    // Delegates
    private LocalBroadcastManager mLocalBroadcastManager;

    // Adapter
    private ArrayList<String[]> mListItems = new ArrayList<>();
    /**
     * Created in onActivityCreated with a fixed pattern, giving times such as "14:03:07.250".
     */
    private SimpleDateFormat mDateFormat;
    /**
     * Reused for each row; its time is set to the current clock just before formatting.
     */
    private final Date mDate = new Date();

    // Context
    private Context mLocalThemeContext;

    /**
     * Used to report a broadcast action the switch does not handle.
     */
    private static final String TAG = Log.makeTag("PlayerConsoleFragment");
    /**
     * Bundle key under which the list rows are saved and restored.
     */
    private static final String ITEMS = "Items";


    /**
     * Posted after each append so it runs once the list has handled the change, then selects the
     * last row.
     */
    private final Runnable mScrollToEnd = new Runnable() {
        public void run() {
            ListView listView = getListView();
            ListAdapter listAdapter = getListAdapter();

            if ((listView != null) && (listAdapter != null)) {
                // With 12 rows this selects index 11.
                listView.setSelection(listAdapter.getCount() - 1);
            }
        }
    };


    private final BroadcastReceiver mPlayerReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The filter admits only the five actions handled below.
            switch (action) {
                case "com.brivalor.playerservice.ACTION_CUE_POINT_RECEIVED": {
                    Bundle cuePoint = intent.getBundleExtra("com.brivalor.extra.cuepoint");
                    onRawCuePointReceived(cuePoint);
                    break;
                }

                case "com.brivalor.playerservice.ACTION_ON_MEDIA_ENHANCED": {
                    addListItem("On Cue Point Updated", "NPE success");
                    break;
                }

                case "com.brivalor.playerservice.ACTION_ON_PLAYER_INFO": {
                    // Missing extras read as 0, and an extra of 0 adds no suffix to the row.
                    int info = intent.getIntExtra("com.brivalor.extra.info", 0);
                    int extra = intent.getIntExtra("com.brivalor.extra.info_extra", 0);
                    onPlayerInfo(info, extra);
                    break;
                }

                case "com.brivalor.playerservice.ACTION_PLAYER_STATE_CHANGED": {
                    // An error of 0 means no error text is appended.
                    int state = intent.getIntExtra("com.brivalor.extra.state", 0);
                    int error = intent.getIntExtra("com.brivalor.extra.error", 0);
                    onPlayerStateChanged(state, error);
                    break;
                }

                case "com.brivalor.playerservice.ACTION_SOURCE_CHANGED": {
                    Bundle station = intent.getBundleExtra("com.brivalor.extra.station");
                    Bundle podcast = intent.getBundleExtra("com.brivalor.extra.podcast");
                    onPlayerSourceChanged(station, podcast);
                    break;
                }

                default:
                    // Any other action is reported as unhandled under TAG.
                    Assert.failUnhandledValue(TAG, action);
            }
        }
    };


    private final ServiceConnection mPlayerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast relies on the service returning its LocalBinder, so it only works for an
            // in-process bind.
            PlayerService playerService = ((PlayerService.LocalBinder) service).getService();

            // Transfer the current player state
            onPlayerSourceChanged(playerService.getStation(), playerService.getPodcast());
            onPlayerStateChanged(playerService.getPlayerState(), 0);
            onRawCuePointReceived(playerService.getCuePoint());
            addListItem("Initial data", "**************************************************");

            // Don't need the service anymore
            try {
                // Unbinds as soon as the data is copied; any exception, such as an activity
                // already gone, is ignored.
                getActivity().unbindService(mPlayerConnection);
            } catch (Exception ignore) {
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };


    /**
     * Instance filter despite its upper-case name; the constructor fills it with the same five
     * actions the receiver's switch handles.
     */
    private final IntentFilter PLAYER_RECEIVER_FILTER = new IntentFilter();


    public PlayerConsoleFragment() {
        PLAYER_RECEIVER_FILTER.addAction("com.brivalor.playerservice.ACTION_CUE_POINT_RECEIVED");
        PLAYER_RECEIVER_FILTER.addAction("com.brivalor.playerservice.ACTION_ON_MEDIA_ENHANCED");
        PLAYER_RECEIVER_FILTER.addAction("com.brivalor.playerservice.ACTION_ON_PLAYER_INFO");
        PLAYER_RECEIVER_FILTER.addAction("com.brivalor.playerservice.ACTION_PLAYER_STATE_CHANGED");
        PLAYER_RECEIVER_FILTER.addAction("com.brivalor.playerservice.ACTION_SOURCE_CHANGED");
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // Replaces the field with the restored list before onActivityCreated builds the
            // adapter over whatever list is current.
            mListItems = (ArrayList<String[]>) savedInstanceState.getSerializable(ITEMS);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Create a context to layout in the current theme
        mLocalThemeContext = new ContextThemeWrapper(getActivity(), R.style.Theme_AppCompat);

        // Inflate the view
        View rootView = inflater.cloneInContext(mLocalThemeContext)
                .inflate(R.layout.tritonapp_playerconsole, container, false);

        // Listen
        rootView.findViewById(R.id.tritonApp_test_button_reset).setOnClickListener(this);

        return rootView;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        FragmentActivity activity = getActivity();
        // A fixed English pattern, so timestamps do not depend on the device locale or 12 hour
        // setting.
        mDateFormat = new SimpleDateFormat("HH:mm:ss.SSS", Locale.ENGLISH);
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(activity);
        // The adapter must exist before the receiver is registered, because addListItem casts
        // getListAdapter.
        setListAdapter(new SimpleListItem2Adapter(mLocalThemeContext, mListItems));

        // Only a fresh creation binds to seed the log; a restored instance keeps its saved rows.
        if (savedInstanceState == null) {
            getPlayerData();
        }

        mLocalBroadcastManager.registerReceiver(mPlayerReceiver, PLAYER_RECEIVER_FILTER);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // An ArrayList of String arrays is serializable, so the rows can be stored whole.
        outState.putSerializable(ITEMS, mListItems);
    }


    @Override
    public void onDestroyView() {
        // Unregistered here because it was registered in onActivityCreated.
        mLocalBroadcastManager.unregisterReceiver(mPlayerReceiver);
        try {
            // Unbinds in case the seeding bind has not connected yet; the exception thrown when
            // the connection is no longer bound is ignored.
            getActivity().unbindService(mPlayerConnection);
        } catch (Exception ignore) {
        }
        super.onDestroyView();
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tritonApp_test_button_reset) {
            reset();
        }
    }


    private void onRawCuePointReceived(Bundle cuePoint) {
        addBundleToList("On Cue Point Received", cuePoint);
    }


    private void addBundleToList(String title, Bundle bundle) {
        // BundleUtil builds the text, including for the source rows.
        String bundleStr = BundleUtil.bundleToStr(bundle);
        addListItem(title, bundleStr);
    }


    private void onPlayerInfo(int info, int extra) {
        // An extra of 5 gives " - 5" after the info text, and 0 gives nothing.
        String extraStr = extra == 0 ? "" : (" - " + extra);
        addListItem("On Info", MediaPlayer.debugInfoToStr(info) + extraStr);
    }


    private void onPlayerStateChanged(int state, int error) {
        // A non-zero error adds its text after the state.
        String errorStr = error == 0 ? "" : (" - " + MediaPlayer.debugErrorToStr(error));
        addListItem("On State Changed", MediaPlayer.debugStateToStr(state) + errorStr);
    }


    private void onPlayerSourceChanged(Bundle station, Bundle podcast) {
        // Shown as "null" when both are null; a podcast takes priority over a station.
        String bundleStr = "null";

        if (podcast != null) {
            bundleStr = BundleUtil.bundleToStr(podcast);
        } else if (station != null) {
            bundleStr = BundleUtil.bundleToStr(station);
        }

        addListItem("On Source Changed", bundleStr);
    }


    private void addListItem(String title, String content) {
        // Update the list
        mDate.setTime(System.currentTimeMillis());

        // Rows are titled like "14:03:07.250  -  On Info".
        String titleStr = mDateFormat.format(mDate) + "  -  " + title;
        // The row is appended, the adapter notified, and a scroll to the new last row posted.
        mListItems.add(new String[]{titleStr, content});
        ((ArrayAdapter) getListAdapter()).notifyDataSetChanged();

        // Scroll to end
        getListView().post(mScrollToEnd);
    }


    /**
     * Clears every row and reseeds the log through a new bind.
     */
    private void reset() {
        // Reset the whole list
        mListItems.clear();
        ((ArrayAdapter) getListAdapter()).notifyDataSetChanged();

        // Reconnect and get the player data
        getPlayerData();
    }


    private void getPlayerData() {
        // Connect with the player service.
        // The connection callback will query the player state.
        Intent playerServiceIntent = new Intent(getActivity(), PlayerService.class);
        // BIND_AUTO_CREATE creates the service if needed; the data is read in onServiceConnected,
        // not here.
        getActivity().bindService(playerServiceIntent, mPlayerConnection, Context.BIND_AUTO_CREATE);
    }
}
