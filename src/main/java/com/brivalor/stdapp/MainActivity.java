/*
 * Runs the app's main screen on top of the base activity: a drawer of widgets, a container for the
 * selected main widget, banner and interstitial ads, a media route button and a weather action
 * button. Lifecycle callbacks drive every feature: onCreate wires the media router, drawer and
 * ads, onResume and onPause attach and detach the player receiver, route discovery and ads, and
 * onDestroy releases weather, ads and drawer. Cue points arrive from player broadcasts and from a
 * one-shot bind to PlayerService and go to the sync banner, while player errors become toasts.
 * Weather is fetched by a parser that is created together with the options menu and refreshed on
 * start once location permission is held. Saved state travels through SavedInstanceFragment rather
 * than the system bundle.
 */
package com.brivalor.stdapp;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.mediarouter.app.MediaRouteActionProvider;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.brivalor.ads.AdRequestBuilder;
import com.brivalor.ads.Interstitial;
import com.brivalor.ads.SyncBannerView;
import com.brivalor.player.MediaPlayer;
import com.brivalor.player.PlayerUtil;
import com.brivalor.stdapp.feed.NewsPagerFragment;
import com.brivalor.stdapp.feed.PodcastPagerFragment;
import com.brivalor.tritonapp.ads.DfpBanner;
import com.brivalor.tritonapp.ads.WebViewBanner;
import com.brivalor.tritonapp.alarm.AlarmSnoozeDialogFragment;
import com.brivalor.tritonapp.app.FragmentUtil;
import com.brivalor.tritonapp.app.SavedInstanceFragment;
import com.brivalor.tritonapp.app.Widget;
import com.brivalor.tritonapp.app.WidgetManager;
import com.brivalor.tritonapp.parser.Parser;
import com.brivalor.tritonapp.player.PlayerService;
import com.brivalor.tritonapp.test.CuePointHistoryTestFragment;
import com.brivalor.tritonapp.test.PlayerConsoleFragment;
import com.brivalor.tritonapp.test.StationPlayerTestFragment;
import com.brivalor.tritonapp.test.StreamPlayerTestFragment;
import com.brivalor.tritonapp.test.TapBannersTestFragment;
import com.brivalor.tritonapp.test.TapInterstitialsTestFragment;
import com.brivalor.tritonapp.test.TokenTestFragment;
import com.brivalor.tritonapp.weather.CurrentWeatherParser;
import com.brivalor.tritonapp.weather.WeatherBundle;
import com.brivalor.tritonapp.weather.WeatherParser;
import com.brivalor.tritonapp.weather.WeatherViewHolder;
import com.brivalor.util.Assert;
import com.brivalor.util.Debug;
import com.brivalor.util.LocationUtil;

import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Extends the base MainActivity of the same simple name, so every super call here reaches that
 * base class's handling of stations, widgets, app loading and menus.
 */
public class MainActivity extends com.brivalor.tritonapp.app.MainActivity {
    private static final int REQUEST_CODE_BATTERY_OPTIMIZATIONS = 1010;
    /**
     * Bundle keys shared by onSaveInstanceState and the restore branch of onCreate; both sides
     * must use the same constants.
     */
    private static final String SAVE_MAINWIDGET_TAG = "MainWidgetTag";
    private static final String SAVE_WEATHER = "Weather";

    private AdRequestBuilder mAdRequestBuilder;
    /**
     * True between resumeAds and pauseAds; while it is false, playStationFromUi skips the
     * interstitial and plays the station directly.
     */
    private boolean mAppVisible;
    /**
     * Widget lists are built lazily on their first request and cached for the activity's lifetime.
     */
    private ArrayList<Bundle> mAppWidgetList;
    private ArrayList<Bundle> mDebugWidgetList;
    private DfpBanner mDfpBanner;
    private DrawerLayout mDrawerLayout;
    private View mDrawerMenu;
    private ActionBarDrawerToggle mDrawerToggle;
    private Interstitial mInterstitial;
    private LocalBroadcastManager mLocalBroadcastManager;
    /**
     * Fragment tag of the widget now in the main container, taken from the widget bundle's "Id";
     * it is saved and restored so getMainWidget can find the fragment after recreation.
     */
    private String mMainWidgetTag;
    private MediaRouteSelector mMediaRouteSelector;
    private MediaRouter mMediaRouter;
    private ArrayList<Bundle> mStationFragmentList;
    private SyncBannerView mSyncBannerView;
    /**
     * Last parsed weather, or null while unknown or being refreshed; the weather click listener
     * chooses between the dialog and a hint from whether this is null.
     */
    private Bundle mWeather;
    private WeatherViewHolder mWeatherHolder;
    private WeatherParser mWeatherParser;
    private WebViewBanner mWebViewBanner;

