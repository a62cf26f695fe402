/*
 * Runs a one-shot sleep timer. ACTION_ENABLE arms an AlarmManager alarm a delay ahead on the
 * elapsed-realtime clock, ACTION_DISABLE cancels it, and ACTION_SYNC reports the current state to
 * a ResultReceiver. The target time and the last delay live in two fields that onCreate reads from
 * SharedPreferences and onDestroy writes back, so they outlive each short-lived IntentService
 * instance. When the alarm fires, SleepReceiver sends ACTION_DISABLE back to the service and
 * raises ACTION_EXECUTED. Enabling raises ACTION_ENABLED and disabling raises ACTION_DISABLED, and
 * every broadcast and reply carries the bundle built by createExtras, which isSleepEnabled reads.
 */
package com.brivalor.tritonapp.alarm;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.os.SystemClock;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivalor.util.Assert;
import com.brivalor.util.Debug;
import com.brivalor.util.Log;

public class SleepService extends IntentService {
    public static final String ACTION_ENABLE = "com.brivalor.sleep.ACTION_ENABLE";
    public static final String ACTION_DISABLE = "com.brivalor.sleep.ACTION_DISABLE";
    public static final String ACTION_ENABLED = "com.brivalor.sleep.ACTION_ENABLED";
    public static final String ACTION_DISABLED = "com.brivalor.sleep.ACTION_DISABLED";
    public static final String ACTION_EXECUTED = "com.brivalor.sleep.ACTION_EXECUTED";
    public static final String ACTION_SYNC = "com.brivalor.sleep.ACTION_SYNC";
    public static final String EXTRA_DELAY = "com.brivalor.extra.delay";
    public static final String EXTRA_RESULT = "com.brivalor.extra.result";
    public static final String EXTRA_ELAPSED_REALTIME = "com.brivalor.extra.elapsed_realtime";
    public static final String EXTRA_RESET_DELAY = "com.brivalor.extra.reset_delay";

    private static final String TAG = Log.makeTag("SleepService");
    private static final String PREF_ELAPSED_REALTIME = "ElapsedRealtime";
    private static final String PREF_RESET_DELAY_MILLIS = "DefaultDelay";
    public static final long DEFAULT_DELAY_MILLIS = 15 * 60 * 1000; // 15 min by default

    /**
     * Target time on the SystemClock.elapsedRealtime clock at which sleep runs; it is 0 while
     * sleep is disabled, so isSleepEnabled reads it as off.
     */
    private long mElapsedRealtime;
    /**
     * Delay last passed with ACTION_ENABLE, reused by later enables that carry no positive delay;
     * it starts at DEFAULT_DELAY_MILLIS when nothing was saved.
     */
    private long mResetDelayMillis;


