/*
 * Runs the app's startup and station selection on top of the platform activity lifecycle. A fresh
 * launch starts and binds the player and tracking services, then fetches the app config in the
 * background. A successful parse either shows a blocking dialog or goes on to load the station
 * list, select a station and mark loading as finished. Selecting a station starts two background
 * requests, cue-point history and player web-admin. Their results are written into the shared
 * selected-station bundle and sent out as local broadcasts. A successful web-admin result hands
 * playback to the subclass. Subclasses supply the config URL, the widget lists and the handlers
 * for the alarm and screenshot intents.
 */
package com.brivalor.tritonapp.app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.net.http.HttpResponseCache;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivalor.player.CuePointHistory;
import com.brivalor.player.MediaPlayer;
import com.brivalor.tritonapp.about.PrivacyPolicyDialog;
import com.brivalor.tritonapp.graphics.BitmapCache;
import com.brivalor.tritonapp.graphics.BitmapCacheFragment;
import com.brivalor.tritonapp.parser.Parser;
import com.brivalor.tritonapp.player.PlayerService;
import com.brivalor.tritonapp.station.PlayerWebAdminParser;
import com.brivalor.tritonapp.station.StationBundle;
import com.brivalor.tritonapp.tracking.GoogleAnalyticsTracker;
import com.brivalor.tritonapp.tracking.TrackingService;
import com.brivalor.util.Assert;
import com.brivalor.util.Debug;
import com.brivalor.util.LocationUtil;
import com.brivalor.util.Log;
import com.brivalor.util.TrackingUtil;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * One object serves as listener for both of its parsers, the widget manager and the cue-point
 * history, so the parser callbacks tell their source apart by comparing references with the
 * fields.
 */
