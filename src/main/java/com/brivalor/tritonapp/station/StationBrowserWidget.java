/*
 * Hosts two child lists inside one fragment: a hidden list of sort options and a list of stations.
 * onCreate builds four sort bundles and keeps only those that would actually separate the
 * stations. onActivityCreated picks the starting sort from saved preferences or the configured
 * default, adds both children on a fresh start, and applies that sort. A pick in the sort list
 * re-sorts the station list and closes the panel, while a pick in the station list asks the
 * activity to switch station. onDestroyView stores the chosen sort id, and subclasses supply the
 * concrete child widget classes.
 */
package com.brivalor.tritonapp.station;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.brivalor.tritonapp.BundleListWidget;
import com.brivalor.tritonapp.R;
import com.brivalor.tritonapp.SortListWidget;
import com.brivalor.tritonapp.app.FragmentUtil;
import com.brivalor.tritonapp.app.MainActivity;
import com.brivalor.tritonapp.app.Widget;
import com.brivalor.tritonapp.data.SortBundle;
import com.brivalor.tritonapp.view.OnCheckedChangeListener;
import com.brivalor.tritonapp.view.TdCheckable;
import com.brivalor.util.Assert;
import com.brivalor.util.LocationUtil;

import java.util.ArrayList;
import java.util.List;

public abstract class StationBrowserWidget extends Fragment implements Widget, BundleListWidget.OnListItemSelectedListener {
    private static final String PREFS_STR_SORT_ID = "SortId";
    private static final String SAVE_ARRAYLIST_SORTBUNDLE = "SortBundleList";
    private static final String SAVE_SORTBUNDLE = "SortBundle";
    private static final String SAVE_STR_SORT_LIST_TAG = "SortListTag";
    private static final String SAVE_STR_STATION_LIST_TAG = "StationListTag";
    /**
     * All four sort bundles, saved and restored with the instance state so the same Bundle objects
     * survive recreation.
     */
    private ArrayList<Bundle> mSortBundleFullList;
    private String mSortListTag;
    private String mStationListTag;
    /**
     * Overwritten in onActivityCreated by a non-empty "DefaultStationsSorting" app config value.
     */
    private String mDefaultStationsSortId = StationBundle.SORT_ID_DISPLAY_NAME;

