/*
 * A bound service that owns a list of analytics trackers and passes app events on to them.
 * onCreate registers one local-broadcast receiver for six actions. Each broadcast goes to a
 * private handler, which forwards the event to every tracker in mTrackers. The list is rebuilt
 * only when the app-config broadcast arrives: the old trackers are released and new ones are built
 * from the config bundle. Until then, every other event meets an empty list and does nothing.
 * Bound clients reach the trackers through TrackingServiceBinder, and onDestroy unregisters the
 * receiver and then releases all trackers.
 */
package com.brivalor.tritonapp.tracking;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivalor.util.Assert;
import com.brivalor.util.Debug;
import com.brivalor.util.Log;

import java.util.ArrayList;

/**
 * Track activities in the app.
 */
public class TrackingService extends Service
{
    private static final String TAG = Log.makeTag("TrackingService");

    /**
     * One binder instance is shared by every client that binds; its getService returns this
     * service.
     */
    private final IBinder mBinder = new TrackingServiceBinder();
    /**
     * Rebuilt in onAppConfigChanged and emptied in onDestroy. It is read both by the broadcast
     * handlers and by the accessors that bound clients call.
     */
    private final ArrayList<Tracker> mTrackers = new ArrayList<>();
    /**
     * Set in onCreate and used for both registration and unregistration, so it must be assigned
     * before registerReceiver runs.
     */
    private LocalBroadcastManager mLocalBroadcastManager;


    //###############################################################################################
    // AOSP CALLBACKS
    //###############################################################################################
    @Override
    public void onCreate()
    {
        super.onCreate();
        Log.v(TAG, "Service started.");

        // Must come before registerReceiver, which dereferences this field.
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        registerReceiver();
    }


    /**
     * Unregisters first so no broadcast can reach a tracker while the trackers are being released.
     */
    @Override
    public void onDestroy()
    {
        // Unregister
        unregisterReceiver();

        // Release tracker
        for (Tracker tracker : mTrackers) {
            tracker.release();
        }
        // After clearing, both accessors return null.
        mTrackers.clear();

        Log.v(TAG, "Service stopped.");
        super.onDestroy();
    }


    @Override
    public IBinder onBind(Intent intent)
    {
        return mBinder;
    }


    //###############################################################################################
    // TRACKER ACCESSORS
    //###############################################################################################
    public NielsenTracker getNielsenTracker()
    {
        // Return the first Nielsen tracker found
        for (Tracker tracker : mTrackers) {
            // instanceof also matches subclasses. Trackers are added in a fixed order, the
            // config-gated one first, so this returns the earliest match.
            if (tracker instanceof NielsenTracker) {
                return (NielsenTracker)tracker;
            }
        }

        // Nielsen tracker not found
        return null;
    }


    public GoogleAnalyticsTracker getGoogleAnalyticsTracker()
    {
        // Return the first Google Analytics tracker found
        for (Tracker tracker : mTrackers) {
            // This tracker is added on every config broadcast, so after the first one the result
            // is non-null until onDestroy.
            if (tracker instanceof GoogleAnalyticsTracker) {
                return (GoogleAnalyticsTracker)tracker;
            }
        }

        // Google Analytics tracker not found
        return null;
    }


