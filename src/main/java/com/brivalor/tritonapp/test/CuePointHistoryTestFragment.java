/*
 * Test screen that requests cue point history through CuePointHistory and lists each result as a
 * time and text pair. Two checkboxes choose the "ad" and "track" type filters, one edit text sets
 * the maximum item count and another the mount. Each checkbox change, editor action or refresh
 * click runs refresh, which rebuilds the filter and sends a new request; reset restores the
 * default values first and then does the same. Results come back through the listener callbacks,
 * which replace the contents of mListItems in place and notify the adapter built over that list in
 * onActivityCreated.
 */
package com.brivalor.tritonapp.test;

import android.content.Context;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.brivalor.player.CuePointHistory;
import com.brivalor.tritonapp.R;
import com.brivalor.tritonapp.app.MainActivity;
import com.brivalor.tritonapp.view.ViewUtil;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Tests the CuePointHistory class by listing the received cue points.
 */
public class CuePointHistoryTestFragment extends ListFragment
        implements CuePointHistory.CuePointHistoryListener, CompoundButton.OnCheckedChangeListener, View.OnClickListener, TextView.OnEditorActionListener {

    /**
     * Used when the fields are reset and whenever the max-items text cannot be parsed.
     */
    private static final int DEFAULT_MAX_ITEMS = 10;

    private CheckBox mAdCheckBox;
    private CheckBox mTrackCheckBox;
    private EditText mMaxItemsEditText;
    private EditText mMountEditText;
    /**
     * Created in onActivityCreated with this fragment as its listener.
     */
    private CuePointHistory mCuePointHistory;
    private ListView mListView;
    private DateFormat mDateFormat;
    /**
     * Themed context created in onCreateView, used both for inflating the layout and for the list
     * adapter.
     */
    private Context mLocalThemeContext;

    /**
     * A single Date reused for every row, with its time set just before each format call.
     */
    private final Date mDate = new Date();
    /**
     * Backing list shared with the adapter, so it is cleared and refilled in place rather than
     * replaced; each entry is a title and a detail string.
     */
    private final List<String[]> mListItems = new LinkedList<>();
    /**
     * Rebuilt on every refresh and passed to setCueTypeFilter; it is empty when neither box is
     * checked.
     */
    private final List<String> mCueTypes = new ArrayList<>();


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Create a context to layout in the current theme
        mLocalThemeContext = new ContextThemeWrapper(getActivity(), R.style.Theme_AppCompat);

        // Inflate the view
        View rootView = inflater.cloneInContext(mLocalThemeContext)
                .inflate(R.layout.tritonapp_cuepointhistorytest, container, false);

        mAdCheckBox = rootView.findViewById(R.id.tritonApp_cuePointHistoryTest_compoundButton_ad);
        mAdCheckBox.setOnCheckedChangeListener(this);

        mTrackCheckBox = rootView.findViewById(R.id.tritonApp_cuePointHistoryTest_compoundButton_track);
        mTrackCheckBox.setOnCheckedChangeListener(this);

        mMaxItemsEditText = rootView.findViewById(R.id.tritonApp_cuePointHistoryTest_editText_maxItems);
        mMaxItemsEditText.setOnEditorActionListener(this);

        mMountEditText = rootView.findViewById(R.id.tritonApp_test_editText_mount);
        mMountEditText.setOnEditorActionListener(this);

        rootView.findViewById(R.id.tritonApp_test_button_refresh).setOnClickListener(this);
        rootView.findViewById(R.id.tritonApp_test_button_reset).setOnClickListener(this);

        mListView = rootView.findViewById(android.R.id.list);

        return rootView;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter wraps mListItems itself, so in-place changes show up once
        // notifyDataSetChanged is called.
        mListView.setAdapter(new SimpleListItem2Adapter(mLocalThemeContext, mListItems));
        // The platform time format follows the device's 12 or 24 hour setting.
        mDateFormat = android.text.format.DateFormat.getTimeFormat(getActivity());

        mCuePointHistory = new CuePointHistory();
        mCuePointHistory.setListener(this);

        // A first creation fills in the default values; after a restore the widgets keep their
        // restored text, so only a new request is sent.
        if (savedInstanceState == null) {
            reset();
        } else {
            refresh();
        }
    }


    @Override
    public void onDestroyView() {
        // Any pending request is cancelled before the widget fields below are nulled.
        mCuePointHistory.cancelRequest();

        // Release widgets
        mAdCheckBox = null;
        mTrackCheckBox = null;
        mMaxItemsEditText = null;
        mMountEditText = null;

        super.onDestroyView();
    }


    @Override
    public void onCuePointHistoryReceived(CuePointHistory sender, List<Bundle> cuePoints) {
        mListItems.clear();

        if (cuePoints != null) {
            for (Bundle cuePoint : cuePoints) {
                // A cue point without "cue_time_start" reads as 0 and is shown at the epoch time.
                long cueTimeStart = cuePoint.getLong("cue_time_start");
                mDate.setTime(cueTimeStart);

                String timeStr = mDateFormat.format(mDate);

                String cuePointStr = cuePoint.toString(); // Ex: 'Bundle[{cue_time_start=1398031560000, ...}]'

                // Strip the surrounding "Bundle[{" and "}]"
                cuePointStr = cuePointStr.substring(8, cuePointStr.length() - 2);

                // Each row pairs the start time with the bundle text; for example "Bundle[{a=1}]"
                // loses 8 leading and 2 trailing characters, leaving "a=1".
                mListItems.add(new String[]{timeStr, cuePointStr});
            }
        }

        // Ensure at least one item is displayed
        if (mListItems.isEmpty()) {
            // The detail is null, so this row has only a title.
            mListItems.add(new String[]{"No history", null});
        }

        notifyDataSetChanged();
    }


    @Override
    public void onCuePointHistoryFailed(CuePointHistory sender, int error) {
        String errorStr = CuePointHistory.debugErrorToStr(error);

        mListItems.clear();
        // An error replaces all earlier results with a single row.
        mListItems.add(new String[]{"Error", errorStr});

        notifyDataSetChanged();
    }


    private void notifyDataSetChanged() {
        // The adapter is null until onActivityCreated sets it; the cast relies on it being an
        // ArrayAdapter.
        ListAdapter adapter = mListView.getAdapter();
        if (adapter != null) {
            ((ArrayAdapter) adapter).notifyDataSetChanged();
        }
    }


    private void reset() {
        // Reset widgets
        mAdCheckBox.setChecked(false);
        mTrackCheckBox.setChecked(false);
        mMaxItemsEditText.setText(String.valueOf(DEFAULT_MAX_ITEMS));
        // Requires the host to be MainActivity with a selected station, since the mount is read
        // from that station bundle.
        mMountEditText.setText(getDefaultMount());

        // Refresh
        refresh();
    }


    private void refresh() {
        // The keyboard is hidden because editor actions also trigger a refresh.
        ViewUtil.hideKeyboard(getActivity());

        // Create the cue type filter
        mCueTypes.clear();

        if (mAdCheckBox.isChecked()) {
            mCueTypes.add("ad");
        }

        if (mTrackCheckBox.isChecked()) {
            mCueTypes.add("track");
        }

        // May rewrite the max-items field when its text is not a number.
        int maxItems = getMaxItems();
        String mount = getMount();

        // Initialize and send the request
        mCuePointHistory.setCueTypeFilter(mCueTypes);
        // All three settings are applied before request() so the new request uses them.
        mCuePointHistory.setMaxItems(maxItems);
        mCuePointHistory.setMount(mount);
        mCuePointHistory.request();
    }


    private int getMaxItems() {
        try {
            // Surrounding spaces are trimmed, so " 25 " gives 25; empty or non-numeric text lands
            // in the catch, which also writes 10 back into the field.
            return Integer.parseInt(mMaxItemsEditText.getText().toString().trim());
        } catch (Exception ignored) {
            mMaxItemsEditText.setText(String.valueOf(DEFAULT_MAX_ITEMS));
            return DEFAULT_MAX_ITEMS;
        }
    }


    private String getMount() {
        return mMountEditText.getText().toString().trim();
    }


    private String getDefaultMount() {
        MainActivity mainActivity = (MainActivity) getActivity();
        Bundle selectedStation = mainActivity.getStation();
        return selectedStation.getString("Mount");
    }


    @Override
    public void onCheckedChanged(CompoundButton btn, boolean checked) {
        // Every toggle, on or off, sends a new request.
        refresh();
    }


    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        refresh();
        // Returning true consumes the editor action for every action id.
        return true;
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.tritonApp_test_button_refresh) {
            refresh();
        } else if (id == R.id.tritonApp_test_button_reset) {
            reset();
        }
    }
}
