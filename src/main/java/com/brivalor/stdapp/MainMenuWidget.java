/*
 * Builds and drives a list menu whose rows are a station name header, station widgets, station
 * links, app widgets and debug widgets, and whose header holds alarm and sleep toggles plus an
 * alarm settings shortcut. updateMenuItems assembles the row bundles from the host MainActivity
 * and stamps each with an item type. MainMenuAdapter then picks a layout, view holder and enabled
 * state from that type. Clicks select a widget through the WidgetManager or open a link, and then
 * close the drawer. Alarm state arrives from AlarmService through a result receiver and local
 * broadcasts registered between onResume and onPause, while sleep state arrives from SleepService
 * through a one-shot result and broadcasts registered from onActivityCreated to onDestroyView;
 * both decide whether the alarm settings views are shown.
 */
package com.brivalor.stdapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivalor.tritonapp.BundleListWidget;
import com.brivalor.tritonapp.adapter.BundleArrayAdapter;
import com.brivalor.tritonapp.alarm.AlarmResultReceiver;
import com.brivalor.tritonapp.alarm.AlarmService;
import com.brivalor.tritonapp.alarm.SleepService;
import com.brivalor.tritonapp.app.FragmentUtil;
import com.brivalor.tritonapp.app.WidgetManager;
import com.brivalor.tritonapp.util.ResultReceiverWrapper;
import com.brivalor.tritonapp.view.OnCheckedChangeListener;
import com.brivalor.tritonapp.view.TdCompoundImageButton;
import com.brivalor.tritonapp.viewholder.LinkViewHolder;
import com.brivalor.tritonapp.viewholder.ListSectionViewHolder;
import com.brivalor.tritonapp.viewholder.ViewHolder;
import com.brivalor.tritonapp.viewholder.WidgetViewHolder;
import com.brivalor.util.Assert;

import java.util.ArrayList;

