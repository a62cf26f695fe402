package com.brivalor.tritonapp.test;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import com.brivalor.player.StationPlayer;
import com.brivalor.tritonapp.R;
import com.brivalor.tritonapp.app.MainActivity;
import com.brivalor.tritonapp.station.StationBundle;

// Player usage example
public class StationPlayerTestFragment extends PlayerTestFragment<StationPlayer> {


    private EditText mMountEditText;
    private Spinner mTransportSpinner;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        // The shared layout keeps the station controls hidden; only this subclass shows them.
        rootView.findViewById(R.id.tritonApp_playerTest_view_stationPlayer).setVisibility(View.VISIBLE);
        mMountEditText = rootView.findViewById(R.id.tritonApp_test_editText_mount);
        mTransportSpinner = rootView.findViewById(R.id.tritonApp_playerTest_spinner_transport);

        return rootView;
    }


    /**
     * Called when the view previously created by onCreateView has been detached from the fragment.
     * The next time the fragment needs to be displayed, a new view will be created.  This is called
     * after onStop() and before onDestroy().  It is called <em>regardless</em> of whether
     * onCreateView(LayoutInflater, ViewGroup, Bundle) returned a non-null view.  Internally it is
     * called after the view's state has been saved but before it has been removed from its parent.
     */
    @Override
    public void onDestroyView() {

        // Cleared before super so no field points at the destroyed hierarchy.
        mMountEditText = null;
        mTransportSpinner = null;

        super.onDestroyView();
    }


    @Override
    protected void reset() {

        super.reset();

        // Reset all fields
        mMountEditText.setText(getDefaultMount());
        // Position 0 must stay "flv" in getTransport; the spinner entries and the switch below
        // share this order.
        mTransportSpinner.setSelection(0); // FLV
    }


    @Override
    protected Bundle createSettings() {

        String mount = getMount();
        Bundle settings = new Bundle();

        // Common settings
        settings.putBoolean("targeting_location_tracking_enabled", true);
        settings.putString("station_broadcaster", "Example Broadcaster");
        settings.putString("station_mount", mount);
        // The name is derived from the trimmed mount, so editing the mount changes the settings
        // and forces a new player.
        settings.putString("station_name", StationBundle.mountToName(mount));
        settings.putString("transport", getTransport());

        return settings;
    }


    @Override
    protected StationPlayer createPlayer(Context context, Bundle settings) {
        return new StationPlayer(context, settings);
    }


    /**
     * Get the Mount EditText value.
     */
    protected String getMount() {
        return mMountEditText.getText().toString().trim();
    }


    /**
     * Mount of the station selected in the main activity.
     */
    private String getDefaultMount() {
        // Requires the host to be MainActivity; any other activity throws ClassCastException.
        return ((MainActivity) getActivity()).getStation().getString("Mount");
    }


    /**
     * Get the Transport Spinner value.
     */
    private String getTransport() {
        // Positions map 0 to "flv", 1 to "hls" and 2 to "sc". Any other position yields a null
        // transport.
        switch (mTransportSpinner.getSelectedItemPosition()) {

            case 0:
                return "flv";

            case 1:
                return "hls";

            case 2:
                return "sc";

            default:
                return null;
        }
    }
}
