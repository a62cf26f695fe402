/*
 * Sends Google Analytics hits for app launches, menu selections, station picks, player controls,
 * errors, sharing and alarms, and manages the user's opt-out. The constructor builds the GA
 * tracker, restores the stored opt-out into the SDK, turns on dry run for debuggable builds and
 * chains a crash reporter in front of the existing uncaught-exception handler. Each send method
 * checks the SDK's live opt-out flag, which the opt-out dialog changes through
 * saveGoogleAnalyticsPreference. The station name set by the two station callbacks is shared state
 * read by onPlayerStateChanged, and release must be the last call because the other methods use
 * the cleared fields without null checks.
 */
package com.brivalor.tritonapp.tracking;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.brivalor.player.MediaPlayer;
import com.brivalor.tritonapp.app.ApplicationUtil;
import com.brivalor.util.Log;

import java.util.Locale;
import java.util.Random;

/**
 * Make Google Analytics reporting.
 */
public class GoogleAnalyticsTracker implements Tracker {
    /**
     * Boolean key holding the stored opt-out; its absence marks a user who has never answered the
     * dialog.
     */
    protected static final String TRACKING_PREF_KEY = "TrackingPreference";
    protected static final boolean BOOL_DEFAULT_OPT_OUT = false;
    private static final String TAG = Log.makeTag("GoogleAnalyticsTracker");
    private Context mContext;
    private com.google.android.gms.analytics.Tracker mGaTracker;
    private SharedPreferences mSharedPreferences;
    private String mStationName;

    /**
     * Constructor
     */
    public GoogleAnalyticsTracker(@NonNull Context context, @NonNull String trackingId) {
        mContext = context;
        initGoogleAnalytics(trackingId);
    }


    private void initGoogleAnalytics(String trackingId) {
        GoogleAnalytics googleAnalytics = GoogleAnalytics.getInstance(mContext);
        mGaTracker = googleAnalytics.newTracker(trackingId);
        mGaTracker.setAppName(ApplicationUtil.getName(mContext));
        mGaTracker.setAppVersion(ApplicationUtil.getVersionName(mContext));

        // The preferences file is named by TAG, and the static saver opens the same name, so both
        // must stay in step.
        mSharedPreferences = mContext.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        // With nothing stored the default false applies, so reporting is on until the user
        // declines.
        googleAnalytics.setAppOptOut(getGoogleAnalyticsOptOutPreference()); // The SDK doesn't keep it across launches

        // Set debug mode
        int applicationFlags = mContext.getApplicationInfo().flags;
        // Debuggable builds run the SDK in dry-run mode, so hits are built but not sent to the
        // service.
        googleAnalytics.setDryRun((applicationFlags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        enableSendingAllAppCrashes();
    }


    private void enableSendingAllAppCrashes() {
        // The reporter wraps the handler already installed, so a crash is reported and then passed
        // on to it.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionReporter(mGaTracker,
                Thread.getDefaultUncaughtExceptionHandler(), mContext));
    }


    private boolean getGoogleAnalyticsOptOutPreference() {
        return mSharedPreferences.getBoolean(TRACKING_PREF_KEY, BOOL_DEFAULT_OPT_OUT);
    }


    protected static void saveGoogleAnalyticsPreference(Context context, boolean optOut) {
        GoogleAnalytics.getInstance(context).setAppOptOut(optOut);
        SharedPreferences.Editor editor = context.getSharedPreferences(TAG, Context.MODE_PRIVATE).edit();
        editor.putBoolean(TRACKING_PREF_KEY, optOut);
        editor.apply();
    }


    private boolean isFirstLaunch() {
        return !mSharedPreferences.contains(TRACKING_PREF_KEY);
    }


    private boolean askAgain() {
        // Only users who declined are asked again, on one launch in ten: nextInt(10) yields 0 to 9
        // and only 0 passes.
        return getGoogleAnalyticsOptOutPreference() && (new Random().nextInt(10) < 1);
    }


    private void showDialog(@NonNull Activity activity) {
        try {
            GoogleAnalyticsOptOutDialog dlg = new GoogleAnalyticsOptOutDialog();
            // The cast requires the activity to be a FragmentActivity; showing after the activity
            // state is saved throws IllegalStateException, which is logged and the dialog skipped.
            dlg.show(((FragmentActivity) activity).getSupportFragmentManager(), "GoogleAnalyticsOptOutDialog");
        } catch (IllegalStateException e) {
            Log.w(TAG, "Exception: " + e);
        }
    }


    /**
     * Send an application launch GA event.
     */
    public void sendApplicationLaunch(@NonNull Activity activity) {
        // A launch that shows the dialog sends no launch event; the next launch without the dialog
        // does.
        if (isFirstLaunch() || askAgain()) {
            // Ask the user if he want to send anonymous usage data to Google Analytics
            showDialog(activity);
        } else {
            String modelName = Build.MANUFACTURER + " " + Build.MODEL;
            sendHitEvent("Application", modelName, "Launch");
        }
    }


