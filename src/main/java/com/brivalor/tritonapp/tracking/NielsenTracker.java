/*
 * Reports live radio listening to the Nielsen app SDK. Construction builds a JSON config from the
 * debug or release app ID and sfcode in the params bundle and creates the SDK with this object as
 * its event notifier. onPlayerSourceChanged stores the broadcaster, normalized station name and
 * type only when a station without a podcast is the source. A later PLAYING state then calls play
 * and loadMetadata once and starts a Handler timer that reports the playhead every two seconds;
 * STOPPED, ERROR, a non-station source or release stop both. The mStarted and mTimerEnabled flags
 * keep start and stop from repeating.
 */
package com.brivalor.tritonapp.tracking;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;

import com.nielsen.app.sdk.AppSdk;
import com.nielsen.app.sdk.IAppNotifier;
import com.brivalor.player.MediaPlayer;
import com.brivalor.tritonapp.app.ApplicationUtil;
import com.brivalor.util.Assert;
import com.brivalor.util.Debug;
import com.brivalor.util.Log;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Nielsen integration.
 */
public class NielsenTracker implements Tracker, IAppNotifier {
    public static final String TAG = Log.makeTag("Tracking-Nielsen");
    public static final String ARG_RELEASE_APP_ID = "ReleaseAppId";
    public static final String ARG_RELEASE_SF_CODE = "ReleaseSfCode";
    public static final String ARG_DEBUG_APP_ID = "DebugAppId";
    public static final String ARG_DEBUG_SF_CODE = "DebugSfCode";
    private static final int PLAYHEAD_POSITION_PERIOD = 2000; // milliseconds
    /**
     * Created on the constructing thread's looper, so the constructor must run on a thread that
     * has one; the timer runs there too.
     */
    private final Handler mHandler = new Handler();
    /**
     * Wall-clock time is captured once, then advanced by elapsedRealtime in getTimestamp, so later
     * clock changes do not move the reported playhead.
     */
    private final long INIT_TIMESTAMP = System.currentTimeMillis();
    private final long INIT_ELAPSED = SystemClock.elapsedRealtime();
    private final Runnable mTimer = new Runnable() {
        @Override
        public void run() {
            if (mNielsenSdk != null) {
                long position = getTimestamp() / 1000; // To sec
                Log.i(TAG, "setPlayheadPosition: " + position);
                mNielsenSdk.setPlayheadPosition(position);
            }

            // The timer reposts itself unconditionally; only removeCallbacks in stopTimer ends the
            // loop.
            mHandler.postDelayed(this, PLAYHEAD_POSITION_PERIOD);
        }
    };
    private boolean mStarted, mTimerEnabled;
    private AppSdk mNielsenSdk;
    private String mBroadcaster;
    private String mStationName;
    private int mStationType;
    private boolean mPlayerStationMode;


    ///////////////////////////////////////////////////////
    // Public methods
    ///////////////////////////////////////////////////////

    /**
     * Constructor.
     *
     * @param context Application context.
     * @param params  Init parameters map.
     */
    NielsenTracker(Context context, Bundle params) {
        initNielsenSdk(context, params);
    }


    @Override
    public void onWidgetSelected(Bundle params) {
    }


    @Override
    public void onStationChanged(Bundle params) {
    }


    @Override
    public void onAlarmEnabled() {
    }

    @Override
    public void onPlayerStateChanged(int state) {
        switch (state) {
            case MediaPlayer.STATE_PLAYING:
                Log.d(TAG, "onPlayerStateChanged: PLAYING");
                startTracker();
                break;

            case MediaPlayer.STATE_ERROR:
                Log.d(TAG, "onPlayerStateChanged: ERROR");
                stopTracker();
                break;

            case MediaPlayer.STATE_STOPPED:
                Log.d(TAG, "onPlayerStateChanged: STOPPED");
                stopTracker();
                break;
        }
    }


    @Override
    public void onPlayerSourceChanged(Bundle stationParams, Bundle podcastParams) {
        // A podcast bundle, or no station bundle, means non-station mode, which ends any running
        // measurement.
        mPlayerStationMode = stationParams != null && podcastParams == null;

        if (mPlayerStationMode) {
            mBroadcaster = stationParams.getString("Broadcaster");
            mStationName = stationParams.getString("Id");
            // Defaults to 1 when the bundle has no "NielsenType".
            mStationType = stationParams.getInt("NielsenType", 1);

            mStationName = normalizeStation(mStationName);
            if (TextUtils.isEmpty(mBroadcaster)) {
                mBroadcaster = "unknown";
            }
        } else {
            stopTracker();
        }
    }


    @Override
    public void release() {
        stopTracker();
        mNielsenSdk = null;
    }


    ///////////////////////////////////////////////////////
    // IAppNotifier
    ///////////////////////////////////////////////////////
    @Override
    public void onAppSdkEvent(long timestampEpoch, int code, String message) {
        Log.i(TAG, "onEvent: " + code + " - " + message);
    }


    public AppSdk getNielsenSdk() {
        return mNielsenSdk;
    }