    /**
     * Registered only between onResume and onPause, so cue points and player errors are handled
     * only while the activity is in the foreground.
     */
    private final BroadcastReceiver mPlayerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.brivalor.playerservice.ACTION_CUE_POINT_RECEIVED".equals(action)) {
                final Bundle cuePoint = intent.getBundleExtra("com.brivalor.extra.cuepoint");
                onCuePointReceived(cuePoint);

            } else if ("com.brivalor.playerservice.ACTION_PLAYER_STATE_CHANGED".equals(action)) {
                // A missing state extra reads as 0, and only STATE_ERROR leads to a toast; the
                // error code likewise defaults to 0, which falls to the switch's default message.
                int state = intent.getIntExtra("com.brivalor.extra.state", 0);
                if (state == MediaPlayer.STATE_ERROR) {
                    int errorId = intent.getIntExtra("com.brivalor.extra.error", 0);

                    // Any exception raised while building or showing the toast is swallowed, so
                    // the receiver always returns normally.
                    try {
                        Toast.makeText(context, playerErrorToStringId(errorId), Toast.LENGTH_SHORT).show();
                    } catch (Exception ignored) {
                    }
                }
            }
        }
    };

    /**
     * Has no overrides; registering it with the discovery flag in resumeMediaRouter keeps
     * discovery running for the selector's routes while the activity is resumed.
     */
    private final MediaRouter.Callback mMediaRouterCallback = new MediaRouter.Callback() {
    };

    /**
     * One-shot connection bound in resumeAds: on connect it pushes the service's current cue point
     * to the sync banner and then unbinds itself. The cast to LocalBinder requires the service to
     * run in this process.
     */
    private final ServiceConnection mStationPlayerAdConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            PlayerService playerService = ((PlayerService.LocalBinder) service).getService();
            onCuePointReceived(playerService.getCuePoint());

            // Release connection
            try {
                // Unbinding from inside the callback may throw; the failure is ignored and the cue
                // point has already been delivered.
                unbindService(this);
            } catch (Exception ignored) {
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
        }
    };

    /**
     * Known weather opens the weather dialog. Unknown weather shows the location settings prompt
     * when no location provider is enabled, and otherwise a short "temporarily unavailable" toast.
     */
    private final View.OnClickListener mWeatherClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (mWeather == null) {
                if (!LocationUtil.isAnyLocationProviderEnabled(MainActivity.this)) {
                    showEnableGpsDialog();
                } else {
                    Toast.makeText(MainActivity.this, R.string.tritonApp_main_weather_temporarily_unavailable, Toast.LENGTH_SHORT).show();
                }
            } else {
                showWeatherDialog();
            }
        }
    };
    /**
     * Instance field rather than static, so each activity fills its own filter in the constructor
     * before onResume registers the receiver with it.
     */
    private final IntentFilter PLAYER_RECEIVER_FILTER = new IntentFilter();


    public MainActivity() {
        PLAYER_RECEIVER_FILTER.addAction("com.brivalor.playerservice.ACTION_CUE_POINT_RECEIVED");
        PLAYER_RECEIVER_FILTER.addAction("com.brivalor.playerservice.ACTION_PLAYER_STATE_CHANGED");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Custom handling for app data >> Pop app data from Fragment to pass to super.
        savedInstanceState = SavedInstanceFragment.getInstance(getSupportFragmentManager()).popData();
        // The system-provided bundle is replaced by whatever SavedInstanceFragment pops, because
        // onSaveInstanceState pushes the state there and clears the real bundle. A null result
        // from popData is treated below as a first load.
        super.onCreate(savedInstanceState);

        // Layout
        setContentView(R.layout.stdapp_main);

        // Broadcast receivers
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Media Router
        initMediaRouter();

        // Drawer
        initDrawer();

        // Ads
        initAds();

        // Hide action bar
        ActionBar actionBar = getSupportActionBar();
        // The action bar stays hidden behind the splash until hideSplash shows it.
        if (actionBar != null) {
            actionBar.hide();
        }

        // Update the title
        updateActionBarTitle();

        // First app load?
        if (savedInstanceState == null) {
            // Lock drawer
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        } else { // Not first app load
            // When the activity is recreated after loading has already finished, the splash is
            // hidden here instead of waiting for onAppLoadingFinished.
            if (isAppLoadingFinished()) {
                hideSplash();
            }

            // App state
            mMainWidgetTag = savedInstanceState.getString(SAVE_MAINWIDGET_TAG);
            // Restored weather may be outdated; updateWeather checks it with
            // WeatherBundle.isWeatherValid and refetches if needed.
            mWeather = savedInstanceState.getBundle(SAVE_WEATHER);

            // Refresh banners
            refreshBanners();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start, so each return to the foreground checks the permission and
        // refreshes weather that is no longer valid.
        requestLocationPermissionToShowWeather();
    }

    @Override
    public void onResume() {
        super.onResume();

        resumeMediaRouter();
        resumeAds();
        // Paired with the unregister at the start of onPause; registering twice without pausing
        // would leave the receiver registered twice.
        mLocalBroadcastManager.registerReceiver(mPlayerReceiver, PLAYER_RECEIVER_FILTER);
    }

    @Override
    public void onPause() {
        // Make sure we receive no SyncBanner updates if we are not in the foreground.
        mLocalBroadcastManager.unregisterReceiver(mPlayerReceiver);
        // The receiver, route callback and ads are detached before super.onPause, mirroring the
        // resume order in reverse.
        pauseMediaRouter();
        pauseAds();

        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // App state
        super.onSaveInstanceState(outState);
        outState.putString(SAVE_MAINWIDGET_TAG, mMainWidgetTag);
        // A null weather bundle is stored as null and restores as null.
        outState.putBundle(SAVE_WEATHER, mWeather);


        // Custom handling for app data >> Push data to Fragment and clear the bundle.
        SavedInstanceFragment.getInstance(getSupportFragmentManager()).pushData((Bundle) outState.clone());
        // The clone keeps the full state for the next onCreate's popData, and clearing outState
        // leaves the system bundle empty, so it does not also carry the state.
        outState.clear();
    }

    @Override
    public void onDestroy() {
        // Weather and ads are released first. The drawer fields are then nulled, which makes
        // isDrawerOpened return false and makes closeDrawer and openDrawer do nothing from then
        // on.
        releaseWeather();
        releaseAds();
        releaseDrawer();

        super.onDestroy();
    }

    @Override
    protected void selectStation(Bundle station) {
        // After the base class selects the station, the drawer is unlocked only if the station has
        // a "Mount" value, and the banners reload for the new station.
        super.selectStation(station);

        // Enable the drawer
        unlockDrawer();

        // Update the ads
        refreshBanners();
    }

    @Override
    public void onWidgetSelected(WidgetManager widgetManager, Bundle widgetInfo, int selectedPosition) {
        // The title is set while the drawer may still be animating closed; onDrawerClosed sets it
        // again once the drawer is fully shut.
        super.onWidgetSelected(widgetManager, widgetInfo, selectedPosition);

        // Replace the main fragment
        replaceMainWidget(widgetInfo);

        // Close the Drawer
        closeDrawer();

        // Update the title
        updateActionBarTitle();
    }

    @SuppressWarnings("RedundantIfStatement")
    @Override
    protected Class<? extends Widget> getFirstStationWidget(Bundle station) {
        // A null station or a station whose "Id" is null or empty starts on the station browser;
        // for example, a station with Id "abc" starts on NowPlayingWidget.
        String stationId = ((station == null) ? null : station.getString("Id"));

        if (TextUtils.isEmpty(stationId)) {
            return StationBrowserWidget.class;
        } else {
            return NowPlayingWidget.class;
        }
    }

    @Override
    public ArrayList<Bundle> getAppWidgetList() {
        // Built once; the order of the add calls is the order of the returned list, and later
        // calls return the same instance.
        if (mAppWidgetList == null) {
            mAppWidgetList = new ArrayList<>();

            Bundle widgetInfo;

            // Station Browser
            widgetInfo = new Bundle();
            widgetInfo.putString("Class", StationBrowserWidget.class.getName());
            widgetInfo.putInt("Label", R.string.tritonApp_stationList_label);
            mAppWidgetList.add(widgetInfo);

            // Favorites
            widgetInfo = new Bundle();
            widgetInfo.putString("Class", FavoritesWidget.class.getName());
            widgetInfo.putInt("Label", R.string.tritonApp_common_favorites);
            mAppWidgetList.add(widgetInfo);

            // Alarm
            widgetInfo = new Bundle();
            widgetInfo.putString("Class", AlarmFragment.class.getName());
            widgetInfo.putInt("Label", R.string.tritonApp_alarm_label);
            mAppWidgetList.add(widgetInfo);

            // Contact
            widgetInfo = new Bundle();
            widgetInfo.putString("Class", ContactRecyclerFragment.class.getName());
            widgetInfo.putInt("Label", R.string.tritonApp_contacts_label);
            mAppWidgetList.add(widgetInfo);

            // About
            widgetInfo = new Bundle();
            widgetInfo.putString("Class", AboutFragment.class.getName());
            widgetInfo.putInt("Label", R.string.tritonApp_about_label);
            mAppWidgetList.add(widgetInfo);

            // Normalize bundles
            for (Bundle bundle : mAppWidgetList) {
                // Normalization runs once per bundle, when the list is first built, and its
                // results stay in the cached bundles.
                FragmentUtil.normalize(this, bundle);
            }
        }

        return mAppWidgetList;
    }

    @Override
    public ArrayList<Bundle> getStationWidgetList() {
        // Computed on every call because the loop below compares against them even when the list
        // is already cached.
        final String podcastFragClass = PodcastPagerFragment.class.getName();
        final String newsFragClass = NewsPagerFragment.class.getName();

        if (mStationFragmentList == null) {
            mStationFragmentList = new ArrayList<>();

            Bundle fragmentInfo;

            // Now Playing
            fragmentInfo = new Bundle();
            fragmentInfo.putString("Class", NowPlayingWidget.class.getName());
            fragmentInfo.putInt("Label", R.string.tritonApp_nowPlaying_label);
            mStationFragmentList.add(fragmentInfo);

            // Media History
            fragmentInfo = new Bundle();
            fragmentInfo.putString("Class", MediaHistoryWidget.class.getName());
            fragmentInfo.putInt("Label", R.string.tritonApp_mediaHistory_label);
            mStationFragmentList.add(fragmentInfo);

            // Podcast
            fragmentInfo = new Bundle();
            fragmentInfo.putString("Class", podcastFragClass);
            fragmentInfo.putInt("Label", R.string.tritonApp_podcasts_label);
            mStationFragmentList.add(fragmentInfo);

            // News
            fragmentInfo = new Bundle();
            fragmentInfo.putString("Class", newsFragClass);
            fragmentInfo.putInt("Label", R.string.tritonApp_news_label);
            mStationFragmentList.add(fragmentInfo);


            // Normalize bundles
            for (Bundle bundle : mStationFragmentList) {
                FragmentUtil.normalize(this, bundle);
            }
        }

        // Add the extra arguments required by the podcast and news fragments
        for (Bundle widgetInfo : mStationFragmentList) {
            String widgetClass = widgetInfo.getString("Class");

            if (podcastFragClass.equals(widgetClass)) {
                widgetInfo.putStringArrayList("feeds_url", getStation().getStringArrayList("PodcastUrls"));
            } else if (newsFragClass.equals(widgetClass)) {
                widgetInfo.putStringArrayList("feeds_url", getStation().getStringArrayList("NewsUrls"));
            }
        }

        return mStationFragmentList;
    }

    @Override
    public ArrayList<Bundle> getDebugWidgetList() {
        // Built only in debug mode. Outside debug mode this returns null unless the list was built
        // earlier in debug mode.
        if (Debug.isDebugMode() && mDebugWidgetList == null) {
            mDebugWidgetList = new ArrayList<>();

            // Station Player Test
            Bundle widgetInfo = new Bundle();
            widgetInfo.putString("Class", StationPlayerTestFragment.class.getName());
            widgetInfo.putInt("Label", R.string.tritonApp_stationPlayerTest_label);
            mDebugWidgetList.add(widgetInfo);

            // CuePoint Test
            widgetInfo = new Bundle();
            widgetInfo.putString("Class", CuePointHistoryTestFragment.class.getName());
            widgetInfo.putInt("Label", R.string.tritonApp_cuePointsHistoryTest_label);
            mDebugWidgetList.add(widgetInfo);

            // Stream Player Test
            widgetInfo = new Bundle();
            widgetInfo.putString("Class", StreamPlayerTestFragment.class.getName());
            widgetInfo.putInt("Label", R.string.tritonApp_streamPlayerTest_label);
            mDebugWidgetList.add(widgetInfo);

            // Token Test
            widgetInfo = new Bundle();
            widgetInfo.putString("Class", TokenTestFragment.class.getName());
            widgetInfo.putInt("Label", R.string.tritonApp_tokenTest_label);
            mDebugWidgetList.add(widgetInfo);

            // TAP Interstitial Test
            widgetInfo = new Bundle();
            widgetInfo.putString("Class", TapInterstitialsTestFragment.class.getName());
            widgetInfo.putInt("Label", R.string.tritonApp_tapInterstitialsTestFragment_label);
            mDebugWidgetList.add(widgetInfo);

            // TAP Banner Test
            widgetInfo = new Bundle();
            widgetInfo.putString("Class", TapBannersTestFragment.class.getName());
            widgetInfo.putInt("Label", R.string.tritonApp_tapBannersTestFragment_label);
            mDebugWidgetList.add(widgetInfo);

            // Player console
            widgetInfo = new Bundle();
            widgetInfo.putString("Class", PlayerConsoleFragment.class.getName());
            widgetInfo.putInt("Label", R.string.stdApp_playerConsole_label);
            mDebugWidgetList.add(widgetInfo);

            // UI Test
            widgetInfo = new Bundle();
            widgetInfo.putString("Class", UiTestFragment.class.getName());
            widgetInfo.putInt("Label", R.string.stdApp_uiTest_label);
            mDebugWidgetList.add(widgetInfo);

            // Normalize bundles
            for (Bundle bundle : mDebugWidgetList) {
                FragmentUtil.normalize(this, bundle);
            }
        }

        return mDebugWidgetList;
    }

    @Override
    protected String getAppConfigUrl() {
        return getResources().getString(R.string.stdApp_appConfigUrl);
    }


    @Override
    protected void onAppLoadingFinished() {
        super.onAppLoadingFinished();
        // The base class finishes loading first; the splash is then hidden, the action bar shown
        // and the drawer unlocked.
        hideSplash();
    }

    @Override
    protected void onAlarmExecutedIntent() {
        AlarmSnoozeDialogFragment.showDialog(this, R.layout.stdapp_alarm_snooze_timer);
    }

    @Override
    protected void onTakeScreenshotsIntent() {
        new PrintScreen(this);
    }

    public Widget getMainWidget() {
        // Returns null when no fragment has the stored tag, including before any widget has been
        // selected.
        return (Widget) getSupportFragmentManager().findFragmentByTag(mMainWidgetTag);
    }

    /**
     * Reverses the first-load setup in onCreate: removes the splash view, shows the action bar
     * with a fresh title and unlocks the drawer if the station allows it.
     */
    private void hideSplash() {
        View splash = findViewById(R.id.stdApp_splash);
        if (splash != null) {
            splash.setVisibility(View.GONE);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            updateActionBarTitle();
        }

        unlockDrawer();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.app_overflow, menu);
        // The media route item must come from the inflated app_overflow menu. The weather item is
        // added in code, and every menu creation rebuilds the weather holder and parser through
        // initWeather.
        addMediaRouterActionButton(menu);
        addWeatherActionButton(menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle is consulted only while the drawer is unlocked, so the home button
        // does not open a locked drawer and the item falls through to the base class.
        if (mDrawerLayout.getDrawerLockMode(mDrawerMenu) == DrawerLayout.LOCK_MODE_UNLOCKED) {
            if (mDrawerToggle.onOptionsItemSelected(item)) {
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void playStationFromUi() {
        Bundle station = getStation();

        if (station == null) {
            return;
        }

        String adsUrl = station.getString("OnDemandAdsUrl");
        String id = station.getString("Id");

        // If ads can't be shown
        if (!mAppVisible || (mInterstitial == null) || (mAdRequestBuilder == null) || TextUtils.isEmpty(adsUrl) || TextUtils.isEmpty(id)) {
            playStation();
        } else {
            // Set the source before showing the ad
            Intent intent = new Intent(this, PlayerService.class);
            intent.setAction("com.brivalor.playerservice.ACTION_SET_SOURCE");
            intent.putExtra("com.brivalor.extra.station", station);
            startService(intent);

            requestInterstitial(adsUrl, id);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Acts on the first result regardless of the request code: a granted permission prefetches
        // the network location and refreshes the weather, while a denial or an empty result does
        // nothing.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            LocationUtil.prefetchNetworkLocation(this);
            updateWeather();
        }
    }

    private void requestLocationPermissionToShowWeather() {
        // Below Android M no runtime permission is requested, so weather refreshes at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            updateWeather();

        } else {
            // Without coarse location the permission is requested with code 0, and the weather
            // refresh waits for onRequestPermissionsResult.
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
            } else {
                updateWeather();
            }
        }
    }


    private void replaceMainWidget(Bundle widgetInfo) {
        // Replacing fragments is skipped once the activity is finishing.
        if(isFinishing()) {
            return;
        }

        Fragment fragment = FragmentUtil.instantiateFromBundle(this, widgetInfo);

        if (fragment == null) {
            // A bundle that yields no fragment fails the assertion, and the container and
            // mMainWidgetTag stay unchanged.
            Assert.fail();

        } else {
            // Make sure there is an ID
            mMainWidgetTag = widgetInfo.getString("Id");
            // The widget bundle must carry an "Id", since it becomes the fragment tag that
            // getMainWidget looks up later.
            Assert.assertNotNull(mMainWidgetTag);

            // Replace the fragment
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.stdApp_main_viewGroup_widgetContainer, fragment, mMainWidgetTag);
            // commitAllowingStateLoss lets the replacement run even after state has been saved; in
            // that case the change may not survive recreation.
            ft.commitAllowingStateLoss();
        }
    }

    private static int playerErrorToStringId(int error) {
        // Maps player error codes to message resources: 404 and 216 both map to the invalid URL
        // message, and any code not listed, including the default 0, maps to the connection failed
        // message.
        switch (error) {
            case 453:
                return R.string.stdApp_playerError_geoblocked;

            case 404:
                return R.string.stdApp_playerError_invalidUrl;

            case 408:
                return R.string.stdApp_playerError_connectionTimeout;

            case 216:
                return R.string.stdApp_playerError_invalidUrl;

            case 217:
                return R.string.stdApp_playerError_network;

            case 213:
                return R.string.stdApp_playerError_unexpectedEndOfFile;

            default:
                return R.string.stdApp_playerError_connectionFailed;
        }
    }

    private void initMediaRouter() {
        mMediaRouter = MediaRouter.getInstance(getApplicationContext());
        // The selector limits the route button and discovery to the remote playback routes that
        // PlayerUtil describes.
        mMediaRouteSelector = PlayerUtil.createRemotePlaybackRouteSelector();

    }

    private void resumeMediaRouter() {
        // Discovery is requested only while the callback is registered, which is between onResume
        // and onPause.
        mMediaRouter.addCallback(mMediaRouteSelector, mMediaRouterCallback, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
    }

    private void pauseMediaRouter() {
        mMediaRouter.removeCallback(mMediaRouterCallback);
    }

    private void addMediaRouterActionButton(Menu menu) {
        MenuItem actionItem = menu.findItem(R.id.tritonApp_menuItem_mediaRoute);
        // The route menu item's action provider must be a MediaRouteActionProvider, or the cast
        // fails; it receives the same selector that discovery uses.
        MediaRouteActionProvider actionProvider = (MediaRouteActionProvider) MenuItemCompat.getActionProvider(actionItem);
        actionProvider.setRouteSelector(mMediaRouteSelector);
    }

    /**
     * The title comes from the first available source in order: the selected widget's nonzero
     * "Label" while the drawer is closed, then the station's "DisplayName", then the app label.
     * For example, with the drawer open it shows the station name.
     */
    private void updateActionBarTitle() {
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            // Use the selected widget's label unless the drawer is opened
            if (!isDrawerOpened()) {
                Bundle selectedWidget = getWidgetManager().getSelectedWidget();
                if (selectedWidget != null) {
                    int titleRes = selectedWidget.getInt("Label");
                    if (titleRes != 0) {
                        ab.setTitle(titleRes);
                        return;
                    }
                }
            }

            // Set the station name as title by default
            Bundle station = getStation();
            if (station != null) {
                String stationName = station.getString("DisplayName");
                if (!TextUtils.isEmpty(stationName)) {
                    ab.setTitle(stationName);
                    return;
                }
            }

            // Fallback when there is no label, no station or an empty display name.
            ab.setTitle(getApplicationInfo().labelRes);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        // If the drawer is opened
        if (isDrawerOpened()) {
            closeDrawer();
        } else {
            super.onBackPressed();
        }
    }

    private void initDrawer() {
        // Menu
        mDrawerMenu = findViewById(R.id.stdApp_main_drawer_menu);

        // Main View
        mDrawerLayout = findViewById(R.id.stdApp_main_drawerLayout);
        // Shadow drawn for a drawer at the start edge.
        mDrawerLayout.setDrawerShadow(R.drawable.stdapp_drawer_shadow, GravityCompat.START);

        // Built with 0 for both accessibility strings. The title is recomputed on open and close
        // because updateActionBarTitle depends on isDrawerOpened.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, 0, 0) {

            @Override
            public void onDrawerClosed(View drawerView) {
                updateActionBarTitle();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                updateActionBarTitle();
            }
        };

        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    private void releaseDrawer() {
        mDrawerLayout = null;
        mDrawerMenu = null;
    }

    public boolean isDrawerOpened() {
        if (mDrawerLayout != null) {
            // Returns false after releaseDrawer has nulled the layout.
            return mDrawerLayout.isDrawerOpen(mDrawerMenu);
        }
        return false;
    }

    public void closeDrawer(){
        if (mDrawerLayout != null && mDrawerMenu != null) {
            mDrawerLayout.closeDrawer(mDrawerMenu);
        }
    }

    public void openDrawer(){
        if (mDrawerLayout != null && mDrawerMenu != null) {
            mDrawerLayout.openDrawer(mDrawerMenu);
        }
    }

    private void unlockDrawer() {
        Bundle station = getStation();
        // The drawer and Up button are enabled only for a station with a non-null "Mount";
        // otherwise the lock mode stays as it was, which on first load is locked closed.
        if(station != null && station.getString("Mount") != null) {
            if (mDrawerLayout != null) {
                // Up button
                ActionBar ab = getSupportActionBar();
                if (ab != null) {
                    ab.setDisplayHomeAsUpEnabled(true);
                    ab.setHomeButtonEnabled(true);
                }

                // Unlock the drawer menu
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }
        }
    }

    private void initAds() {
        mDfpBanner = findViewById(R.id.stdApp_main_dfpBanner);

        // Add 320x50 as an additional valid size.
        mSyncBannerView = findViewById(R.id.stdApp_main_syncBanner);
        if (mSyncBannerView != null) {
            // The sync banner is given the two sizes 320x50 and 300x50.
            mSyncBannerView.setBannerSize(320, 50, 300, 50);
        }

        // Set the 320x50 ad size.
        mWebViewBanner = findViewById(R.id.stdApp_main_webViewBanner);
        if (mWebViewBanner != null) {
            mWebViewBanner.setAdSize(320, 50);
        }

        // AdRequestBuilder
        mAdRequestBuilder = new AdRequestBuilder(this)
                .enableLocationTracking(true)
                .addQueryParameter("type", "preroll")
                .addQueryParameter("at", "video");

        // Interstitial
        mInterstitial = new Interstitial(this);
        mInterstitial.setListener(new Interstitial.InterstitialListener() {
            @Override
            public void onInterstitialStarted(Interstitial interstitial) {
            }

            @Override
            public void onInterstitialClosed(Interstitial interstitial) {
            }

            // An ad error still starts playback, so a failed ad never blocks the station.
            @Override
            public void onInterstitialError(Interstitial interstitial, int errorType) {
                playStation();
            }

            @Override
            public void onInterstitialFinished(Interstitial interstitial) {
                // Playback begins once the ad finishes; starting and closing the ad trigger
                // nothing.
                playStation();
            }
        });
    }

    private void releaseAds() {
        // Each ad object is released once and nulled, so later pause, resume or refresh calls skip
        // it.
        if (mDfpBanner != null) {
            mDfpBanner.release();
            mDfpBanner = null;
        }
        if (mSyncBannerView != null) {
            mSyncBannerView.release();
            mSyncBannerView = null;
        }
        if (mWebViewBanner != null) {
            mWebViewBanner.release();
            mWebViewBanner = null;
        }
        if (mInterstitial != null) {
            mInterstitial.release();
            mInterstitial = null;
        }
    }

    private void pauseAds() {
        // Cleared before the banners pause, so a play request arriving after this point skips the
        // interstitial.
        mAppVisible = false;

        if (mDfpBanner != null) {
            mDfpBanner.pause();
        }
        if (mSyncBannerView != null) {
            mSyncBannerView.onPause();
        }
        if (mWebViewBanner != null) {
            mWebViewBanner.pause();
        }
    }

    private void resumeAds() {
        mAppVisible = true;

        if (mDfpBanner != null) {
            mDfpBanner.resume();
        }
        if (mSyncBannerView != null) {
            // Bind to the player service to get the current cue point
            bindService(new Intent(this, PlayerService.class), mStationPlayerAdConnection, BIND_AUTO_CREATE);

            mSyncBannerView.onResume();
        }
        if (mWebViewBanner != null) {
            mWebViewBanner.resume();
        }
    }

    private void requestInterstitial(String adsUrl, String stationId) {
        // Get some application information
        Bundle appConfig = getAppConfig();
        String storeUrl = null;

        try {
            // A missing "StoreUrl" or an encoding failure leaves storeUrl null, and that null
            // value is passed on as the "store-url" parameter.
            storeUrl = URLEncoder.encode(appConfig.getString("StoreUrl"), "UTF-8");
        } catch (Exception e) {
            // Leave storeUrl null
        }

        // Station variables
        mAdRequestBuilder.setHost(adsUrl);
        mAdRequestBuilder.addQueryParameter("stn", stationId);
        mAdRequestBuilder.addQueryParameter("bundle-id", appConfig.getString("Package", null));
        mAdRequestBuilder.addQueryParameter("store-id", appConfig.getString("StoreId", null));
        mAdRequestBuilder.addQueryParameter("store-url", storeUrl);

        mInterstitial.showAd(mAdRequestBuilder);
    }

    private void refreshBanners() {
        Bundle station = getStation();

        if (mDfpBanner != null) {
            // The ad unit and banner URLs are derived from the current station, which may be null
            // when called before any station is selected.
            String primaryAdUnitId = DfpBanner.getAdUnitId(station);
            mDfpBanner.loadAd(primaryAdUnitId);
        }
        if (mWebViewBanner != null) {
            String url = WebViewBanner.getAdBannerUrl(station);
            String clickableUrl = WebViewBanner.getAdBannerClickableUrl(station);
            mWebViewBanner.loadAd(url, clickableUrl);
        }
    }

    private void onCuePointReceived(Bundle cuePoint) {
        // Cue points are dropped once the sync banner has been released or is absent from the
        // layout.
        if (mSyncBannerView != null) {
            mSyncBannerView.loadCuePoint(cuePoint);
        }
    }


    private void initWeather(View actionView) {
        // Weather Holder
        if (mWeatherHolder != null) {
            mWeatherHolder.release();
        }

        mWeatherHolder = new WeatherViewHolder(actionView);
        mWeatherHolder.setOnSelectClickListener(mWeatherClickListener);

        // Weather parser
        if (mWeatherParser != null) {
            mWeatherParser.release();
        }
        mWeatherParser = new CurrentWeatherParser(this);
        // A successful parse stores the new weather and a failed parse clears it; a cancelled
        // parse leaves the current value untouched.
        mWeatherParser.setParserListener(new Parser.ParserListener() {
            @Override
            public void onParseSuccess(Parser parser) {
                Bundle weather = ((CurrentWeatherParser) parser).getWeather();
                setWeather(weather);
            }

            @Override
            public void onParseFailed(Parser parser, int errorCode) {
                setWeather(null);
            }

            @Override
            public void onParseCancelled(Parser parser) {
            }
        });

        // Update
        mWeatherHolder.update(mWeather);
        updateWeather();
    }

    private void releaseWeather() {
        if (mWeatherHolder != null) {
            mWeatherHolder.release();
            mWeatherHolder = null;
        }
        if (mWeatherParser != null) {
            mWeatherParser.release();
            mWeatherParser = null;
        }
        // Clearing mWeather means a later weather click sees unknown weather.
        mWeather = null;
    }

    private void addWeatherActionButton(Menu menu) {
        // Weather button
        MenuItem item = menu.add(Menu.NONE, R.id.stdApp_actionBar_item_weather, Menu.NONE, R.string.tritonApp_weather_label);
        MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
        MenuItemCompat.setActionView(item, R.layout.stdapp_action_weather);
        initWeather(MenuItemCompat.getActionView(item));
    }


    private void updateWeather() {
        // Does nothing before the menu has created the parser. With a parser and invalid or null
        // weather it clears the display and starts an asynchronous parse, whose listener then sets
        // the result.
        if (mWeatherParser != null && !WeatherBundle.isWeatherValid(mWeather)) {
            // Clearing first makes the holder show no stale values, and makes clicks show the
            // hints, while the new parse is in progress.
            setWeather(null);
            mWeatherParser.parseAsync();
        }
    }

    private void setWeather(Bundle weather) {
        mWeather = weather;
        if (mWeatherHolder != null) {
            mWeatherHolder.update(mWeather);
        }
    }

    private void showEnableGpsDialog() {
        // An IllegalStateException from building or showing the dialog is ignored, and no dialog
        // appears.
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.tritonApp_main_weather_unavailable_title);
            builder.setMessage(R.string.tritonApp_main_please_enable_location_access);
            builder.setPositiveButton(R.string.tritonApp_common_settings, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                }
            });
            builder.setNegativeButton(R.string.tritonApp_common_cancel, null);
            builder.show();
        } catch (IllegalStateException ignored) {
        }
    }

    private void showWeatherDialog() {
        Bundle argBundle = new Bundle();
        argBundle.putInt("DailyItemLayout", R.layout.stdapp_weather_daily);
        argBundle.putInt("HourlyItemLayout", R.layout.stdapp_weather_hourly);
        // Reached only from the click listener when mWeather is non-null, so the dialog always
        // receives current weather.
        argBundle.putBundle("CurrentWeather", mWeather);

        WeatherDialog dialog = new WeatherDialog();
        dialog.setArguments(argBundle);
        dialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // The dialog transaction is added to the back stack under the same name as its tag.
        ft.addToBackStack("WeatherDialog");
        dialog.show(ft, "WeatherDialog");

        // Reports a "Weather" screen view through the base class each time the dialog is shown.
        sendScreenView("Weather");
    }
}