    public void sendHitEvent(String category, String label, String action) {
        if (!hasOptOut()) {
            mGaTracker.send(new HitBuilders.EventBuilder()
                    .setLabel(label)
                    .setCategory(category)
                    .setAction(action)
                    .build());
        }
    }


    /**
     * @param screenName Screen name to send to GA
     */
    public void sendScreenView(String screenName) {
        if (!TextUtils.isEmpty(screenName) && !hasOptOut()) {
            // The screen name is set on the tracker itself, so it stays attached to later hits as
            // well.
            mGaTracker.setScreenName(screenName);
            mGaTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }


    public void sendErrorOccurred(String msg, boolean isFatal) {
        if (!hasOptOut()) {
            mGaTracker.send(new HitBuilders.ExceptionBuilder()
                    .setDescription(msg)
                    .setFatal(isFatal)
                    .build());
        }
    }


    public void sendSocialNetworkSharing(String network, String target) {
        if (!hasOptOut()) {
            mGaTracker.send(new HitBuilders.SocialBuilder()
                    .setAction("Share")
                    .setNetwork(network)
                    .setTarget(target)
                    .build());
        }
    }

    private boolean hasOptOut() {
        // Reads the SDK's in-memory flag rather than the preferences, so a choice made in the
        // dialog applies at once.
        return GoogleAnalytics.getInstance(mContext).getAppOptOut();
    }


    ///////////////////////////////////////////////////////
    // Tracker
    ///////////////////////////////////////////////////////
    @Override
    public void release() {
        mGaTracker = null;
        mSharedPreferences = null;
    }


    @Override
    public void onWidgetSelected(Bundle params) {
        if (params != null) {
            // The bundle must carry a valid string resource ID under "Label"; a missing key reads
            // as 0, which getString rejects with an exception.
            int labelResId = params.getInt("Label");
            String label = mContext.getResources().getString(labelResId);

            String widgetClass = params.getString("Class");
            sendHitEvent("MainMenu", widgetClass, "Widget");
            sendScreenView(label);
        }
    }


    @Override
    public void onStationChanged(Bundle params) {
        if (params != null) {
            params.getString("Mount");
            // Stored as given, unlike onPlayerSourceChanged, which normalizes; player events use
            // whichever was set last.
            mStationName = params.getString("Id");

            sendHitEvent("Stations", mStationName, "Select");
        }
    }


    @Override
    public void onAlarmEnabled() {
        sendHitEvent("MainMenu", "Alarm", "Alarm Settings");
    }


    public void sendAlarmExecuted() {
        sendHitEvent("MainMenu", "Alarm", "Alarm Executed");
    }


    @Override
    public void onPlayerStateChanged(int state) {
        // Left empty for other states, which the check below turns into no event.
        String action = "";
        switch (state) {
            case MediaPlayer.STATE_PLAYING:
                Log.d(TAG, "onPlayerStateChanged: PLAYING");
                action = "Play";
                break;

            case MediaPlayer.STATE_ERROR:
                Log.d(TAG, "onPlayerStateChanged: ERROR");
                action = "Player Error";
                break;

            case MediaPlayer.STATE_STOPPED:
                Log.d(TAG, "onPlayerStateChanged: STOPPED");
                action = "Stop";
                break;
        }

        // No event is sent until one of the station callbacks has supplied a name.
        if (!TextUtils.isEmpty(mStationName) && !TextUtils.isEmpty(action)) {
            sendHitEvent("Controls", mStationName, action);
        }
    }


    @Override
    public void onPlayerSourceChanged(Bundle stationParams, Bundle podcastParams) {
        if (stationParams != null) {
            mStationName = stationParams.getString("Id");
            mStationName = normalizeStation(mStationName);
        }
    }


    /**
     * Trims and upper-cases with a fixed English locale, rejects results of three characters or
     * fewer, and inserts a dash before a trailing AM or FM: " kabcfm " gives "KABCFM", length 6,
     * then "KABC-FM"; "WXYZ-AM" is returned as is; "ABC" gives null.
     */
    private static String normalizeStation(String stationName) {
        if (stationName == null) {
            return null;
        }

        // Remove spaces around the station name
        String stationTmp = stationName.trim().toUpperCase(Locale.ENGLISH);
        int len = stationTmp.length();

        // A station name has a minimum of 4 characters
        if (len <= 3) {
            return null;
        }

        // Replace "XXXXAM" by "XXXX-AM" or "XXXXFM" by "XXXX-FM"
        if (stationTmp.endsWith("-AM") || stationTmp.endsWith("-FM")) {
            return stationTmp;
        }
        if (stationTmp.endsWith("AM") || stationTmp.endsWith("FM")) {
            // For "FOAM", length 4, this yields "FO" + "-" + "AM", so any four-letter name ending
            // in AM or FM is split too.
            stationTmp = stationTmp.substring(0, len - 2) + "-" + stationTmp.substring(len - 2, len);
        }

        return stationTmp;
    }
}
