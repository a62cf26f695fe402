package com.brivalor.tritonapp.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.ResultReceiver;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivalor.tritonapp.app.ApplicationUtil;
import com.brivalor.util.Assert;
import com.brivalor.util.Log;

import java.util.Calendar;

/**
 * Alarm service handling all alarm related functions.
 */
public class AlarmService extends JobIntentService {

    /**
     * JobIntentService expects one fixed job id per service class, and every enqueueWork call here
     * passes this one.
     */
    public static final int JOB_ID = 1;

    /**     Alarm enabled/disabled changed.             */
    public static final String ACTION_ENABLED = "com.brivalor.alarm.ACTION_ENABLED";
    public static final String ACTION_DISABLED = "com.brivalor.alarm.ACTION_DISABLED";

    /**     Alarm time changed.                         */
    public static final String ACTION_TIME_CHANGED = "com.brivalor.alarm.ACTION_TIME_CHANGED";

    /**     Alarm service commands.                     */
    public static final String ACTION_DISABLE = "com.brivalor.alarm.ACTION_DISABLE";
    public static final String ACTION_ENABLE = "com.brivalor.alarm.ACTION_ENABLE";
    public static final String ACTION_SET_TIME = "com.brivalor.alarm.ACTION_SET_TIME";
    public static final String ACTION_SNOOZE = "com.brivalor.alarm.ACTION_SNOOZE";
    public static final String ACTION_SYNC = "com.brivalor.alarm.ACTION_SYNC";

    /**
     * Private because only BootCompletedReceiver sends it. It re-registers the stored alarm
     * without changing state or broadcasting.
     */
    private static final String ACTION_RESTORE = "com.brivalor.alarm.ACTION_RESTORE";

    public static final String EXTRA_BOOL_ENABLED = "com.brivalor.extra.bool.enabled";
    public static final String EXTRA_LONG_TIMESTAMP = "com.brivalor.extra.long.timestamp";
    public static final String EXTRA_RESULT_RECEIVER = "com.brivalor.extra.result_receiver";

    /**
     * Also names the SharedPreferences file, so changing it loses the saved enabled flag and time.
     */
    private static final String TAG = Log.makeTag("AlarmService");
    private static final String PREFS_ENABLED = "Enabled";
    private static final String PREFS_TIMESTAMP = "Timestamp";
    private static final int DEFAULT_ALARM_HOUR_OF_DAY = 7;

    /** Snooze delay, in minutes.   */
    public static final long SNOOZE_DELAY_MINUTES = 5;

    /** Snooze delay, in milliseconds.   */
    public static final long SNOOZE_DELAY_MILLIS = SNOOZE_DELAY_MINUTES * 60 * 1000;

    private AlarmManager mAlarmManager;
    private LocalBroadcastManager mLocalBroadcastManager;
    /**
     * mEnabled and mTimestamp are read in onCreate and written back only in onDestroy.
     */
    private boolean mEnabled;
    /**
     * Wall-clock epoch milliseconds, as passed to AlarmManager RTC_WAKEUP.
     */
    private long mTimestamp;


    /**
     * Called by the system when the service is first created.   Do not call this method directly.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        Log.v(TAG, "Service started");

        mAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Load the service properties.
        loadPrefs();
    }


    /**
     * Called by the system to notify a service that it is no longer used and is being removed.
     */
    @Override
    public void onDestroy() {
        Log.v(TAG, "Service stopped");

        // Save the service properties.
        savePrefs();

        super.onDestroy();
    }