public class MainMenuWidget extends BundleListWidget implements WidgetManager.OnWidgetSelectedListener,
        WidgetManager.OnWidgetListChangedListener, AlarmResultReceiver.Listener {
    /**
     * Item types double as adapter view types, so they must stay within 0 to getViewTypeCount() -
     * 1, here 0 to 3; a bundle lacking the type key reads as 0, the app widget type.
     */
    private static final int ITEM_TYPE_APP_WIDGET = 0;
    private static final int ITEM_TYPE_STATION_NAME = 1;
    private static final int ITEM_TYPE_STATION_WIDGET = 2;
    private static final int ITEM_TYPE_STATION_LINK = 3;
    /**
     * Key under which each row bundle carries its item type; it is written directly into the
     * bundles received from the host activity's widget lists and the station's link list.
     */
    private static final String BUNDLE_KEY_INT_VIEW_TYPE = "MainMenuViewType";
    /**
     * Saved-state keys for the last sleep extras bundle and the alarm settings frame visibility,
     * read back in onActivityCreatedSleep and onCreateViewAlarmSettings.
     */
    private static final String SAVE_BUNDLE_SLEEP_EXTRAS = "SleepExtras";
    private static final String SAVE_INT_ALARM_SETTINGS_VISIBILITY = "AlarmSettingsButtonVisibility";

    private LocalBroadcastManager mLocalBroadcastManager;

    private TdCompoundImageButton mAlarmEnabledButton;
    private IntentFilter mAlarmIntentFilter;
    private AlarmResultReceiver mAlarmResultReceiver;
    /**
     * Last alarm state reported by AlarmService; updateAlarmSettingsVisibility reads it even when
     * the alarm toggle is absent from the layout.
     */
    private boolean mAlarmEnabled;

    private TdCompoundImageButton mSleepEnabledButton;
    private BroadcastReceiver mSleepBroadcastReceiver;
    /**
     * Last status extras from SleepService, taken from the sync reply, a broadcast or saved state;
     * may be null, and isSleepEnabled passes it as is to SleepService.isSleepEnabled.
     */
    private Bundle mSleepExtras;

    /**
     * Optional views found in onCreateViewAlarmSettings; the settings code checks only
     * mAlarmSettingsButton before touching the container and frame, so a layout with that button
     * must also contain both of them.
     */
    private View mAlarmSettingsButton;
    private View mAlarmSettingsContainer;
    private View mAlarmSettingsFrame;
    private View mActionBar;

    /**
     * Rebuilds the rows when the station's data is updated; registered in
     * onActivityCreatedMainList and unregistered in onDestroyViewMainList.
     */
    private BroadcastReceiver mStationUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateMenuItems();
        }
    };

    /**
     * Mirrors alarm enable and disable broadcasts into the toggle and the settings visibility; it
     * is registered only between onResume and onPause, with mAlarmIntentFilter listing exactly the
     * two actions handled here.
     */
    private final BroadcastReceiver mAlarmBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "com.brivalor.alarm.ACTION_ENABLED":
                    onAlarmEnabledChanged(true);
                    break;
                case "com.brivalor.alarm.ACTION_DISABLED":
                    onAlarmEnabledChanged(false);
                    break;
                default:
                    Assert.failUnhandledValue(getTag(), action);
                    break;
            }
        }
    };

    @Override
    public int getLayout() {
        return R.layout.stdapp_mainmenu;
    }

    @Override
    protected int getItemLayout() {
        // getView inflates a layout for each item type itself, so no shared item layout id is
        // given.
        return 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class inflates getLayout(); the alarm, sleep and settings lookups below all
        // search this root view.
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        onCreateViewAlarm(rootView);
        onCreateViewSleep(rootView);
        // Restores the settings frame visibility from savedInstanceState and hides the action bar
        // when the station has no mount.
        onCreateViewAlarmSettings(rootView, savedInstanceState);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must be set here, because onResumeAlarm and onPauseAlarm use it without a null check.
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(getActivity());

        // Creates the result receiver and filter that onResumeAlarm uses; onActivityCreated runs
        // before onResume in the fragment lifecycle, which keeps that order.
        onActivityCreatedAlarm();
        onActivityCreatedSleep(savedInstanceState);
        onActivityCreatedAlarmSettings();
        onActivityCreatedMainList();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume re-syncs the alarm state and re-registers the alarm broadcast receiver;
        // onPauseAlarm is its counterpart.
        onResumeAlarm();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the sleep extras and the settings frame visibility for the next onActivityCreated
        // and onCreateView.
        onSaveInstanceStateSleep(outState);
        onSaveInstanceStateAlarmSettings(outState);
    }

    @Override
    public void onPause() {
        // Alarm listeners are detached before the base class pause runs.
        onPauseAlarm();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Clears the listeners and receivers set up in onCreateView and onActivityCreated before
        // the base class tears down the view.
        onDestroyViewAlarm();
        onDestroyViewSleep();
        onDestroyViewAlarmSettings();
        onDestroyViewMainList();

        super.onDestroyView();
    }

    @Override
    public void onWidgetListChanged(WidgetManager provider, ArrayList<Bundle> widgetBundleList) {
        // Any change to the widget list rebuilds all menu rows.
        updateMenuItems();
    }

    @Override
    public void onWidgetSelected(WidgetManager provider, Bundle widgetBundle, int position) {
        // Moves the highlight to the newly selected widget and then closes the host activity's
        // drawer.
        updateSelectedWidget();
        ((MainActivity) getActivity()).closeDrawer();
    }

    @Override
    protected BundleArrayAdapter createBundleArrayAdapter(Context context, int itemLayoutId, ArrayList<Bundle> itemBundleList) {
        // Supplies the adapter that chooses a layout per item type instead of using one item
        // layout.
        return new MainMenuAdapter(context, itemLayoutId, itemBundleList);
    }

    @Override
    public void onListItemClick(AbsListView listView, View itemView, int position, Bundle itemBundle) {
        // The type stamped by updateMenuItems decides the action; a null bundle yields -1 and
        // reaches the default branch.
        int itemViewType = getMenuItemType(itemBundle);
        switch (itemViewType) {
            case ITEM_TYPE_APP_WIDGET:
            case ITEM_TYPE_STATION_WIDGET:
                // Both widget types select the widget, by Id when one is present and otherwise by
                // class name.
                setActiveWidget(itemBundle);
                break;

            // Station name rows are headers; MainMenuAdapter.isEnabled also reports them as
            // disabled.
            case ITEM_TYPE_STATION_NAME:
                break;

            case ITEM_TYPE_STATION_LINK:
                // Opens the link bundle's Url with ACTION_VIEW, rebuilds the rows, and reports the
                // click under Links with the link's Label.
                String url = itemBundle.getString("Url");
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
                updateMenuItems();
                MainActivity activity = (MainActivity) getActivity();
                if(activity != null) {
                    activity.sendOnButtonClicked("Links", itemBundle.getString("Label"), "View");
                }
                break;

            default:
                Assert.failUnhandledValue(getTag(), itemViewType);
                break;
        }

        ((MainActivity) getActivity()).closeDrawer();
    }

    /**
     * Builds the first rows, then listens for widget list and selection changes and for station
     * updates; onDestroyViewMainList undoes each of these registrations.
     */
    private void onActivityCreatedMainList() {
        // Fill the list with the current information
        updateMenuItems();

        // Listen for changes
        MainActivity activity = (MainActivity) getActivity();
        WidgetManager widgetProvider = activity.getWidgetManager();
        // Listeners are added only when the activity has a widget manager, and their removal in
        // onDestroyViewMainList makes the same check.
        if (widgetProvider != null) {
            widgetProvider.addOnWidgetListChangedListener(this);
            widgetProvider.addOnWidgetSelectedListener(this);
        }

        // Register to receive the StationUpdatedReceiver action
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.brivalor.action.STATION_UPDATED");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mStationUpdatedReceiver, filter);
    }

    private void onDestroyViewMainList() {
        MainActivity activity = (MainActivity) getActivity();
        WidgetManager widgetProvider = activity.getWidgetManager();
        if (widgetProvider != null) {
            widgetProvider.removeOnWidgetSelectedListener(this);
            widgetProvider.removeOnWidgetListChangedListener(this);
        }
        if (mStationUpdatedReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mStationUpdatedReceiver);
        }
    }

    /**
     * Rebuilds every row in this order: station name header, station widgets, station links, app
     * widgets, then debug widgets. Debug widgets take the station widget type and so get that
     * layout. Example: a station with a DisplayName, two visible station widgets, one link and
     * three visible app widgets gives seven rows, with the header at position 0.
     */
    private void updateMenuItems() {
        MainActivity activity = (MainActivity) getActivity();
        // With no attached activity the current rows are kept unchanged.
        if (activity == null) {
            return;
        }

        ArrayList<Bundle> menuItems = new ArrayList<>();

        // Station name
        Bundle station = activity.getStation();
        // Without a station, only app and debug widgets are listed; an empty or missing
        // DisplayName drops just the header row.
        if (station != null) {
            String stationName = station.getString("DisplayName");
            if (!TextUtils.isEmpty(stationName)) {
                Bundle stationNameBundle = new Bundle();
                stationNameBundle.putString("Text1", stationName);
                stationNameBundle.putInt(BUNDLE_KEY_INT_VIEW_TYPE, ITEM_TYPE_STATION_NAME);
                menuItems.add(stationNameBundle);
            }

            // Station widgets
            addActiveWidgetsToMenuItems(activity.getStationWidgetList(), menuItems, ITEM_TYPE_STATION_WIDGET);

            // Get the station links
            ArrayList<Bundle> linkList = station.getParcelableArrayList("Links");
            // Links are not filtered for display; each link bundle gets the link type written into
            // it.
            if (linkList != null) {
                // Create the internal items
                for (Bundle menuItem : linkList) {
                    menuItem.putInt(BUNDLE_KEY_INT_VIEW_TYPE, ITEM_TYPE_STATION_LINK);
                    menuItems.add(menuItem);
                }
            }
        }

        // Active app widgets
        addActiveWidgetsToMenuItems(activity.getAppWidgetList(), menuItems, ITEM_TYPE_APP_WIDGET);

        // App debug widgets
        addActiveWidgetsToMenuItems(activity.getDebugWidgetList(), menuItems, ITEM_TYPE_STATION_WIDGET);

        // The selected widget is applied again after the new rows are set, so the highlight
        // follows the rebuilt list.
        setItems(menuItems);
        updateSelectedWidget();
    }

    /**
     * Passes the widget manager's selected widget to setSelectedItem; nothing changes when there
     * is no widget manager.
     */
    private void updateSelectedWidget() {
        MainActivity activity = (MainActivity) getActivity();
        WidgetManager widgetProvider = activity.getWidgetManager();
        if (widgetProvider != null) {
            setSelectedItem(widgetProvider.getSelectedWidget());
        }
    }

    /**
     * Appends each widget that passes FragmentUtil.shouldBeDisplayed, which is given an instance
     * built from the widget's bundle plus the app config and station; only the kept bundles get
     * the menu type. Example: three widgets with one rejected add two rows, and a null list adds
     * none.
     */
    private void addActiveWidgetsToMenuItems(ArrayList<Bundle> widgetList, ArrayList<Bundle> menuItems, int menuItemType) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null && widgetList != null) {
            Bundle station = activity.getStation();
            Bundle appConfig = activity.getAppConfig();
            for (Bundle widgetBundle : widgetList) {
                if (FragmentUtil.shouldBeDisplayed(FragmentUtil.instantiateFromBundle(getActivity(), widgetBundle),
                        appConfig, station, widgetBundle)) {
                    widgetBundle.putInt(BUNDLE_KEY_INT_VIEW_TYPE, menuItemType);
                    menuItems.add(widgetBundle);
                }
            }
        }
    }

    /**
     * Selects a widget by class name; the alarm settings button uses this to open AlarmFragment.
     */
    private void setActiveWidget(String widgetClassName) {
        MainActivity host = (MainActivity) getActivity();
        WidgetManager widgetProvider = host.getWidgetManager();
        if (widgetProvider != null) {
            widgetProvider.selectWidgetByClassName(widgetClassName);
        }
    }

    private void setActiveWidget(Bundle widgetBundle) {
        MainActivity host = (MainActivity) getActivity();
        WidgetManager widgetProvider = host.getWidgetManager();
        if (widgetProvider != null) {
            // A non-empty Id takes precedence; a null or empty Id falls back to the Class entry.
            String widgetId = widgetBundle.getString("Id");
            if (!TextUtils.isEmpty(widgetId)) {
                widgetProvider.selectWidgetById(widgetId);
            } else {
                String className = widgetBundle.getString("Class");
                widgetProvider.selectWidgetByClassName(className);
            }
        }
    }

    /**
     * Returns the stamped item type; a bundle without the key gives 0, the app widget type, and a
     * null bundle gives -1 after Assert.fail().
     */
    private static int getMenuItemType(Bundle itemBundle) {
        if (itemBundle == null) {
            Assert.fail();
            return -1;
        }

        return itemBundle.getInt(BUNDLE_KEY_INT_VIEW_TYPE);
    }

    /**
     * Inner class, so it can reach the item type constants, getMenuItemType and the fragment's
     * tag.
     */
    public class MainMenuAdapter extends BundleArrayAdapter {
        public MainMenuAdapter(Context context, int resource, ArrayList<Bundle> objects) {
            super(context, resource, objects);
        }

        @Override
        protected ViewHolder createItemViewHolder(View itemView) {
            // getView builds every view holder itself, so this path is not expected to run.
            Assert.fail(TAG);
            return null;
        }

        @Override
        public int getItemViewType(int position) {
            // The view type is the stored item type, so ListView hands a recycled row view only to
            // rows of the same type.
            return getMenuItemType(getItem(position));
        }

        @Override
        public boolean isEnabled(int position) {
            // Station name rows cannot be clicked; an unknown type is reported and then treated as
            // enabled.
            int type = getItemViewType(position);
            switch (type) {
                case ITEM_TYPE_APP_WIDGET:
                case ITEM_TYPE_STATION_WIDGET:
                case ITEM_TYPE_STATION_LINK:
                    return true;
                case ITEM_TYPE_STATION_NAME:
                    return false;
                default:
                    Assert.failUnhandledValue(MainMenuWidget.this.getTag(), getItemViewType(position));
                    break;
            }

            return true;
        }

        @Override
        public int getViewTypeCount() {
            // Equals the number of item types; every getItemViewType value must be below this
            // count.
            return 4;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Bundle itemBundle = getItem(position);

            ViewHolder viewHolder;
            // A new row view is inflated with a holder matching its type and wired to the
            // adapter's item click listener; a recycled view reuses the holder kept in its tag.
            if (convertView == null) {
                int viewType = getItemViewType(position);
                switch (viewType) {
                    case ITEM_TYPE_APP_WIDGET:
                        convertView = getInflater().inflate(R.layout.stdapp_mainmenu_item_app_widget, parent, false);
                        viewHolder = new WidgetViewHolder(convertView);
                        break;
                    case ITEM_TYPE_STATION_NAME:
                        convertView = getInflater().inflate(R.layout.stdapp_mainmenu_item_app_section, parent, false);
                        viewHolder = new ListSectionViewHolder(convertView);
                        break;
                    case ITEM_TYPE_STATION_WIDGET:
                        convertView = getInflater().inflate(R.layout.stdapp_mainmenu_item_station_widget, parent, false);
                        viewHolder = new WidgetViewHolder(convertView);
                        break;

                    case ITEM_TYPE_STATION_LINK:
                        convertView = getInflater().inflate(R.layout.stdapp_mainmenu_item_station_link, parent, false);
                        viewHolder = new LinkViewHolder(convertView);
                        break;

                    default:
                        Assert.failUnhandledValue(MainMenuWidget.this.getTag(), getItemViewType(position));
                        return null;
                }

                viewHolder.setOnSelectClickListener(getOnItemClickListener());
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // Fresh and recycled rows alike are filled from the bundle at this position.
            viewHolder.update(itemBundle);
            return convertView;
        }
    }

    @Override
    public void onAlarmResult(long requestId, boolean alarmEnabled) {
        onAlarmEnabledChanged(alarmEnabled);
    }

    /**
     * The alarm toggle may be missing from the layout; when it exists, changes reported as user
     * interaction enqueue ENABLE or DISABLE work on AlarmService, and other changes are ignored.
     */
    private void onCreateViewAlarm(View rootView) {
        mAlarmEnabledButton = rootView.findViewById(R.id.stdApp_mainMenu_imageToggleButton_alarm);
        if (mAlarmEnabledButton != null) {
            mAlarmEnabledButton.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(View v, boolean isChecked, boolean isUserInteraction) {
                    if (isUserInteraction) {
                        Intent intent = new Intent(getActivity(), AlarmService.class);
                        intent.setAction(isChecked ? "com.brivalor.alarm.ACTION_ENABLE"
                                : "com.brivalor.alarm.ACTION_DISABLE");
                        AlarmService.enqueueWork(getActivity(), intent);
                    }
                }
            });
        }
    }

    private void onActivityCreatedAlarm() {
        // new Handler() binds to the calling thread's Looper, so alarm results are delivered on
        // the thread that ran onActivityCreated.
        mAlarmResultReceiver = new AlarmResultReceiver(new Handler());
        mAlarmIntentFilter = new IntentFilter();
        mAlarmIntentFilter.addAction("com.brivalor.alarm.ACTION_DISABLED");
        mAlarmIntentFilter.addAction("com.brivalor.alarm.ACTION_ENABLED");
    }

    private void onResumeAlarm() {
        // This fragment is attached as the listener before ACTION_SYNC is sent, so the reply
        // reaches onAlarmResult.
        mAlarmResultReceiver.setReceiver(this);
        Intent intent = new Intent(getActivity(), AlarmService.class);
        intent.setAction("com.brivalor.alarm.ACTION_SYNC");
        intent.putExtra("com.brivalor.extra.result_receiver", mAlarmResultReceiver);
        AlarmService.enqueueWork(getActivity(), intent);

        // Paired with the unregister in onPauseAlarm; while paused the toggle is not updated, and
        // the next resume syncs again.
        mLocalBroadcastManager.registerReceiver(mAlarmBroadcastReceiver, mAlarmIntentFilter);
    }

    /**
     * Undoes onResumeAlarm by detaching the result listener and unregistering the broadcast
     * receiver.
     */
    private void onPauseAlarm() {
        // Stop receiving alarm results and broadcasts
        mAlarmResultReceiver.setReceiver(null);

        mLocalBroadcastManager.unregisterReceiver(mAlarmBroadcastReceiver);
    }

    /**
     * Drops the toggle's listener and reference so no view is held after onDestroyView.
     */
    private void onDestroyViewAlarm() {
        if (mAlarmEnabledButton != null) {
            mAlarmEnabledButton.setOnCheckedChangeListener(null);
            mAlarmEnabledButton = null;
        }
    }

    /**
     * Stores the state, sets the toggle to match and recomputes the settings visibility.
     */
    private void onAlarmEnabledChanged(boolean enabled) {
        mAlarmEnabled = enabled;

        if (mAlarmEnabledButton != null) {
            mAlarmEnabledButton.setChecked(enabled);
        }

        updateAlarmSettingsVisibility();
    }

    private void onCreateViewSleep(View rootView) {
        mSleepEnabledButton = rootView.findViewById(R.id.stdApp_mainMenu_imageToggleButton_sleep);
        if (mSleepEnabledButton != null) {
            mSleepEnabledButton.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(View v, boolean isChecked, boolean isUserInteraction) {
                    // Besides the user check, a request goes out only when the new checked state
                    // differs from the state held in mSleepExtras.
                    if (isUserInteraction && isChecked != isSleepEnabled()) {
                        Intent intent = new Intent(getActivity(), SleepService.class);
                        intent.setAction(isChecked ? "com.brivalor.sleep.ACTION_ENABLE"
                                : "com.brivalor.sleep.ACTION_DISABLE");
                        // Sleep requests go through startService, unlike the alarm requests, which
                        // use enqueueWork.
                        getActivity().startService(intent);
                    }
                }
            });
        }
    }

    /**
     * Does nothing when the layout has no sleep toggle; mSleepBroadcastReceiver then stays null
     * and onDestroyViewSleep skips the unregister.
     */
    private void onActivityCreatedSleep(Bundle savedInstanceState) {
        if (mSleepEnabledButton != null) {
            if (savedInstanceState != null) {
                // Restored extras are applied first, so the toggle shows the last known state
                // until the sync reply arrives.
                onSleepExtraUpdated(savedInstanceState.getBundle(SAVE_BUNDLE_SLEEP_EXTRAS));
            }

            // Request SleepService status
            ResultReceiverWrapper statusResultReceiver = new ResultReceiverWrapper(new Handler());
            statusResultReceiver.setListener(new ResultReceiverWrapper.OnReceiveResultListener() {
                @Override
                public void onReceiveResult(ResultReceiverWrapper resultReceiver, int resultCode, Bundle resultData) {
                    // One-shot: the listener removes itself on the first result and then applies
                    // that result.
                    resultReceiver.setListener(null);
                    onSleepExtraUpdated(resultData);
                }
            });

            Intent intent = new Intent(getActivity(), SleepService.class);
            intent.setAction("com.brivalor.sleep.ACTION_SYNC");
            intent.putExtra("com.brivalor.extra.result", statusResultReceiver);
            getActivity().startService(intent);

            // Setup the BroadcastReceiver
            mSleepBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    onSleepExtraUpdated(intent.getExtras());
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.brivalor.sleep.ACTION_EXECUTED");
            filter.addAction("com.brivalor.sleep.ACTION_ENABLED");
            filter.addAction("com.brivalor.sleep.ACTION_DISABLED");
            // Each of the three broadcasts replaces mSleepExtras with its extras; this receiver is
            // unregistered in onDestroyViewSleep.
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mSleepBroadcastReceiver, filter);
        }
    }

    private void onSaveInstanceStateSleep(Bundle outState) {
        // A null mSleepExtras is saved as null and later restored as null.
        outState.putBundle(SAVE_BUNDLE_SLEEP_EXTRAS, mSleepExtras);
    }

    private void onDestroyViewSleep() {
        if (mSleepBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mSleepBroadcastReceiver);
            mSleepBroadcastReceiver = null;
        }

        // Remove the Sleep timer button listener
        if (mSleepEnabledButton != null) {
            mSleepEnabledButton.setOnCheckedChangeListener(null);
            mSleepEnabledButton = null;
        }
    }

    /**
     * Replaces mSleepExtras, sets the toggle from the derived sleep state and recomputes the
     * settings visibility.
     */
    private void onSleepExtraUpdated(Bundle extras) {
        mSleepExtras = extras;
        if (mSleepEnabledButton != null) {
            mSleepEnabledButton.setChecked(isSleepEnabled());
        }
        updateAlarmSettingsVisibility();
    }

    private boolean isSleepEnabled() {
        return SleepService.isSleepEnabled(mSleepExtras);
    }

    /**
     * Finds the settings views; only when the settings button exists does it restore the frame
     * visibility (GONE by default) and wire the button to open AlarmFragment and close the drawer.
     */
    private void onCreateViewAlarmSettings(View rootView, Bundle savedInstanceState) {

        mAlarmSettingsButton = rootView.findViewById(R.id.stdApp_mainMenu_imageButton_alarm_settings);
        mAlarmSettingsContainer = rootView.findViewById(R.id.stdApp_mainMenu_frameLayout_alarm_settings_container);
        mAlarmSettingsFrame = rootView.findViewById(R.id.stdApp_mainMenu_view_alarm_settings_frame);
        mActionBar = rootView.findViewById(R.id.stdApp_mainMenu_relativeLayout_action_bar);
        if (mAlarmSettingsButton != null) {
            if (savedInstanceState != null) {
                int alarmVisibility = savedInstanceState.getInt(SAVE_INT_ALARM_SETTINGS_VISIBILITY, View.GONE);
                mAlarmSettingsFrame.setVisibility(alarmVisibility);
            }

            mAlarmSettingsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setActiveWidget(AlarmFragment.class.getName());
                    ((MainActivity) getActivity()).closeDrawer();
                }
            });
        }

        // Runs whether or not the settings button exists.
        updateActionBarVisibility();
    }

    /**
     * mStationChangeReceiver is set by a field initializer when the fragment is constructed, so it
     * already exists here even though it is declared at the end of the class.
     */
    private void onActivityCreatedAlarmSettings() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.brivalor.action.STATION_CHANGED");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mStationChangeReceiver, filter);

    }

    private void onSaveInstanceStateAlarmSettings(Bundle outState) {
        // GONE is saved when the layout has no frame.
        outState.putInt(SAVE_INT_ALARM_SETTINGS_VISIBILITY, mAlarmSettingsFrame != null ? mAlarmSettingsFrame.getVisibility() : View.GONE);
    }

    /**
     * Unregisters the station change receiver added in onActivityCreatedAlarmSettings, then clears
     * the button listener and the action bar reference.
     */
    private void onDestroyViewAlarmSettings() {
        if (mStationChangeReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mStationChangeReceiver);
        }

        if (mAlarmSettingsButton != null) {
            mAlarmSettingsButton.setOnClickListener(null);
            mAlarmSettingsButton = null;
        }

        mActionBar = null;
    }

    /**
     * Example: a station whose Mount is non-empty shows the action bar; no station, a missing
     * Mount or an empty Mount hides it.
     */
    private void updateActionBarVisibility() {
        if (mActionBar != null) {
            Bundle station = getStation();
            String mount = station == null ? null : station.getString("Mount");
            mActionBar.setVisibility(TextUtils.isEmpty(mount) ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Null when no activity is attached.
     */
    private Bundle getStation() {
        MainActivity activity = (MainActivity) getActivity();
        return activity == null ? null : activity.getStation();
    }

    /**
     * Shows the container and frame when either the alarm is on or the sleep toggle is checked;
     * onSleepExtraUpdated keeps that checked state in line with mSleepExtras. Example: alarm off
     * and sleep checked shows both views, and both off hides them.
     */
    private void updateAlarmSettingsVisibility() {
        if (mAlarmSettingsButton != null) {
            boolean isSleepEnabled = mSleepEnabledButton != null && mSleepEnabledButton.isChecked();
            if (mAlarmEnabled || isSleepEnabled) {
                mAlarmSettingsContainer.setVisibility(View.VISIBLE);
                mAlarmSettingsFrame.setVisibility(View.VISIBLE);
            } else {
                mAlarmSettingsContainer.setVisibility(View.GONE);
                mAlarmSettingsFrame.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A station change recomputes the rows, the action bar and the settings visibility.
     */
    private BroadcastReceiver mStationChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateMenuItems();
            updateActionBarVisibility();
            updateAlarmSettingsVisibility();
        }
    };
}