    /**
     * Target of the alarm's PendingIntent; the intent it receives holds the extras captured when
     * the alarm was armed.
     */
    public static class SleepReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "Executing sleep.");

            // Stop the service
            Intent intentDisable = new Intent(context, SleepService.class);
            // Disabling through the service resets the persisted target to 0 and sends
            // ACTION_DISABLED by the same path as a user cancel.
            intentDisable.setAction(ACTION_DISABLE);
            context.startService(intentDisable);

            // Raise the event for the UI
            broadcastSleepCompleted(context, intent);
        }


        private void broadcastSleepCompleted(Context context, Intent intent) {
            Intent intentReply = new Intent();
            intentReply.setAction(ACTION_EXECUTED);
            // Forwards the armed alarm's target time and delay, so listeners see the values from
            // when it was enabled rather than the reset ones.
            intentReply.putExtras(intent.getExtras());
            LocalBroadcastManager.getInstance(context).sendBroadcast(intentReply);
        }
    }


    public SleepService() {
        // The name is given to IntentService's worker thread, on which intents are handled one at
        // a time.
        super(TAG);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        Log.v(TAG, "Service started.");

        // Loads the state
        SharedPreferences prefs = getSharedPreferences(TAG, Context.MODE_PRIVATE);
        // A missing value gives 0, which reads as disabled.
        mElapsedRealtime = prefs.getLong(PREF_ELAPSED_REALTIME, 0);
        mResetDelayMillis = prefs.getLong(PREF_RESET_DELAY_MILLIS, DEFAULT_DELAY_MILLIS);
    }


    @Override
    public void onDestroy() {
        Log.v(TAG, "Service stopped.");

        // Save the state
        SharedPreferences.Editor editor = getSharedPreferences(TAG, Context.MODE_PRIVATE).edit();
        editor.putLong(PREF_ELAPSED_REALTIME, mElapsedRealtime);
        editor.putLong(PREF_RESET_DELAY_MILLIS, mResetDelayMillis);
        // apply writes to disk asynchronously but updates the in-memory preferences at once, so
        // the next onCreate already sees these values.
        editor.apply();

        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();

        // Only the three actions below are handled; any other goes to Assert.failUnhandledValue.
        switch (action) {
            case ACTION_SYNC:
                processSync(intent);
                break;

            case ACTION_ENABLE:
                processEnable(intent);
                break;

            case ACTION_DISABLE:
                processDisable();
                break;

            default:
                Assert.failUnhandledValue(TAG, action);
        }
    }


    /**
     * True only while the bundle's target lies in the future; a null bundle, a missing key (read
     * as 0) or a passed target all give false. Example: a target of 1,600,000 ms with the clock at
     * 1,500,000 ms gives true.
     */
    public static boolean isSleepEnabled(Bundle bundle) {
        if (bundle == null) {
            return false;
        }

        long elapsedRealtime = bundle.getLong(EXTRA_ELAPSED_REALTIME);
        return elapsedRealtime > SystemClock.elapsedRealtime();
    }


    private void broadcastAction(String action, Bundle bundle) {
        Intent intentReply = new Intent();
        intentReply.setAction(action);
        intentReply.putExtras(bundle);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intentReply);
    }


    private void processSync(Intent intent) {
        ResultReceiver resultReceiver = intent.getParcelableExtra(EXTRA_RESULT);
        if (resultReceiver != null) {
            // Replies with result code 0 and the current state; nothing is sent when the caller
            // supplied no receiver.
            resultReceiver.send(0, createExtras());
        }
    }


    private void processEnable(Intent intent) {
        // A missing or non-positive delay keeps the stored one. Example: a delay of 600,000 at
        // clock 1,000,000 gives target 1,600,000, and later enables without a delay use 600,000
        // again.
        long delayMillis = intent.getLongExtra(EXTRA_DELAY, 0);
        if (delayMillis > 0) {
            mResetDelayMillis = delayMillis;
        }

        // Creates the alarm intent
        mElapsedRealtime = SystemClock.elapsedRealtime() + mResetDelayMillis;
        Bundle extras = createExtras();
        PendingIntent pendingIntent = createSleepReceiverPendingIntent(extras);

        // Enable the alarm
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME is a non-wakeup type, so while the device sleeps the alarm is delivered
        // when it next wakes. Re-enabling replaces the earlier alarm because the PendingIntent
        // matches it.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME, mElapsedRealtime, pendingIntent);

        // Broadcast the state of the alarm
        broadcastAction(ACTION_ENABLED, extras);

        if (Debug.isDebugMode()) {
            // Whole seconds by integer division, e.g. 900,000 ms logs 900 sec.
            long delaySeconds = mResetDelayMillis != 0 ? mResetDelayMillis / 1000 : 0;
            Log.i(TAG, "Enabled sleep in " + delaySeconds + " sec.");
        }
    }


    private void processDisable() {
        // Cleared before the extras are built, so the ACTION_DISABLED broadcast carries 0 and
        // reads as off.
        mElapsedRealtime = 0;

        // Creates the intent
        Bundle extras = createExtras();
        PendingIntent pendingIntent = createSleepReceiverPendingIntent(extras);

        // Cancel the alarm
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // The cancel still matches the armed alarm because PendingIntent identity uses the target
        // component and request code, not the extras, which differ here.
        alarmManager.cancel(pendingIntent);

        // Broadcast the state of the alarm
        broadcastAction(ACTION_DISABLED, extras);

        Log.i(TAG, "Sleep disabled");
    }


    private Bundle createExtras() {
        Bundle bundle = new Bundle();
        bundle.putLong(EXTRA_ELAPSED_REALTIME, mElapsedRealtime);
        bundle.putLong(EXTRA_RESET_DELAY, mResetDelayMillis);
        return bundle;
    }


    private PendingIntent createSleepReceiverPendingIntent(Bundle extras) {
        Intent intent = new Intent(this, SleepReceiver.class);
        intent.putExtras(extras);
        // Request code 0 and a single component give one shared PendingIntent; FLAG_UPDATE_CURRENT
        // replaces its extras with the new state on each call.
        return PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