    /**
     * Used to handle incoming intents.
     * @param intent The intent to handle.
     */
    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        // A switch on a null String throws NullPointerException, so every intent must carry an
        // action.
        switch (intent.getAction()) {
            case ACTION_SYNC:
                sync(intent);
                break;

            case ACTION_DISABLE:
                disableAlarm();
                break;

            case ACTION_ENABLE:
                enableAlarm();
                break;

            case ACTION_SET_TIME:
                setAlarmTime(intent);
                break;

            case ACTION_SNOOZE:
                snoozeAlarm();
                break;

            case ACTION_RESTORE:
                updateAlarmManager();
                break;

            default:
                Assert.failUnhandledValue(TAG, intent.getAction());
        }
    }


    /**
     * Enqueue work to this service.
     * @param context The application context calling this method.
     * @param intent The work to enqueue.
     */
    public static void enqueueWork(Context context, Intent intent) {
        // All callers share JOB_ID, so their work runs one item at a time in enqueue order.
        enqueueWork(context, AlarmService.class, JOB_ID, intent);
    }


    // ============================================================================================
    //  Preferences
    // ============================================================================================

    private void loadPrefs() {
        SharedPreferences prefs = getSharedPreferences(TAG, Context.MODE_PRIVATE);
        // With no saved prefs the alarm starts disabled, and a stored 0 means no time was saved.
        mEnabled = prefs.getBoolean(PREFS_ENABLED, false);
        mTimestamp = prefs.getLong(PREFS_TIMESTAMP, 0);

        // Use a default alarm time if we don't have a saved value.
        if (mTimestamp == 0) {
            // For example, a first run at 22:00 gives 07:00 tomorrow, and a first run at 06:00
            // gives 07:00 today.
            mTimestamp = createFutureTimestamp(DEFAULT_ALARM_HOUR_OF_DAY, 0);
        }
    }

    private void savePrefs() {
        SharedPreferences.Editor editor = getSharedPreferences(TAG, Context.MODE_PRIVATE).edit();
        editor.putBoolean(PREFS_ENABLED, mEnabled);
        editor.putLong(PREFS_TIMESTAMP, mTimestamp);
        // apply() writes asynchronously and does not report failures.
        editor.apply();
    }


    // ============================================================================================
    //  Alarm
    // ============================================================================================


    /**
     * Create a future timestamp relative to the local timezone.
     * @param hourOfDay Hour of day to use with the new timestamp.
     * @param minute Minute to use with the new timestamp.
     * @return The created timestamp.
     */
    public static long createFutureTimestamp(int hourOfDay, int minute) {
        // {@link android.app.AlarmManager#set(int, long, PendingIntent)} uses a UTC
        // timestamp, so a Calendar instance is used to apply the local hour and minute.
        long currentTimestamp = System.currentTimeMillis();
        // Uses the default time zone, so the hour and minute are local even though the result is
        // UTC-based.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(currentTimestamp);
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long alarmTimestamp = calendar.getTimeInMillis();

        // Add one days to the timestamp if it's in the past.
        if (alarmTimestamp < currentTimestamp) {
            // DAY_OF_MONTH addition rolls over month and year ends. For example, 06:30 asked at
            // 08:15 on the 31st becomes 06:30 on the 1st.
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            alarmTimestamp = calendar.getTimeInMillis();
        }

        // A time equal to now is not in the past, so it is returned for today.
        return alarmTimestamp;
    }


    private void disableAlarm() {
        // Only a real state change reschedules and broadcasts, so a repeated disable sends
        // nothing.
        if (mEnabled) {
            mEnabled = false;
            updateAlarmManager();
            mLocalBroadcastManager.sendBroadcast(new Intent(ACTION_DISABLED));
        }
    }


    private void enableAlarm() {
        if (!mEnabled) {
            mEnabled = true;
            // Move a past alarm time to its next occurrence. (ex: alarm set to "6:30" yesterday)
            if (mTimestamp < System.currentTimeMillis()) {
                // Only the stored hour and minute are kept. The date is rebuilt from now.
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(mTimestamp);
                mTimestamp = createFutureTimestamp(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
            }
            updateAlarmManager();
            mLocalBroadcastManager.sendBroadcast(new Intent(ACTION_ENABLED));
        }
    }


    private void setAlarmTime(Intent intent) {
        // Long.MIN_VALUE marks a missing extra, because 0 and negative values have their own error
        // below.
        long newTimestamp = intent.getLongExtra(EXTRA_LONG_TIMESTAMP, Long.MIN_VALUE);

        if (newTimestamp == Long.MIN_VALUE) {
            throw new IllegalArgumentException("Timestamp not provided: " + newTimestamp);
        }

        // Zero and negative timestamps are rejected.
        if (newTimestamp > 0) {
            // Add one days to the timestamp if it's in the past. (ex: alarm set to "6:30" at "6:35")
            if (newTimestamp < System.currentTimeMillis()) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(newTimestamp);
                // A time that has passed keeps its hour and minute and moves to the next
                // occurrence.
                newTimestamp = createFutureTimestamp(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
            }

            // An unchanged time neither reschedules nor broadcasts.
            if (mTimestamp != newTimestamp) {
                mTimestamp = newTimestamp;
                updateAlarmManager();

                Intent timeChangedIntent = new Intent(ACTION_TIME_CHANGED);
                // The broadcast carries the possibly adjusted time, which can differ from the one
                // sent.
                timeChangedIntent.putExtra(EXTRA_LONG_TIMESTAMP, mTimestamp);
                mLocalBroadcastManager.sendBroadcast(timeChangedIntent);
            }
        } else {
            throw new IllegalArgumentException("Invalid alarm timestamp: " + newTimestamp);
        }
    }


    private void sync(Intent intent) {
        Bundle resultData = new Bundle();
        resultData.putBoolean(EXTRA_BOOL_ENABLED, mEnabled);
        resultData.putLong(EXTRA_LONG_TIMESTAMP, mTimestamp);

        // Callers must put a ResultReceiver under EXTRA_RESULT_RECEIVER, or send throws
        // NullPointerException.
        ResultReceiver resultReceiver = intent.getParcelableExtra(EXTRA_RESULT_RECEIVER);
        // Result code is 0, and the bundle carries EXTRA_BOOL_ENABLED and EXTRA_LONG_TIMESTAMP.
        resultReceiver.send(0, resultData);
    }


    private void snoozeAlarm() {
        Intent intent = new Intent(this, AlarmManagerReceiver.class);
        // Same target and request code 0 as updateAlarmManager, so this is the same PendingIntent.
        // Setting it replaces any scheduled daily alarm, and mEnabled and mTimestamp stay
        // unchanged.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // 5 minutes from now, which is 300,000 ms. RTC_WAKEUP wakes the device.
        mAlarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + SNOOZE_DELAY_MILLIS, pendingIntent);
    }


    /** Schedule the next alarm timestamp. */
    private void updateAlarmManager() {
        Intent intent = new Intent(this, AlarmManagerReceiver.class);
        // Must match the PendingIntent given to set (same component, no action, request code 0),
        // or cancel will not find it.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // An enabled alarm whose time has already passed is cancelled, not scheduled.
        if (mEnabled && (mTimestamp > System.currentTimeMillis())) {
            mAlarmManager.set(AlarmManager.RTC_WAKEUP, mTimestamp, pendingIntent);
        } else {
            mAlarmManager.cancel(pendingIntent);
        }
    }


    // ============================================================================================
    //  SystemEvent handling
    // ============================================================================================


    // Receive an intent once the system finished booting.
    public static class BootCompletedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores any other action delivered to this receiver.
            if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
                Intent newIntent = new Intent(context, AlarmService.class);
                // AlarmManager alarms do not survive a reboot, so the stored alarm is registered
                // again.
                newIntent.setAction(ACTION_RESTORE);
                enqueueWork(context, newIntent);
            }
        }
    }


    // ============================================================================================
    //  Alarm action
    // ============================================================================================

    // Called by AlarmManager when the alarm went off.
    public static class AlarmManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Launch the application
            ActivityInfo activityInfo = ApplicationUtil.getLauncherActivityInfo(context);
            if (activityInfo != null) {
                Intent activityIntent = new Intent("com.brivalor.action.ALARM");
                activityIntent.setClassName(context.getApplicationContext(), activityInfo.name);
                // Starting an activity from a receiver context requires FLAG_ACTIVITY_NEW_TASK.
                activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(activityIntent);
            } else {
                Assert.fail(TAG, "null activityInfo");
            }
        }
    }


}