    /**
     * Only the sort bundles that pass hasMultipleValues; filled in onCreate only when there is no
     * saved state.
     */
    private final ArrayList<Bundle> mSortBundleValidList = new ArrayList<>();
    private Bundle mSortBundle;
    private TdCheckable mSortButton;
    private TextView mSortTextView;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh start builds the full list and filters it, and the filter reads the activity's
        // station list.
        if (savedInstanceState == null) {
            mSortBundleFullList = createSortBundleList();
            updateValidSortBundleList();
        } else {
            // On recreation the valid list is not rebuilt, because the restored children and the
            // restored mSortBundle no longer need it.
            mSortBundleFullList = savedInstanceState.getParcelableArrayList(SAVE_ARRAYLIST_SORTBUNDLE);
            mSortBundle = savedInstanceState.getBundle(SAVE_SORTBUNDLE);
        }
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Get the toggle button to show/hide the sort widget
        mSortButton = view.findViewById(R.id.tritonApp_stationBrowser_toggleButton_sortBy);
        // Layouts without the toggle leave mSortButton and mSortTextView null, and later code
        // checks both for null.
        if (mSortButton != null) {
            mSortTextView = view.findViewById(R.id.tritonApp_stationBrowser_textView_sortBy);

            mSortButton.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(View view, boolean checked, boolean fromUser) {
                    onSortButtonCheckedChanged(view, checked);
                }
            });
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Skipped after recreation, since onCreate has already restored the sort bundle.
        if (mSortBundle == null) {
            // Use the configured default sort order, if any
            final String defaultStationsSorting = ((MainActivity) getActivity()).getAppConfig().getString("DefaultStationsSorting");
            if (!TextUtils.isEmpty(defaultStationsSorting)) {
                mDefaultStationsSortId = defaultStationsSorting;
            }

            // Returns the saved sort if it is still valid, otherwise the bundle whose id equals
            // mDefaultStationsSortId.
            mSortBundle = getFirstSortBundle();
        }

        // Create the sort list widget
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction fragTrans = fragmentManager.beginTransaction();
        SortListWidget sortListWidget;

        // The child tags come from each widget's "Id" argument; they are kept so findFragmentByTag
        // can locate the children later, and they are saved with the instance state.
        if (savedInstanceState == null) {
            // Create the sort list
            sortListWidget = createSortListWidget();
            mSortListTag = sortListWidget.getArguments().getString("Id");
            Assert.assertNotNull(mSortListTag);
            fragTrans.add(R.id.tritonApp_stationBrowser_viewGroup_sortList, sortListWidget, mSortListTag);

            // Create the station list
            StationListWidget stationListWidget = createStationListWidget();
            mStationListTag = stationListWidget.getArguments().getString("Id");
            Assert.assertNotNull(mStationListTag);
            fragTrans.add(R.id.tritonApp_stationBrowser_viewGroup_stationList, stationListWidget, mStationListTag);
        }
            // Recover existing sort widget
        else {
            // The child fragment manager restores the children on its own, so only their tags need
            // recovering.
            mSortListTag = savedInstanceState.getString(SAVE_STR_SORT_LIST_TAG);
            mStationListTag = savedInstanceState.getString(SAVE_STR_STATION_LIST_TAG);
            sortListWidget = (SortListWidget) findSortListWidget();
        }

        // The sort panel starts hidden in both cases and is shown only through the toggle.
        fragTrans.hide(sortListWidget);
        fragTrans.commit();

        // sortStations null-checks each child, so it still records the sort and updates the label
        // if a child cannot be found yet; new children also get mSortBundle in their init params.
        sortStations(mSortBundle);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBundle(SAVE_SORTBUNDLE, mSortBundle);
        outState.putParcelableArrayList(SAVE_ARRAYLIST_SORTBUNDLE, mSortBundleFullList);
        outState.putString(SAVE_STR_SORT_LIST_TAG, mSortListTag);
        outState.putString(SAVE_STR_STATION_LIST_TAG, mStationListTag);
    }


    @Override
    public void onDestroyView() {
        if (mSortButton != null) {
            // Detaching the listener keeps the released button from calling back into this
            // fragment.
            mSortButton.setOnCheckedChangeListener(null);
            mSortButton = null;
        }
        mSortTextView = null;


        // Save the sorting preferences
        final SharedPreferences.Editor editor = getSharedPreferences(getActivity()).edit();
        // The sort is stored under "SortId" in the preferences named by this fragment's tag, and
        // getFirstSortBundle reads it from there.
        editor.putString(PREFS_STR_SORT_ID, mSortBundle.getString("Id"));
        editor.apply();

        super.onDestroyView();
    }


    /***
     * Determine if a station browser fragment should be added to an activity or not.
     * @param appConfig The app config.
     * @param station The current station.
     * @param widgetBundle A widget bundle.
     * @return True if more than one station exists in the app config.
     */
    @Override
    public boolean shouldBeDisplayed(Bundle appConfig, Bundle station, Bundle widgetBundle) {
        // Get station list
        if (appConfig == null) {
            return false;
        }

        // With only one station to choose from, the station browser is not needed
        final List<Bundle> stationList = appConfig.getParcelableArrayList("Stations");
        // For example, no "Stations" list gives false, one station gives false and two give true.
        return (stationList != null && stationList.size() > 1);
    }


    @Override
    public void onListItemSelected(BundleListWidget sender, Bundle item, int itemPosition) {
        String senderFragTag = sender.getTag();
        // The two children are told apart only by their fragment tags, which are set in
        // onActivityCreated.
        if (TextUtils.equals(senderFragTag, mSortListTag)) {
            // Close sort section
            setSortWidgetVisible(false);
            // Unchecks the toggle so that its state matches the panel that was just hidden.
            if (mSortButton != null)
                mSortButton.setChecked(false);

            sortStations(item);
        } else if (TextUtils.equals(senderFragTag, mStationListTag)) {
            // STR_NAME is the "Id" key, so this reads the station identifier and not its display
            // name.
            String stationId = item.getString(StationBundle.STR_NAME);
            ((MainActivity) getActivity()).selectStation(stationId);
        }
    }


    public StationListWidget findStationListWidget() {
        return (StationListWidget) getChildFragmentManager().findFragmentByTag(mStationListTag);
    }


    public SortListWidget findSortListWidget() {
        return (SortListWidget) getChildFragmentManager().findFragmentByTag(mSortListTag);
    }


    /**
     * The class name is passed as "Class" so that FragmentUtil can instantiate the subclass's
     * widget.
     */
    protected abstract Class<? extends SortListWidget> getSortListWidgetClass();

    protected abstract Class<? extends StationListWidget> getStationListWidgetClass();


    protected void onSortButtonCheckedChanged(View v, boolean isChecked) {
        setSortWidgetVisible(isChecked);
    }


    private void updateSortButton(Bundle sortBundle) {
        final Resources resources = getResources();
        if (mSortTextView != null && resources != null) {
            // "Label" holds a string resource id set by the create*SortBundle methods, and it is
            // formatted into the "sorted by" text.
            String sortLabel = resources.getString(sortBundle.getInt("Label"));
            String text = resources.getString(R.string.tritonApp_stationList_sortedBy, sortLabel);
            mSortTextView.setText(text);
        }
    }


    private void setSortWidgetVisible(boolean isVisible) {
        SortListWidget sortWidget = findSortListWidget();
        // Does nothing when the sort list is not attached or its tag is still unknown.
        if (sortWidget == null) {
            return;
        }

        // Show or hide sort section
        FragmentTransaction fragTrans = getChildFragmentManager().beginTransaction();
        if (isVisible) {
            fragTrans.setTransitionStyle(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            fragTrans.show(sortWidget);
        } else {
            fragTrans.setTransitionStyle(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            fragTrans.hide(sortWidget);
        }
        fragTrans.commit();
    }


    private SortListWidget createSortListWidget() {
        Bundle initParams = new Bundle();
        // The sort list offers only the valid options and starts with the current sort selected.
        initParams.putString("Class", getSortListWidgetClass().getName());
        initParams.putParcelableArrayList("Bundles", mSortBundleValidList);
        initParams.putBundle("SelectedItem", mSortBundle);
        FragmentUtil.normalize(getActivity(), initParams);
        return (SortListWidget) FragmentUtil.instantiateFromBundle(getActivity(), initParams);
    }


    private StationListWidget createStationListWidget() {
        MainActivity activity = (MainActivity) getActivity();
        ArrayList<Bundle> stationList = activity.getStationList();

        // Create the station list
        Bundle initParams = new Bundle();
        initParams.putString("Class", getStationListWidgetClass().getName());
        // The station list gets every station, the current station's id as its selection and the
        // initial sort.
        initParams.putParcelableArrayList("Bundles", stationList);
        initParams.putString("SelectedItemId", activity.getStation().getString(StationBundle.STR_NAME));
        initParams.putBundle("SortBundle", mSortBundle);
        FragmentUtil.normalize(activity, initParams);
        return (StationListWidget) FragmentUtil.instantiateFromBundle(getActivity(), initParams);
    }


    private SharedPreferences getSharedPreferences(Context context) {
        // Naming the file after the fragment tag gives browsers with different tags separate saved
        // sorts.
        return context.getSharedPreferences(getTag(), Context.MODE_PRIVATE);
    }


    public void sortStations(Bundle sortBundle) {
        // Stored first, so that onSaveInstanceState and onDestroyView keep the choice even when no
        // child is found.
        mSortBundle = sortBundle;

        updateSortButton(sortBundle);

        // Sort the station browser items
        StationListWidget stationList = findStationListWidget();
        if (stationList != null) {
            stationList.sortList(sortBundle);
        }

        SortListWidget sortList = findSortListWidget();
        if (sortList != null) {
            sortList.setSelectedItem(sortBundle);
        }
    }


    private Bundle getFirstSortBundle() {
        SharedPreferences prefs = getSharedPreferences(getActivity());
        String sortId = prefs.getString(PREFS_STR_SORT_ID, null);
        Bundle defaultSortBundle = null;

        // contains relies on Bundle identity, which works because the valid list holds the same
        // instances. For example, a saved "Genre" with all stations in one genre is not valid, so
        // the loop falls back to the default bundle, and that default is not checked against the
        // valid list.
        for (Bundle sortBundle : mSortBundleFullList) {
            String fullListSortId = sortBundle.getString("Id");
            if (fullListSortId.equals(sortId) && mSortBundleValidList.contains(sortBundle)) {
                return sortBundle;
            } else if (fullListSortId.equals(mDefaultStationsSortId)) {
                defaultSortBundle = sortBundle;
            }
        }

        // Not found
        return defaultSortBundle;
    }


    private ArrayList<Bundle> createSortBundleList() {
        // The order added here is the order of both the full and the valid list.
        ArrayList<Bundle> result = new ArrayList<>();
        result.add(createNameSortBundle());
        result.add(createGenreSortBundle());
        result.add(createLocationNameSortBundle());
        result.add(createDistanceSortBundle());

        return result;
    }


    private Bundle createNameSortBundle() {
        Bundle result = new Bundle();
        result.putString("Id", StationBundle.SORT_ID_DISPLAY_NAME);
        result.putInt("Label", R.string.tritonApp_stationList_sortItemLabel_name);
        SortBundle.normalize(result);
        return result;
    }


    private Bundle createGenreSortBundle() {
        Bundle result = new Bundle();
        result.putString("Id", StationBundle.SORT_ID_GENRE);
        result.putInt("Label", R.string.tritonApp_stationList_sortItemLabel_genre);
        SortBundle.normalize(result);
        return result;
    }


    private Bundle createLocationNameSortBundle() {
        Bundle result = new Bundle();
        result.putString("Id", StationBundle.SORT_ID_LOCATION_NAME);
        result.putInt("Label", R.string.tritonApp_stationList_sortItemLabel_location);
        SortBundle.normalize(result);
        return result;
    }


    /**
     * Protected, unlike the other factories, so subclasses can override it.
     */
    protected Bundle createDistanceSortBundle() {
        Bundle result = new Bundle();
        result.putString("Id", StationBundle.SORT_ID_DISTANCE);
        result.putInt("Label", R.string.tritonApp_stationList_sortItemLabel_distance);
        SortBundle.normalize(result);
        return result;
    }


    private void updateValidSortBundleList() {
        mSortBundleValidList.clear();
        for (Bundle sortBundle : mSortBundleFullList) {
            // Keeps only the options that would give a meaningful order for the current stations.
            if (hasMultipleValues(sortBundle)) {
                mSortBundleValidList.add(sortBundle);
            }
        }
    }


    /**
     * Detect capabilities.
     */
    private boolean hasMultipleValues(Bundle sortBundle) {
        if (sortBundle == null) {
            return false;
        }

        final boolean hasCoordinates = hasCoordinates();
        final String sortId = sortBundle.getString("Id");

        if (sortId == null) {
            return false;
        } else if (sortId.equals(StationBundle.SORT_ID_DISTANCE)) {
            // Distance needs at least two stations at different coordinates and a last known
            // network location.
            return (hasCoordinates && isLocationKnown());
        } else if (sortId.equals(StationBundle.SORT_ID_GENRE)) {
            return hasMultipleGenres();
        } else if (sortId.equals(StationBundle.SORT_ID_LOCATION_NAME)) {
            return true;
        } else if (sortId.equals(StationBundle.SORT_ID_DISPLAY_NAME)) {
            return true;
        } else {
            // An unknown id is reported through Assert and then treated as not usable.
            Assert.failUnhandledValue(getTag(), sortId);
        }

        return false;
    }


    private boolean isLocationKnown() {
        // Uses only the last known network location; no new fix is requested.
        return LocationUtil.getLastKnownNetworkLocation(getActivity()) != null;
    }


    private boolean hasMultipleGenres() {
        String previousGenre = null;
        String currentGenre;

        MainActivity activity = (MainActivity) getActivity();
        List<Bundle> stationList = activity.getStationList();

        // Compares each non-null genre with the last non-null one, skipping stations without a
        // genre. For example, Rock, none, Rock, Jazz returns true at Jazz, and the comparison is
        // case-sensitive.
        for (Bundle station : stationList) {
            currentGenre = station.getString(StationBundle.STR_GENRE);
            if (previousGenre != null && currentGenre != null) {
                if (!previousGenre.equals(currentGenre))
                    return true;
            }

            if (currentGenre != null)
                previousGenre = currentGenre;
        }

        return false;
    }


    private boolean hasCoordinates() {
        double[] previousCoords = null;
        double[] currentCoords;

        MainActivity activity = (MainActivity) getActivity();
        List<Bundle> stationList = activity.getStationList();

        for (Bundle station : stationList) {
            currentCoords = station.getDoubleArray(StationBundle.ARRAY_DOUBLE_COORDINATES);
            if (previousCoords != null && currentCoords != null) {
                // Index 0 is latitude and index 1 is longitude, compared exactly. Two stations at
                // the same point plus one without coordinates give false.
                if (previousCoords[0] != currentCoords[0] || previousCoords[1] != currentCoords[1]) {
                    return true;
                }
            }

            if (currentCoords != null)
                previousCoords = currentCoords;
        }

        // Every station have the same coordinates
        return false;
    }
}