    //###############################################################################################
    // BROADCAST RECEIVER
    //###############################################################################################
    private final BroadcastReceiver mReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A null intent is ignored.
            if (intent != null) {
                // Each case matches one action added in registerReceiver; getAction is read again
                // for the default branch.
                switch (intent.getAction()) {
                    case "com.brivalor.playerservice.ACTION_PLAYER_STATE_CHANGED":
                        onPlayerStateChanged(intent);
                        break;

                    case "com.brivalor.playerservice.ACTION_SOURCE_CHANGED":
                        // getBundleExtra returns null when the extra is absent, so either bundle
                        // may reach the trackers as null.
                        Bundle stationInfo = intent.getBundleExtra("com.brivalor.extra.station");
                        Bundle podcastInfo = intent.getBundleExtra("com.brivalor.extra.podcast");
                        onPlayerSourceChanged(stationInfo, podcastInfo);
                        break;

                    case "com.brivalor.action.APP_CONFIG_CHANGED":
                        onAppConfigChanged(intent);
                        break;

                    case "com.brivalor.action.STATION_CHANGED":
                        onStationChanged(intent);
                        break;

                    case "com.brivalor.action.WIDGET_CHANGED":
                        onWidgetSelected(intent);
                        break;

                    case "com.brivalor.alarm.ACTION_ENABLED":
                        onAlarmEnabled();
                        break;

                    default:
                        // The filter admits only the six actions above, so this branch runs only
                        // if the case list and the filter list fall out of step. Keep both lists
                        // in sync when adding an action.
                        Assert.failUnhandledValue(TAG, intent.getAction());
                        break;
                }
            }
        }
    };


    private void registerReceiver()
    {
        // Construct intent filter
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.brivalor.playerservice.ACTION_PLAYER_STATE_CHANGED");
        intentFilter.addAction("com.brivalor.playerservice.ACTION_SOURCE_CHANGED");
        intentFilter.addAction("com.brivalor.action.APP_CONFIG_CHANGED");
        intentFilter.addAction("com.brivalor.action.STATION_CHANGED");
        intentFilter.addAction("com.brivalor.action.WIDGET_CHANGED");
        intentFilter.addAction("com.brivalor.alarm.ACTION_ENABLED");
        // LocalBroadcastManager delivers only broadcasts sent inside this app's process.
        mLocalBroadcastManager.registerReceiver(mReceiver, intentFilter);
    }


    private void unregisterReceiver()
    {
        mLocalBroadcastManager.unregisterReceiver(mReceiver);
    }


    //###############################################################################################
    // SERVICE LISTENER
    //###############################################################################################
    private void onAppConfigChanged(Intent intent)
    {
        // The handler dereferences this bundle directly, so the broadcast must carry the config
        // extra.
        Bundle appConfig = intent.getBundleExtra("com.brivalor.intent.extra.APP_CONFIG");

        // Release the tracking engines of the previous config
        for (Tracker tracker : mTrackers) {
            // Old trackers are released before the list is cleared, so none is dropped while still
            // holding its resources.
            tracker.release();
        }
        mTrackers.clear();

        // Instantiate the tracking engines
        Bundle nlsnCfg = appConfig.getBundle("Nielsen");
        // The key checked depends on the build mode. In debug mode the tracker is created only if
        // nlsnCfg has a non-null "DebugAppId"; otherwise "ReleaseAppId" is checked.
        if ((nlsnCfg != null) && (nlsnCfg.getString(Debug.isDebugMode() ? "DebugAppId" : "ReleaseAppId") != null)) {
            NielsenTracker nielsenTracker = new NielsenTracker(this, nlsnCfg);
            mTrackers.add(nielsenTracker);
        }

        // Added on every config broadcast. The ID is passed as-is, so if the key is absent
        // getString yields null and the tracker receives null.
        GoogleAnalyticsTracker googleAnalyticsTracker = new GoogleAnalyticsTracker(this, appConfig.getString("GoogleAnalyticsID"));
        mTrackers.add(googleAnalyticsTracker);

        // Stop the service if there's no tracker used.
        if (mTrackers.isEmpty()) {
            stopSelf();
        }
    }


    private void onPlayerStateChanged(Intent intent)
    {
        // Defaults to 0 when the intent has no state extra.
        int playerState = intent.getIntExtra("com.brivalor.extra.state", 0);
        for (Tracker tracker : mTrackers) {
            tracker.onPlayerStateChanged(playerState);
        }
    }


    private void onPlayerSourceChanged(Bundle station, Bundle podcast)
    {
        for (Tracker tracker : mTrackers) {
            tracker.onPlayerSourceChanged(station, podcast);
        }
    }


    private void onWidgetSelected(Intent intent)
    {
        Bundle widget = intent.getBundleExtra("com.brivalor.intent.extra.WIDGET");
        // If the widget extra is missing, no tracker is notified.
        if (widget != null) {
            for (Tracker tracker : mTrackers) {
                tracker.onWidgetSelected(widget);
            }
        }
    }


    private void onStationChanged(Intent intent)
    {
        Bundle station = intent.getBundleExtra("com.brivalor.intent.extra.STATION");
        // If the station extra is missing, the event is dropped.
        if (station != null) {
            for (Tracker tracker : mTrackers) {
                tracker.onStationChanged(station);
            }
        }
    }


    private void onAlarmEnabled()
    {
        for (Tracker tracker : mTrackers) {
            tracker.onAlarmEnabled();
        }
    }


    //###############################################################################################
    // BIND
    //###############################################################################################
    public class TrackingServiceBinder extends Binder
    {
        public TrackingService getService()
        {
            // Returns the outer instance, so a client bound in the same process can call the
            // tracker accessors directly.
            return TrackingService.this;
        }
    }
}