public abstract class MainActivity extends AppCompatActivity
        implements Parser.ParserListener, WidgetManager.OnWidgetListChangedListener, WidgetManager.OnWidgetSelectedListener, CuePointHistory.CuePointHistoryListener {

    /**
     * Also used as the SharedPreferences file name in getSavedStation and saveStation, so changing
     * it loses the remembered last station.
     */
    private static final String TAG = com.brivalor.util.Log.makeTag("MainActivity");

    /**
     * Handled in two places: in onNewIntent once loading has finished, and in onAppLoadingFinished
     * for the intent that started the activity.
     */
    public static final String ACTION_ALARM = "com.brivalor.action.ALARM";
    /**
     * The station-changed, station-updated and app-config broadcasts carry new Bundle copies of
     * the fields, while the list and widget broadcasts pass the objects as they are.
     */
    public static final String ACTION_STATION_CHANGED = "com.brivalor.action.STATION_CHANGED";
    public static final String ACTION_STATION_LIST_CHANGED = "com.brivalor.action.STATION_LIST_CHANGED";
    public static final String ACTION_STATION_UPDATED = "com.brivalor.action.STATION_UPDATED";
    public static final String ACTION_WIDGET_CHANGED = "com.brivalor.action.WIDGET_CHANGED";
    public static final String ACTION_WIDGET_LIST_CHANGED = "com.brivalor.action.WIDGET_LIST_CHANGED";
    public static final String ACTION_APP_CONFIG_CHANGED = "com.brivalor.action.APP_CONFIG_CHANGED";
    public static final String EXTRA_APP_CONFIG = "com.brivalor.intent.extra.APP_CONFIG";
    public static final String EXTRA_STATION = "com.brivalor.intent.extra.STATION";
    public static final String EXTRA_STATION_ID = "com.brivalor.intent.extra.STATION_ID";
    public static final String EXTRA_STATION_LIST = "com.brivalor.intent.extra.STATION_LIST";
    public static final String EXTRA_WIDGET = "com.brivalor.intent.extra.WIDGET";
    public static final String EXTRA_WIDGET_LIST = "com.brivalor.intent.extra.WIDGET_LIST";

    /**
     * Like ACTION_ALARM, this is handled both as a new intent and as the starting intent.
     */
    public static final String ACTION_TAKE_SCREENSHOTS = "com.brivalor.action.ACTION_TAKE_SCREENSHOTS";

    /**
     * Static, so it is shared by every instance of the activity; it stays null until the first
     * successful web-admin parse and is overwritten on each later one.
     */
    public static String ALLOW_EXPLICIT_COVER_ART;

    /**
     * 15 * 1024 * 1024 = 15,728,640 bytes, the maximum size given to the HTTP response cache.
     */
    private static final long HTTP_CACHE_SIZE = 15 * 1024 * 1024;
    private static final String PREFS_LAST_STATION_ID = "LastStationId";
    /**
     * Keys for the instance-state bundle; onSaveInstanceState writes them and the restore branch
     * of onCreate reads them back, so the two lists must stay in step.
     */
    private static final String SAVE_APPCONFIG = "AppConfig";
    private static final String SAVE_APP_LOADING_FINISHED = "AppLoadingFinished";
    private static final String SAVE_ARRAYLIST_STATIONBUNDLE = "StationBundleList";
    private static final String SAVE_STATIONBUNDLE_DEFAULT = "DefaultStationBundle";
    private static final String SAVE_STATIONBUNDLE_SELECTED = "SelectedStationBundle";

    /**
     * Created only on a fresh launch, so it is null after the activity is recreated; onDestroy
     * checks for null before releasing it.
     */
    private AppConfigParser mAppConfigParser;
    /**
     * Null until the config parse succeeds, unless it was restored from saved state.
     */
    private Bundle mAppConfig;
    /**
     * Fallback used by selectStation(Bundle) whenever it is passed null.
     */
    private Bundle mDefaultStation;
    /**
     * The selected station. Web-admin and cue-point results add keys to this bundle in place, such
     * as "Links", "ContactLinks", "HasSongHistory" and "HasNpe".
     */
    private Bundle mStation;
    private ArrayList<Bundle> mStationList;
    /**
     * Kept in a retained fragment so the same cache survives activity recreation.
     */
    private BitmapCache mBitmapCache;
    private WidgetManager mWidgetManager;
    /**
     * Created on the first station selection and reused for later ones, with only the mount
     * changed.
     */
    private CuePointHistory mCuePointHistory;
    private PlayerWebAdminParser mPlayerWebAdminParser;
    /**
     * Null until loading has finished and the tracking service is connected; every send method
     * does nothing while it is null.
     */
    private GoogleAnalyticsTracker mGoogleAnalyticsTracker;

    // Player service
    private PlayerService mPlayerService;
    /**
     * First set from the return value of bindService and kept up to date by the connection
     * callbacks, so unbindPlayerService only unbinds a binding that succeeded.
     */
    private boolean mPlayerServiceBound;

    // Tracking service
    private TrackingService mTrackingService;
    private boolean mTrackingServiceBound;
    private LocalBroadcastManager mLocalBroadcastManager;

    /**
     * Gates onNewIntent and is kept across recreation through the saved-state bundle.
     */
    private boolean mAppLoadingFinished;

    /**
     * The returned class must not be null, because selectStation calls getName() on it.
     */
    protected abstract Class<? extends Widget> getFirstStationWidget(Bundle station);
    /**
     * createWidgetList concatenates these three lists in the order app, station, debug, and skips
     * any that is null or empty.
     */
    public abstract ArrayList<Bundle> getAppWidgetList();
    public abstract ArrayList<Bundle> getStationWidgetList();
    public abstract ArrayList<Bundle> getDebugWidgetList();

    /**
     * Called after a successful web-admin parse, and after a failed one, when the selected station
     * has a "Mount".
     */
    protected abstract void playStationFromUi();
    protected abstract void onAlarmExecutedIntent();
    protected abstract void onTakeScreenshotsIntent();
    protected abstract String getAppConfigUrl();


    // ############################################################
    // Lifecycle
    // ############################################################

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Debug.isDebugMode();
        super.onCreate(savedInstanceState);

        // Let the volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Runs after super.onCreate so that fragments restored by the superclass are visible to
        // the retained-fragment lookup.
        initBitmapCache();

        // Receives the saved state so it can restore what its own onSaveInstanceState stored in
        // the same bundle.
        mWidgetManager = new WidgetManager(this, savedInstanceState);
        mWidgetManager.addOnWidgetListChangedListener(this);
        mWidgetManager.addOnWidgetSelectedListener(this);

        // Must be set before any broadcast; broadcasts are only sent later, from parser, cue-point
        // and widget callbacks.
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Bind (connect) to the services.
        bindPlayerService();
        // Binding is asynchronous, so mPlayerService and mTrackingService stay null until
        // onServiceConnected runs; code that uses them checks for null.
        bindTrackingService();

        // Start a session
        if ( savedInstanceState == null) {
            // Start the service in-case it wasn't already started
            startService(new Intent(getApplicationContext(), TrackingService.class));
            // Started as well as bound so each service keeps running after the activity unbinds;
            // both are stopped explicitly in onDestroy only when the activity is finishing.
            startService(new Intent(getApplicationContext(), PlayerService.class));

            installHttpResponseCache();
            TrackingUtil.prefetchTrackingId(this);      // Start running the code that will retrieve the tracking id
            LocationUtil.prefetchNetworkLocation(this);
            // The result comes back through onParseSuccess or onParseFailed on this activity.
            parseAppConfigAsync();
        }

        // Restore the state
        else {
            // On recreation nothing is fetched again; the config, the stations and the loading
            // flag all come from the saved bundle.
            mAppLoadingFinished = savedInstanceState.getBoolean(SAVE_APP_LOADING_FINISHED);
            mAppConfig = savedInstanceState.getBundle(SAVE_APPCONFIG);
            mDefaultStation = savedInstanceState.getBundle(SAVE_STATIONBUNDLE_DEFAULT);
            mStation = savedInstanceState.getBundle(SAVE_STATIONBUNDLE_SELECTED);
            mStationList = savedInstanceState.getParcelableArrayList(SAVE_ARRAYLIST_STATIONBUNDLE);
        }
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Don't process intent until the app is loaded.
        if (isAppLoadingFinished() && intent.getAction() != null) {
            String action = intent.getAction();

            switch (action) {
                case ACTION_ALARM:
                    // Starts playback first, then runs the subclass hook, then reports the alarm
                    // if a tracker exists.
                    playStation();
                    onAlarmExecutedIntent();

                    if (mGoogleAnalyticsTracker != null) {
                        mGoogleAnalyticsTracker.sendAlarmExecuted();
                    }
                    break;

                case Intent.ACTION_VIEW:

                    // The id may come from an extra or from a query parameter of the intent's data
                    // URI.
                    String newStationId = getStringArg(intent, EXTRA_STATION_ID);

                    // Select the requested station (the current station again when the same station is requested)
                    if (newStationId != null) {
                        // An id that matches no station makes getStationFromId return null, and
                        // selectStation(Bundle) then falls back to the default station.
                        selectStation(newStationId);
                    }
                    break;

                case ACTION_TAKE_SCREENSHOTS:
                    onTakeScreenshotsIntent();
                    break;

            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();

        // On each resume this asks the player service, through an action intent, to register media
        // buttons again.
        Intent intent = new Intent(this, PlayerService.class);
        intent.setAction("com.brivalor.playerservice.ACTION_REGISTER_MEDIA_BUTTONS");
        startService(intent);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Widget params
        mWidgetManager.onSaveInstanceState(outState);

        // App data
        outState.putBoolean(SAVE_APP_LOADING_FINISHED, mAppLoadingFinished);
        // These values may still be null if loading has not finished; putBundle and
        // putParcelableArrayList accept null.
        outState.putBundle(SAVE_APPCONFIG, mAppConfig);
        outState.putBundle(SAVE_STATIONBUNDLE_DEFAULT, mDefaultStation);
        outState.putBundle(SAVE_STATIONBUNDLE_SELECTED, mStation);
        outState.putParcelableArrayList(SAVE_ARRAYLIST_STATIONBUNDLE, mStationList);
    }


    @Override
    protected void onStop() {
        // Flushes before super.onStop so that cached responses are written out each time the
        // activity stops.
        flushHttpResponseCache();
        super.onStop();
    }


    @Override
    protected void onDestroy() {
        // Both unbinds are guarded by their bound flags, so they are safe when a bind failed.
        unbindPlayerService();
        unbindTrackingService();

        // Cancel the requests
        if (mAppConfigParser != null) {
            mAppConfigParser.release();
        }
        if (mCuePointHistory != null) {
            mCuePointHistory.cancelRequest();
        }
        if (mPlayerWebAdminParser != null) {
            mPlayerWebAdminParser.release();
        }

        // UI
        if (mWidgetManager != null) {
            mWidgetManager.release();
        }

        // isFinishing is false when the activity is destroyed only to be recreated, so a
        // configuration change leaves both services running.
        if (isFinishing()) {
            // Services must be stopped explicitly
            stopService(new Intent(getApplicationContext(), PlayerService.class));
            stopService(new Intent(getApplicationContext(), TrackingService.class));
        }

        super.onDestroy();
    }


    @Override
    public void onBackPressed() {
        // Move the task to back instead of stopping the activity while the player is active.
        if (mPlayerService != null) {
            // While connecting or playing, back moves the task behind others instead of finishing,
            // so the isFinishing branch of onDestroy does not stop playback.
            int playerState = mPlayerService.getPlayerState();
            if (playerState == MediaPlayer.STATE_CONNECTING ||
                playerState == MediaPlayer.STATE_PLAYING) {

                moveTaskToBack(false);
                return;
            }
        }

        super.onBackPressed();
    }


    // ############################################################
    // Parser.ParserListener
    // ############################################################

    @Override
    public void onParseFailed(Parser parser, int loadingErrorId) {
        // A failed config parse blocks the app with a non-cancelable error dialog.
        if (parser == mAppConfigParser) {
            if (!isFinishing()) {
                displayLoadingErrorDialog();
                sendErrorOccurred("AppConfig Parsing failed", true);
            }
        }

        // If we have a station (with some sort of url) to play, play it
        else if (parser == mPlayerWebAdminParser) {
            // A failed web-admin request still starts playback when the station has a mount, only
            // without links and targeting.
            if (!isFinishing() && mStation.getString("Mount") != null) {
                playStationFromUi();
            }
        }
    }


    @Override
    public void onParseCancelled(Parser parser) {
    }


    @Override
    public void onParseSuccess(Parser parser) {
        // Results that arrive while the activity is finishing are ignored.
        if (!isFinishing()) {
            if (parser == mPlayerWebAdminParser) {
                onPlayerWebAdminParseSuccess();
            }
            else if (parser == mAppConfigParser) {
                onAppConfigParseSuccess();
            }
        }
    }


    // ############################################################
    // App config
    // ############################################################

    public Bundle getAppConfig() {
        return mAppConfig;
    }


    protected boolean isAppLoadingFinished() {
        return mAppLoadingFinished;
    }


    // ############################################################
    // App loading
    // ############################################################


    private void parseAppConfigAsync() {
        // Fetch the App Config stations information from the web service.
        mAppConfigParser = new AppConfigParser(this);
        mAppConfigParser.setParserListener(this);
        mAppConfigParser.setUrl(getAppConfigUrl());
        mAppConfigParser.parseAsync();
    }


    // ############################################################
    // First step of loading: AppConfig -> Dialogs
    // ############################################################

    private void onAppConfigParseSuccess() {
        // At most one step runs, checked in order: app replaced, forced uninstall, outdated app,
        // privacy policy not accepted, then the main UI. Of the dialog paths, only the privacy
        // policy one reaches displayMainUi here, through onPrivacyPolicyAccepted.
        mAppConfig = mAppConfigParser.getAppConfig();
        broadcastAppConfigChanged();

        if (mAppConfig.getString("AppReplaced") != null) {
            displayAppReplacedDialog();
        }
        else if (mAppConfig.getBoolean("ForceAppUninstall")) {
            displayUninstallAppDialog();
        }
        else if (!UpdateAppDialog.isAppUpToDate(this)) {
            displayUpdateAppDialog();
        }
        else if (!PrivacyPolicyDialog.isPrivacyPolicyAccepted(this)) {
            displayPrivacyPolicyDialog();
        }
        else {
            displayMainUi();
        }
    }


    private void displayLoadingErrorDialog() {
        // show() throws IllegalStateException if it is called after the state has been saved; the
        // exception is logged and no dialog appears.
        try {
            AppLoadingErrorDialog errorDialog = new AppLoadingErrorDialog();
            errorDialog.setCancelable(false);
            errorDialog.show(getSupportFragmentManager(), "AppLoadingErrorDialog");
        }
        catch (IllegalStateException e) {
            // After onSaveInstanceState(), we can't show a dialog.
            com.brivalor.util.Log.w(TAG, "Exception: " + e);
        }
    }


    private void displayPrivacyPolicyDialog() {
        try {
            Bundle dialogArgs = new Bundle();
            // Asks the dialog to offer accept and decline choices rather than read-only text.
            dialogArgs.putBoolean("DisplayAcceptDecline", true);

            PrivacyPolicyDialog dialog = new PrivacyPolicyDialog();
            dialog.setCancelable(false);
            dialog.setArguments(dialogArgs);
            dialog.show(getSupportFragmentManager(), "PrivacyPolicyDialog");
        }
        catch (IllegalStateException e) {
            // After onSaveInstanceState(), we can't show a dialog.
            com.brivalor.util.Log.w(TAG, "Exception: " + e);
        }
    }


    private void displayAppReplacedDialog() {
        Bundle args = new Bundle();
        // Passes on the package name taken from the "AppReplaced" value of the config.
        args.putString("NewPackage", mAppConfig.getString("AppReplaced"));

        AppReplacedDialog dialog = new AppReplacedDialog();
        dialog.setArguments(args);
        dialog.setCancelable(false);
        dialog.show(getSupportFragmentManager(), "AppMovedDialog");
    }


    private void displayUninstallAppDialog() {
        UninstallAppDialog dialog = new UninstallAppDialog();
        dialog.setCancelable(false);
        dialog.show(getSupportFragmentManager(), "UninstallAppDialog");
    }


    private void displayUpdateAppDialog() {

        UpdateAppDialog dialog = new UpdateAppDialog();
        dialog.setCancelable(false);
        dialog.show(getSupportFragmentManager(), "UpdateAppDialog");
    }


    /**
     * Continues loading along the same path as the case where no dialog was needed.
     */
    public void onPrivacyPolicyAccepted() {
        displayMainUi();
    }


    private void displayMainUi() {

        // Requires mAppConfig, so this runs only after the config parse has succeeded.
        mDefaultStation = mAppConfig.getBundle("DefaultStation");
        mStationList = mAppConfig.getParcelableArrayList("Stations");
        broadcastStationListChanged();

        selectFirstStation();

        // Finish the loading on the next message loop iteration
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                onAppLoadingFinished();
            }
        });
    }


    private void broadcastAppConfigChanged() {
        Intent intent = new Intent(ACTION_APP_CONFIG_CHANGED);
        // Receivers get a copy of the mapping, so adding keys to it does not change mAppConfig.
        intent.putExtra(EXTRA_APP_CONFIG, new Bundle(mAppConfig));
        mLocalBroadcastManager.sendBroadcast(intent);
    }


    private static String getStringArg(Intent intent, String key) {
        // Check in the bundle
        Bundle extras = intent.getExtras();
        if (extras != null) {
            String param = extras.getString(key);
            if (!TextUtils.isEmpty(param)) {
                return param;
            }
        }

        // Check if it's a custom scheme supported by the app that was passed in the data
        Uri data = intent.getData();
        if (data != null) {
            return data.getQueryParameter(key);
        }
        return null;
    }


    private void installHttpResponseCache() {
        // The cache lives in the "http" subdirectory of the app's cache directory.
        File cacheDir = new File(getCacheDir(), "http");

        try {
            // Uses the platform HttpResponseCache from API 14 onward, and the equivalent class
            // from the library package on older versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                HttpResponseCache.install(cacheDir, HTTP_CACHE_SIZE);
            }
            else {
                com.integralblue.httpresponsecache.HttpResponseCache.install(cacheDir, HTTP_CACHE_SIZE);
            }
        }
        catch (IOException e) {
            // An I/O failure during install is reported through Assert.fail and does not stop
            // onCreate.
            Assert.fail(TAG, e);
        }
    }


    /**
     * The annotation allows the API 14 calls; the runtime check picks the class that matches the
     * one installed by installHttpResponseCache.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void flushHttpResponseCache() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            HttpResponseCache cache = HttpResponseCache.getInstalled();
            // getInstalled() returns null when no cache was installed, for example after
            // recreation, when the install step is skipped.
            if (cache != null) {
                cache.flush();
            }
        }
        else {
            com.integralblue.httpresponsecache.HttpResponseCache cache = com.integralblue.httpresponsecache.HttpResponseCache.getInstalled();
            if (cache != null) {
                cache.flush();
            }
        }
    }


    private void initBitmapCache() {
        // The retained fragment outlives activity recreation, so an existing cache is reused and
        // only the first creation builds one.
        BitmapCacheFragment bcf = BitmapCacheFragment.findOrCreateRetainFragment(getSupportFragmentManager());
        mBitmapCache = bcf.mRetainedCache;
        if (mBitmapCache == null) {
            // One eighth of the maximum heap; for example, a maxMemory of 268,435,456 gives
            // 33,554,432.
            int cacheSize = (int)(Runtime.getRuntime().maxMemory() / 8);
            mBitmapCache = new BitmapCache(cacheSize);
            bcf.mRetainedCache = mBitmapCache;
        }
    }


    public BitmapCache getBitmapCache() {
        return mBitmapCache;
    }

    // ############################################################
    // Station stuff
    // ############################################################

    public Bundle getStation() {
        return mStation;
    }


    public ArrayList<Bundle> getStationList() {
        return mStationList;
    }


    public int getStationCount() {
        // Returns 0 rather than failing when the station list has not been loaded yet.
        return (mStationList == null) ? 0 : mStationList.size();
    }


    public Bundle getStationFromId(String stationId) {
        // Linear search on each station's "Id"; returns null for an empty or null id, a missing
        // list, or no match.
        if (mStationList != null && !TextUtils.isEmpty(stationId)) {
            for (Bundle bundle : mStationList) {
                if (bundle.getString("Id").equals(stationId)) {
                    return bundle;
                }
            }
            return null;
        }
        return null;
    }


    public void selectStation(String stationId) {
        Bundle station = getStationFromId(stationId);
        // A null result is passed on, which selects the default station.
        selectStation(station);
    }


    private void selectFirstStation() {
        Bundle firstStation = getFirstStation();
        selectStation(firstStation);
    }


    // Called once the main UI is loaded; handles the action of the starting intent.
    protected void onAppLoadingFinished() {
        // Set first, so that onNewIntent handles intents from this point on.
        mAppLoadingFinished = true;

        Intent startingIntent = getIntent();
        String startingAction = (startingIntent == null) ? null : startingIntent.getAction();
        // A missing starting action is only logged; loading still finishes.
        if (startingAction == null) {
            android.util.Log.e(TAG, "onAppLoadingFinished(): NULL action.");
        }
        else if (startingAction.equals(ACTION_ALARM)) {
            onAlarmExecutedIntent();
        }
        else if (startingAction.equals(ACTION_TAKE_SCREENSHOTS)) {
            onTakeScreenshotsIntent();
        }
        else if (startingAction.equals(Intent.ACTION_MAIN)) {
            // Nothing
        }
        else if (startingAction.equals(Intent.ACTION_VIEW)) {
            // Nothing
        }
        else {
            // Any other starting action is reported through Assert.failUnhandledValue.
            Assert.failUnhandledValue(TAG, startingAction);
        }

        // Returns null if the tracking service is not yet connected; in that case its
        // onServiceConnected sets the tracker, because the loading flag is now true.
        mGoogleAnalyticsTracker = getGoogleAnalyticsTracker();
        sendApplicationLaunch(this);
    }


    private void sendApplicationLaunch(final Activity activity) {
        Handler handler = new Handler();

        // Wait a moment before sending
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mGoogleAnalyticsTracker != null) {
                    mGoogleAnalyticsTracker.sendApplicationLaunch(activity);
                }
            }
        }, 5 * 1000);
    }


    public void sendOnButtonClicked(String category, String action, String label) {
        // This and the send methods below do nothing until a tracker is available.
        if (mGoogleAnalyticsTracker != null)
            mGoogleAnalyticsTracker.sendHitEvent(category, action, label);
    }


    public void sendScreenView(String screenName) {
        if (mGoogleAnalyticsTracker != null) {
            mGoogleAnalyticsTracker.sendScreenView(screenName);
        }
    }


    public void sendSocialNetworkSharing(String network, String target) {
        if (mGoogleAnalyticsTracker != null) {
            mGoogleAnalyticsTracker.sendSocialNetworkSharing(network, target);
        }
    }


    public void sendErrorOccurred(String description, boolean fatal) {
        if (mGoogleAnalyticsTracker != null) {
            mGoogleAnalyticsTracker.sendErrorOccurred(description, fatal);
        }
    }


    protected void selectStation(Bundle station) {
        // A null station, for example from an unknown id, falls back to mDefaultStation.
        if (station == null) {
            station = mDefaultStation;
        }

        // The reload steps run only when the station really changes; selecting the current station
        // again skips them but still resets the widget below.
        if (!StationBundle.equals(mStation, station)) {

            // Select the station
            mStation = station;
            parseCuePointHistoryAsync(station);
            parsePlayerWebAdminAsync(station);

            // Mutates the passed bundle, which is the same object held in mStationList.
            addDeviceInformation(station);

            // Set station colors
            TritonApp app = (TritonApp) getApplicationContext();
            // The cast requires the application class to be TritonApp.
            app.setStationSkin(station);

            // Refresh the widgets
            ArrayList<Bundle> widgetList = createWidgetList();
            mWidgetManager.setWidgetList(widgetList);

            // Broadcast
            broadcastStationChanged();

            // Remember the station
            saveStation();
        }

        // Select the first widget of the station
        String widgetClassName = getFirstStationWidget(mStation).getName();
        mWidgetManager.selectWidgetByClassName(widgetClassName);
    }


    public void playStation() {
        // Start the playback
        Intent intent = new Intent(this, PlayerService.class);
        intent.setAction("com.brivalor.playerservice.ACTION_SET_SOURCE");
        // Sends whatever mStation holds at the time of the call.
        intent.putExtra("com.brivalor.extra.station", getStation());
        intent.putExtra("com.brivalor.extra.auto_play", true);
        startService(intent);
    }


    private void onPlayerWebAdminParseSuccess() {
        // Links
        ArrayList<Bundle> linkList = mPlayerWebAdminParser.getLinkList();
        mStation.putParcelableArrayList("Links", linkList);

        // Contact links
        ArrayList<Bundle> contactList = mPlayerWebAdminParser.getContactList();
        mStation.putParcelableArrayList("ContactLinks", contactList);

        // Distributor targeting
        mStation.putString("DistributorTargeting", mPlayerWebAdminParser.getDistributorTargeting());

        // Updates the shared static value each time a web-admin parse succeeds.
        ALLOW_EXPLICIT_COVER_ART = mPlayerWebAdminParser.getAllowExplicitCoverArt();

        // Broadcast
        broadcastStationUpdated();

        // If we have a mount to play, play it
        if (mStation.getString("Mount") != null) {
            playStationFromUi();
        }
    }


    private Bundle getFirstStation() {

        // If there is only one station, there's no other choice
        if (getStationCount() == 1) {
            return getStationList().get(0);
        }

        // If the user entered this app by a station deep link, always select that station
        String extraStationId = getStringArg(getIntent(), EXTRA_STATION_ID);
        Bundle extraStation = getStationFromId(extraStationId);
        if (extraStation != null) {
            return extraStation;
        }

        // If there is a saved station, select it
        Bundle savedStation = getSavedStation();
        if (savedStation != null) {
            return savedStation;
        }

        // Otherwise, select the default station
        return mDefaultStation;
    }



    private Bundle getSavedStation() {
        SharedPreferences prefs = getSharedPreferences(TAG, MODE_PRIVATE);
        // Returns null when no id was stored or the stored id no longer matches a loaded station.
        String lastStationId = prefs.getString(PREFS_LAST_STATION_ID, null);

        if (lastStationId != null) {
            return getStationFromId(lastStationId);
        }
        return null;
    }


    private void saveStation() {
        // Save data
        String lastStationId = (mStation == null) ? null : mStation.getString("Id");
        SharedPreferences.Editor prefsEditor = getSharedPreferences(TAG, MODE_PRIVATE).edit();
        prefsEditor.putString(PREFS_LAST_STATION_ID, lastStationId);
        // apply() writes to disk in the background without blocking the UI thread.
        prefsEditor.apply();
    }


    private void addDeviceInformation(Bundle station) {
        // Requires the app config to be loaded before any station is selected.
        Bundle appConfig = getAppConfig();

        // URL Encoding
        String storeUrl = null;
        try {
            // If "StoreUrl" is missing, encode throws on null; the exception is swallowed and
            // storeurl is stored as null.
            storeUrl = URLEncoder.encode(appConfig.getString("StoreUrl"), "UTF-8");
        }
        catch (Exception e) { /* do nothing */ }

        // Add the properties to the station bundle
        station.putString("com.brivalor.extra.bundleid", appConfig.getString("Package", null));
        station.putString("com.brivalor.extra.storeid", appConfig.getString("StoreId", null));
        station.putString("com.brivalor.extra.storeurl", storeUrl);
    }


    private void parsePlayerWebAdminAsync(Bundle station) {
        if (mPlayerWebAdminParser == null) {
            mPlayerWebAdminParser = new PlayerWebAdminParser(this);
            mPlayerWebAdminParser.setParserListener(this);
        }

        // Stations without a "StreamId" use 0.
        String url = PlayerWebAdminParser.createUrl(station.getString("Id"), station.getInt("StreamId", 0));
        mPlayerWebAdminParser.setUrl(url);
        mPlayerWebAdminParser.parseAsync();
    }


    private void broadcastStationListChanged() {
        Intent intent = new Intent(ACTION_STATION_LIST_CHANGED);
        // The list object itself is placed in the extra, not a copy.
        intent.putExtra(EXTRA_STATION_LIST, mStationList);
        mLocalBroadcastManager.sendBroadcast(intent);
    }


    private void broadcastStationChanged() {
        Intent intent = new Intent(ACTION_STATION_CHANGED);
        intent.putExtra(EXTRA_STATION, new Bundle(mStation));
        mLocalBroadcastManager.sendBroadcast(intent);
    }


    private void broadcastStationUpdated() {
        Intent intent = new Intent(ACTION_STATION_UPDATED);
        intent.putExtra(EXTRA_STATION, new Bundle(mStation));
        mLocalBroadcastManager.sendBroadcast(intent);
    }

    // ############################################################
    // Widgets
    // ############################################################

    @Override
    public void onWidgetListChanged(WidgetManager widgetManager, ArrayList<Bundle> widgetList) {
        // Both widget callbacks only forward the change as a local broadcast built from the
        // manager's current state.
        broadcastWidgetListChanged();
    }


    @Override
    public void onWidgetSelected(WidgetManager widgetManager, Bundle widget, int position) {
        broadcastWidgetChanged();
    }


    public WidgetManager getWidgetManager() {
        return mWidgetManager;
    }


    private ArrayList<Bundle> createWidgetList() {
        // Later groups follow earlier ones, so app widgets always take the first positions.
        ArrayList<Bundle> widgetList = new ArrayList<>();

        // Add static widgets. These are from the application.
        // e.g. 'Settings', ...
        ArrayList<Bundle> appWidgetList = getAppWidgetList();
        if (appWidgetList != null && !appWidgetList.isEmpty()) {
            widgetList.addAll(appWidgetList);
        }

        // Add 'station' widgets after the app widgets.
        // e.g. 'Now Playing', 'Favourites', ...
        ArrayList<Bundle> stationWidgetList = getStationWidgetList();
        if (stationWidgetList != null && !stationWidgetList.isEmpty()) {
            widgetList.addAll(stationWidgetList);
        }

        ArrayList<Bundle> debugWidgetList = getDebugWidgetList();
        if (debugWidgetList != null && !debugWidgetList.isEmpty()) {
            widgetList.addAll(debugWidgetList);
        }

        return widgetList;
    }


    private void broadcastWidgetListChanged() {
        Intent intent = new Intent(ACTION_WIDGET_LIST_CHANGED);
        intent.putExtra(EXTRA_WIDGET_LIST, mWidgetManager.getWidgetList());
        mLocalBroadcastManager.sendBroadcast(intent);
    }


    private void broadcastWidgetChanged() {
        Intent intent = new Intent(ACTION_WIDGET_CHANGED);
        intent.putExtra(EXTRA_WIDGET, mWidgetManager.getSelectedWidget());
        mLocalBroadcastManager.sendBroadcast(intent);
    }

    // ############################################################
    // Cue points
    // ############################################################

    private void parseCuePointHistoryAsync(Bundle station) {
        if (mCuePointHistory == null) {
            mCuePointHistory = new CuePointHistory();
            mCuePointHistory.setListener(this);
            // Configured once: only the single newest cue point of type "track" is requested.
            // Later calls change only the mount.
            mCuePointHistory.setMaxItems(1);
            mCuePointHistory.setCueTypeFilter("track");
        }

        String mount = station.getString("Mount");
        mCuePointHistory.setMount(mount);
        mCuePointHistory.request();
    }


    // ############################################################
    // CuePointHistory.CuePointHistoryListener interface
    // ############################################################

    @Override
    public void onCuePointHistoryReceived(CuePointHistory cuePointHistory, List<Bundle> cuePointList) {

        // An empty or null list leaves the station's flags as they were and sends no broadcast.
        if (mStation != null && cuePointList != null && !cuePointList.isEmpty()) {

            // Set that the station has song history
            mStation.putBoolean("HasSongHistory", true);

            // Set whether the station has a now playing URL
            Bundle newestCuePoint = cuePointList.get(0);
            String npeUrl = newestCuePoint.getString("track_nowplaying_url");
            // "HasNpe" is true only when the newest cue point has a non-empty now-playing URL.
            mStation.putBoolean("HasNpe", !TextUtils.isEmpty(npeUrl));

            // Broadcast
            broadcastStationUpdated();
        }
    }


    @Override
    public void onCuePointHistoryFailed(CuePointHistory cuePointHistory, int loadingErrorId) {
    }


    // ############################################################
    // Player Service
    // ############################################################

    private void bindPlayerService() {
        // BIND_AUTO_CREATE creates the service if it is not already running.
        mPlayerServiceBound = bindService(new Intent(this, PlayerService.class), mPlayerConnection, BIND_AUTO_CREATE);
    }


    private void unbindPlayerService() {
        if (mPlayerServiceBound) {
            unbindService(mPlayerConnection);
            mPlayerServiceBound = false;
        }
    }

    // Tracks the connection with the player service
    private final ServiceConnection mPlayerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to the service's local binder type, which gives direct access to
            // the service object.
            PlayerService.LocalBinder binder = (PlayerService.LocalBinder) service;
            mPlayerService = binder.getService();
            mPlayerServiceBound = true;
        }


        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clearing the reference makes onBackPressed fall back to the normal back behaviour.
            mPlayerServiceBound = false;
            mPlayerService = null;
        }
    };

    // ############################################################
    // Tracking Service
    // ############################################################

    private GoogleAnalyticsTracker getGoogleAnalyticsTracker(){
        // Returns null while the tracking service is not connected.
        if (mTrackingService != null){
            return mTrackingService.getGoogleAnalyticsTracker();
        }

        return null;
    }

    private void bindTrackingService() {
        mTrackingServiceBound = bindService(new Intent(this, TrackingService.class), mTrackingServiceConnection, BIND_AUTO_CREATE);
    }


    private void unbindTrackingService() {
        if (mTrackingServiceBound) {
            unbindService(mTrackingServiceConnection);
            mTrackingServiceBound = false;
        }
        // Clearing the tracker makes any pending delayed launch event, and any later send call, do
        // nothing.
        mGoogleAnalyticsTracker = null;
    }

    // Tracks the connection with the tracking service
    private final ServiceConnection mTrackingServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            TrackingService.TrackingServiceBinder binder = (TrackingService.TrackingServiceBinder) service;
            mTrackingService = binder.getService();
            mTrackingServiceBound = true;
            // Before loading has finished, the tracker is left unset; onAppLoadingFinished picks
            // it up instead.
            if (mAppLoadingFinished) {
                mGoogleAnalyticsTracker = getGoogleAnalyticsTracker();
            }
        }


        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the service reference and the bound flag are cleared; a tracker obtained
            // earlier stays in mGoogleAnalyticsTracker.
            mTrackingServiceBound = false;
            mTrackingService = null;
        }
    };

}