    /**
     * Inform Nielsen SDK with the user's opt-out response.
     *
     * @param url User response
     */
    public void applyOptOutResponse(String url) {
        if (mNielsenSdk != null) {
            Log.i(TAG, "userOptOut: " + url);
            // Expects the user's response URL; ignored if SDK creation failed.
            mNielsenSdk.userOptOut(url);
        }
    }


    ///////////////////////////////////////////////////////
    // Private methods
    ///////////////////////////////////////////////////////
    private void initNielsenSdk(Context context, Bundle params) {
        String appId;
        String sfCode;

        // Debug mode picks the debug app ID and sfcode; a missing sfcode falls back to a fixed
        // default for each mode.
        if (Debug.isDebugMode()) {
            appId = params.getString(ARG_DEBUG_APP_ID);
            sfCode = params.getString(ARG_DEBUG_SF_CODE);
            if (TextUtils.isEmpty(sfCode)) {
                sfCode = "uat-cert";
            }
        } else {
            appId = params.getString(ARG_RELEASE_APP_ID);
            sfCode = params.getString(ARG_RELEASE_SF_CODE);
            if (TextUtils.isEmpty(sfCode)) {
                sfCode = "drm";
            }
        }

        // Create the JSON configuration object
        JSONObject configJson = new JSONObject();
        try {
            configJson.put("appId", appId);
            configJson.put("appName", context.getPackageName());
            configJson.put("appVersion", ApplicationUtil.getVersionName(context));
            configJson.put("sfcode", sfCode);
        } catch (JSONException e) {
            // On failure the SDK field stays null, so every later SDK call in this class is
            // skipped.
            Assert.fail(TAG, e);
            return;
        }

        Log.i(TAG, "Init: " + configJson);
        mNielsenSdk = AppSdk.getInstance(context, configJson.toString(), this);

        // A null instance or an invalid SDK is only logged; the instance, if any, is still kept.
        if (mNielsenSdk != null && AppSdk.isValid()) {
            Log.i(TAG, "AppSdk created:");
            Log.i(TAG, "    nielsenId:           " + mNielsenSdk.getNielsenId());
            Log.i(TAG, "    deviceId:            " + mNielsenSdk.getDeviceId());
            Log.i(TAG, "    userOptOutURLString: " + mNielsenSdk.userOptOutURLString());
            Log.i(TAG, "    meterVersion:        " + AppSdk.getMeterVersion());
        } else {
            Log.e(TAG, "Failed creating AppSdk");
        }
    }


    private void startTracker() {
        // Playback is measured only in station mode, with an SDK, a station name that survived
        // normalization (names of three characters or fewer become null) and no measurement
        // already running.
        if (mPlayerStationMode && mNielsenSdk != null && mStationName != null && !mStarted) {
            mStarted = true;
            // JSONObject.quote adds the quotes and escapes, so a name like KABC-FM becomes
            // {"channelName":"KABC-FM"}.
            String stationName = "{\"channelName\":" + JSONObject.quote(mStationName) + "}";

            Log.i(TAG, "play: " + stationName);
            mNielsenSdk.play(stationName);

            // The station type is written as a quoted string, e.g. "stationType":"1"; the
            // broadcaster falls back to "unknown" in onPlayerSourceChanged.
            String adMetadata =
                    "{" +
                            "\"provider\":" + JSONObject.quote(mBroadcaster) + ", " +
                            "\"assetid\":" + JSONObject.quote(mStationName) + ", " +
                            "\"type\":\"radio\", " +
                            "\"dataSrc\":\"cms\", " +
                            "\"stationType\":\"" + mStationType + "\"" +
                            "}";

            Log.i(TAG, "loadMetadata: " + adMetadata);
            mNielsenSdk.loadMetadata(adMetadata);

            startTimer();
        }
    }


    private void stopTracker() {
        // The timer stops even when no measurement was started.
        stopTimer();
        if (mNielsenSdk != null && mStarted) {
            Log.i(TAG, "stop");
            mStarted = false;
            mNielsenSdk.stop();
        }
    }


    /**
     * Same rules as the Google Analytics tracker's normalizer: " wxyzam " becomes "WXYZ-AM", and
     * three characters or fewer give null.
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
            stationTmp = stationTmp.substring(0, len - 2) + "-" + stationTmp.substring(len - 2, len);
        }

        return stationTmp;
    }


    private long getTimestamp() {
        // Example: created at wall time 1,000,000 ms with elapsed 500 ms; at elapsed 2,500 this
        // returns 1,002,000 ms, which the timer reports as 1002 seconds.
        return INIT_TIMESTAMP + SystemClock.elapsedRealtime() - INIT_ELAPSED;
    }


    private void startTimer() {
        // Guards against posting a second copy of the runnable, which would double the report
        // rate.
        if (!mTimerEnabled && mNielsenSdk != null) {
            mTimerEnabled = true;
            // post without delay sends the first playhead at once; later ones follow every
            // PLAYHEAD_POSITION_PERIOD.
            mHandler.post(mTimer);
        }
    }


    private void stopTimer() {
        if (mTimerEnabled) {
            mTimerEnabled = false;
            mHandler.removeCallbacks(mTimer);
        }
    }
}
