/*
 * Abstract base fragment for a widget with two controls, an alarm and a sleep timer, kept in step
 * with AlarmService and SleepService. Each control has on/off radio buttons and a picker button.
 * User choices go out as intents to those services. State comes back through result receivers
 * answering a sync request and through local broadcasts, and each update is stored in fields
 * before the views are refreshed. Alarm listening is attached in onResume and detached in onPause,
 * while sleep listening is set up in onActivityCreated and torn down in onDestroyView; subclasses
 * supply the two picker dialog layouts.
 */
package com.brivalor.tritonapp.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivalor.tritonapp.R;
import com.brivalor.tritonapp.app.Widget;
import com.brivalor.tritonapp.util.ResultReceiverWrapper;
import com.brivalor.util.Assert;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public abstract class AlarmFragment extends Fragment implements Widget, AlarmResultReceiver.Listener {
    /**
     * Key under which the latest sleep extras are saved across recreation and read back in
     * onActivityCreatedSleep.
     */
    private static final String SAVE_BUNDLE_SLEEP_EXTRAS = "SleepExtras";

    // Local Broadcast-related variables
    private AlarmResultReceiver mAlarmResultReceiver;
    private LocalBroadcastManager mLocalBroadcastManager;
    private BroadcastReceiver mSleepReceiver;
    private IntentFilter mAlarmIntentFilter;

    // Alarm-related variables
    private RadioButton mAlarmOnRadioButton;
    private RadioButton mAlarmOffRadioButton;
    private TextView mAlarmPickerButton;
    /**
     * Last enabled state reported for the alarm; the radio listeners compare against it so that a
     * programmatic setChecked does not send a request back.
     */
    private boolean mAlarmEnabled;
    /**
     * Last alarm time in epoch milliseconds; it stays 0 until the first result or broadcast
     * arrives.
     */
    private long mAlarmTimestamp;
    private AlarmTimePickerDialogFragment mAlarmPickerDialogFragment;

    // Sleep-related variables
    private RadioButton mSleepOnRadioButton;
    private RadioButton mSleepOffRadioButton;
    private TextView mSleepPickerButton;

    /**
     * Latest sleep state received, or null before any arrives; the enabled state, reset delay and
     * countdown are all derived from it.
     */
    private Bundle mSleepExtras;
    /**
     * At most one timer runs at a time, because onSleepUpdated cancels the previous one before
     * creating another.
     */
    private CountDownTimer mSleepCountDownTimer;
    private SleepDelayPickerDialogFragment mSleepPickerDialogFragment;


    /**
     * Get the layout to display in the alarm picker dialog.
     *
     * @return The layout ID.
     */
    public abstract int getAlarmPickerLayout();


    /**
     * Get the layout to display in the sleep picker dialog.
     *
     * @return The layout ID.
     */
    public abstract int getSleepPickerLayout();


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Views are bound here, before onActivityCreated, so the first sleep update made there can
        // already reach the buttons.
        onViewCreatedAlarm(view);
        onViewCreatedSleep(view);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Must be set before the sleep setup below registers its receiver and before onResume
        // registers the alarm receiver.
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(getActivity());

        // Creates the result receiver and filter that onResumeAlarm depends on; onActivityCreated
        // runs before onResume, so they are ready in time.
        onActivityCreatedAlarm();
        onActivityCreatedSleep(savedInstanceState);
    }


    @Override
    public void onResume() {
        super.onResume();
        onResumeAlarm();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        onSaveInstanceStateSleep(outState);
    }


    @Override
    public void onPause() {
        // Detach before super.onPause so that no result or broadcast reaches the fragment while it
        // is paused.
        onPauseAlarm();
        super.onPause();
    }


    @Override
    public void onDestroyView() {
        onDestroyViewAlarm();
        onDestroyViewSleep();
        super.onDestroyView();
    }


    @Override
    public boolean shouldBeDisplayed(Bundle features, Bundle options, Bundle inputFilter) {
        // Display the widget only if there is something to display in the mount point.
        if (options == null) {
            return false;
        } else {
            // Shown only when the options bundle holds a non-empty Mount string; a missing key or
            // an empty string hides the widget.
            return !TextUtils.isEmpty(options.getString("Mount"));
        }
    }


    // ----- Alarm -----


    private final BroadcastReceiver mAlarmBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the three actions added to mAlarmIntentFilter reach here; any other action is
            // reported through Assert with the fragment tag.
            switch (intent.getAction()) {
                case "com.brivalor.alarm.ACTION_TIME_CHANGED":
                    // A missing timestamp extra falls back to 0.
                    long timeMillis = intent.getLongExtra("com.brivalor.extra.long.timestamp", 0);
                    onAlarmTimeChanged(timeMillis);
                    break;

                case "com.brivalor.alarm.ACTION_ENABLED":
                    onAlarmEnabledChanged(true);
                    break;

                case "com.brivalor.alarm.ACTION_DISABLED":
                    onAlarmEnabledChanged(false);
                    break;

                default:
                    Assert.failUnhandledValue(getTag(), intent.getAction());
            }
        }
    };


    @Override
    public void onAlarmResult(long alarmTimestamp, boolean alarmEnabled) {
        // Reply to the sync request sent in onResumeAlarm; the time is applied before the enabled
        // state, through the same handlers the broadcasts use.
        onAlarmTimeChanged(alarmTimestamp);
        onAlarmEnabledChanged(alarmEnabled);
    }


    private void onViewCreatedAlarm(View fragmentView) {
        mAlarmOnRadioButton = fragmentView.findViewById(R.id.tritonApp_alarm_radioButton_alarmOn);
        if (mAlarmOnRadioButton != null) {
            mAlarmOnRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Enable the alarm
                    if (isChecked && !mAlarmEnabled) {
                        Intent intent = new Intent(getActivity(), AlarmService.class);
                        intent.setAction("com.brivalor.alarm.ACTION_ENABLE");
                        AlarmService.enqueueWork(getActivity(), intent);
                    }
                }
            });
        }

        mAlarmOffRadioButton = fragmentView.findViewById(R.id.tritonApp_alarm_radioButton_alarmOff);
        if (mAlarmOffRadioButton != null) {
            mAlarmOffRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Disable the alarm
                    if (isChecked && mAlarmEnabled) {
                        Intent intent = new Intent(getActivity(), AlarmService.class);
                        intent.setAction("com.brivalor.alarm.ACTION_DISABLE");
                        AlarmService.enqueueWork(getActivity(), intent);
                    }
                }
            });
        }

        mAlarmPickerButton = fragmentView.findViewById(R.id.tritonApp_alarm_button_alarmTimePicker);
        if (mAlarmPickerButton != null) {
            mAlarmPickerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAlarmPicker();
                }
            });
        }
    }


    private void onActivityCreatedAlarm() {
        // The Handler created here binds to the current thread's looper, so results are delivered
        // on the thread that ran onActivityCreated.
        mAlarmResultReceiver = new AlarmResultReceiver(new Handler());

        mAlarmIntentFilter = new IntentFilter();
        mAlarmIntentFilter.addAction("com.brivalor.alarm.ACTION_DISABLED");
        mAlarmIntentFilter.addAction("com.brivalor.alarm.ACTION_ENABLED");
        mAlarmIntentFilter.addAction("com.brivalor.alarm.ACTION_TIME_CHANGED");
    }


    private void onResumeAlarm() {
        // Attach the listener before sending the sync request, so that its reply is not dropped by
        // AlarmResultReceiver.
        mAlarmResultReceiver.setReceiver(this);

        // Synchronize with AlarmService.
        Intent intent = new Intent(getActivity(), AlarmService.class);
        intent.setAction("com.brivalor.alarm.ACTION_SYNC");
        // The receiver travels with the intent; any reply sent to it arrives in onAlarmResult
        // while the fragment is resumed.
        intent.putExtra("com.brivalor.extra.result_receiver", mAlarmResultReceiver);
        AlarmService.enqueueWork(getContext(), intent);

        // Register the broadcast receiver
        mLocalBroadcastManager.registerReceiver(mAlarmBroadcastReceiver, mAlarmIntentFilter);
    }


    private void onPauseAlarm() {
        // Stop broadcast receiving
        mAlarmResultReceiver.setReceiver(null);
        mLocalBroadcastManager.unregisterReceiver(mAlarmBroadcastReceiver);
    }


    private void onDestroyViewAlarm() {
        // The update handlers null-check these views, so updates arriving after the view is gone
        // change only the fields.
        mAlarmOnRadioButton = null;
        mAlarmOffRadioButton = null;
        mAlarmPickerButton = null;
    }


    private void onAlarmEnabledChanged(boolean enabled) {
        // Track new state
        mAlarmEnabled = enabled;

        if (mAlarmOnRadioButton != null) {
            mAlarmOnRadioButton.setChecked(mAlarmEnabled);
        }

        if (mAlarmOffRadioButton != null) {
            mAlarmOffRadioButton.setChecked(!mAlarmEnabled);
        }

        if (mAlarmPickerButton != null) {
            mAlarmPickerButton.setEnabled(mAlarmEnabled);
        }

        if (mAlarmPickerButton != null) {
            mAlarmPickerButton.setEnabled(mAlarmEnabled);
        }
    }


    private void onAlarmTimeChanged(long timeMillis) {
        mAlarmTimestamp = timeMillis;

        if (mAlarmPickerButton != null) {
            // Update the alarm time displayed
            java.text.DateFormat df = DateFormat.getTimeFormat(getActivity());
            final String timePattern = df.format(new Date(mAlarmTimestamp));
            mAlarmPickerButton.setText(timePattern);
        }
    }


    private void showAlarmPicker() {
        // Hour and minute are taken in the default time zone; before any result mAlarmTimestamp is
        // 0, so the picker starts at the epoch's local time.
        Calendar savedCalendar = Calendar.getInstance();
        savedCalendar.setTimeInMillis(mAlarmTimestamp);

        Bundle args = new Bundle();
        args.putInt("HourOfDay", savedCalendar.get(Calendar.HOUR_OF_DAY));
        args.putInt("Minute", savedCalendar.get(Calendar.MINUTE));
        args.putInt("LayoutId", getAlarmPickerLayout());

        // The dialog instance is reused; its arguments are replaced only while it is not shown, so
        // a second tap while it is open does nothing.
        if (mAlarmPickerDialogFragment == null) {
            mAlarmPickerDialogFragment = new AlarmTimePickerDialogFragment();
        }

        if (!mAlarmPickerDialogFragment.isAdded()) {
            mAlarmPickerDialogFragment.setArguments(args);
            mAlarmPickerDialogFragment.show(getChildFragmentManager(), AlarmTimePickerDialogFragment.class.getSimpleName());
        }
    }


    // ----- Sleep -----


    private void onViewCreatedSleep(View fragmentView) {
        mSleepOnRadioButton = fragmentView.findViewById(R.id.tritonApp_alarm_radioButton_sleepOn);
        if (mSleepOnRadioButton != null) {
            mSleepOnRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // isSleepEnabled reads mSleepExtras, which onSleepUpdated sets before checking
                    // the buttons, so programmatic checks do not send a request.
                    if (isChecked && !isSleepEnabled()) {
                        Intent intent = new Intent(getActivity(), SleepService.class);
                        intent.setAction("com.brivalor.sleep.ACTION_ENABLE");
                        getActivity().startService(intent);
                    }
                }
            });
        }

        mSleepOffRadioButton = fragmentView.findViewById(R.id.tritonApp_alarm_radioButton_sleepOff);
        if (mSleepOffRadioButton != null) {
            mSleepOffRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked && isSleepEnabled()) {
                        Intent intent = new Intent(getActivity(), SleepService.class);
                        intent.setAction("com.brivalor.sleep.ACTION_DISABLE");
                        getActivity().startService(intent);
                    }
                }
            });
        }

        mSleepPickerButton = fragmentView.findViewById(R.id.tritonApp_alarm_button_sleepDelayPicker);
        if (mSleepPickerButton != null) {
            mSleepPickerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSleepPickerDialog();
                }
            });
        }
    }


    private void onActivityCreatedSleep(Bundle savedInstanceState) {
        // Update the switches and chronometer with the given state (useful after device rotation).
        if (savedInstanceState != null) {
            onSleepUpdated(savedInstanceState.getBundle(SAVE_BUNDLE_SLEEP_EXTRAS));
        }

        // Synchronize the switches with intent service
        ResultReceiverWrapper resultReceiver = new ResultReceiverWrapper(new Handler());
        // One-shot listener: it removes itself on the first reply, so later results on this
        // wrapper are ignored and ongoing updates come from the broadcast receiver.
        resultReceiver.setListener(new ResultReceiverWrapper.OnReceiveResultListener() {
            @Override
            public void onReceiveResult(ResultReceiverWrapper resultReceiverWrapper, int resultCode, Bundle resultData) {
                resultReceiverWrapper.setListener(null);
                onSleepUpdated(resultData);
            }
        });

        Intent intent = new Intent(getActivity(), SleepService.class);
        intent.setAction("com.brivalor.sleep.ACTION_SYNC");
        intent.putExtra("com.brivalor.extra.result", resultReceiver);
        getActivity().startService(intent);


        // Keep the switches and chronometer state up to date.
        mSleepReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onSleepUpdated(intent.getExtras());
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.brivalor.sleep.ACTION_ENABLED");
        intentFilter.addAction("com.brivalor.sleep.ACTION_EXECUTED");
        intentFilter.addAction("com.brivalor.sleep.ACTION_DISABLED");

        // Registered here and unregistered in onDestroyViewSleep, so sleep updates keep arriving
        // while paused, unlike alarm updates.
        mLocalBroadcastManager.registerReceiver(mSleepReceiver, intentFilter);
    }


    private void onSaveInstanceStateSleep(Bundle outState) {
        // A null mSleepExtras is saved as null and restores as null.
        outState.putBundle(SAVE_BUNDLE_SLEEP_EXTRAS, mSleepExtras);
    }


    private void onDestroyViewSleep() {
        // Unregister first, so that no broadcast refreshes the views being released below.
        if (mSleepReceiver != null) {
            // Stop receiving sleep broadcasts
            mLocalBroadcastManager.unregisterReceiver(mSleepReceiver);
            mSleepReceiver = null;
        }

        if (mSleepOnRadioButton != null) {
            mSleepOnRadioButton.setOnCheckedChangeListener(null);
            mSleepOnRadioButton = null;
        }

        if (mSleepOffRadioButton != null) {
            mSleepOffRadioButton.setOnCheckedChangeListener(null);
            mSleepOffRadioButton = null;
        }

        // Cancel the timer so its ticks stop writing to the button being released.
        if (mSleepCountDownTimer != null) {
            mSleepCountDownTimer.cancel();
            mSleepCountDownTimer = null;
        }

        if (mSleepPickerButton != null) {
            mSleepPickerButton.setOnClickListener(null);
            mSleepPickerButton = null;
        }

        // Dropping the reference makes the next tap create a new dialog for the new view.
        mSleepPickerDialogFragment = null;
    }


    private void onSleepUpdated(Bundle sleepExtras) {
        // Track new extras
        mSleepExtras = sleepExtras;

        // Null extras use SleepService.DEFAULT_DELAY_MILLIS, while extras lacking the reset-delay
        // key give 0.
        final long resetDelayMillis = (mSleepExtras == null) ? SleepService.DEFAULT_DELAY_MILLIS : mSleepExtras.getLong("com.brivalor.extra.reset_delay", 0);
        final boolean sleepEnabled = isSleepEnabled();

        // Switches
        if (mSleepOnRadioButton != null) {
            mSleepOnRadioButton.setChecked(sleepEnabled);
        }

        if (mSleepOffRadioButton != null) {
            mSleepOffRadioButton.setChecked(!sleepEnabled);
        }

        // Chronometer
        if (mSleepPickerButton != null) {
            mSleepPickerButton.setEnabled(sleepEnabled);

            // Cancel any running timer so that two timers never write to the button at once.
            if (mSleepCountDownTimer != null) {
                mSleepCountDownTimer.cancel();
                mSleepCountDownTimer = null;
            }

            if (sleepEnabled) {
                final long remainingMillis = this.getRemainingSleepMillis();

                // Ticks every second down to zero, then shows the reset delay; a zero or negative
                // remaining time goes straight to onFinish.
                mSleepCountDownTimer = new CountDownTimer(remainingMillis, 1000) {
                    public void onTick(long millisUntilFinished) {
                        updateSleepCountDown(millisUntilFinished);
                    }

                    public void onFinish() {
                        updateSleepCountDown(resetDelayMillis);
                    }
                }.start();
            } else {
                // While sleep is disabled, the button shows the reset delay instead of a
                // countdown.
                updateSleepCountDown(resetDelayMillis);
            }
        }
    }


    private long getRemainingSleepMillis() {
        if (mSleepExtras == null) {
            return 0;
        } else {
            // Both values are on the elapsed-realtime clock, which keeps counting through device
            // sleep and ignores wall clock changes.
            long elapsedRealtime = SystemClock.elapsedRealtime();
            long sleepStartTime = mSleepExtras.getLong("com.brivalor.extra.elapsed_realtime", 0);
            // Example: a stored 500000 with now at 440000 gives 60000 ms; the result turns
            // negative once the stored time has passed.
            return sleepStartTime - elapsedRealtime;
        }
    }


    private void showSleepPickerDialog() {
        // Open the sleep delay picker dialog
        Bundle args = new Bundle();
        args.putInt("LayoutId", getSleepPickerLayout());
        // The dialog starts from the current remaining time, which is 0 when no sleep state is
        // known.
        args.putLong("DefaultSleepDelayTimeMillis", this.getRemainingSleepMillis());

        if (mSleepPickerDialogFragment == null) {
            mSleepPickerDialogFragment = new SleepDelayPickerDialogFragment();
        }

        if (!mSleepPickerDialogFragment.isAdded()) {
            mSleepPickerDialogFragment.setArguments(args);
            mSleepPickerDialogFragment.show(getChildFragmentManager(), SleepDelayPickerDialogFragment.class.getSimpleName());
        }
    }


    private boolean isSleepEnabled() {
        return SleepService.isSleepEnabled(mSleepExtras);
    }


    private void updateSleepCountDown(long millis) {
        // Timer ticks can arrive after the view is released, so a null button is skipped.
        if (mSleepPickerButton != null) {
            long mins = 0, secs = 0;

            // A zero or negative time shows 00:00.
            if (millis > 0) {
                // Minutes are not capped at 59: 125000 ms gives 02:05, and 3700000 ms gives 61:40.
                mins = millis / (60 * 1000);
                secs = (millis / 1000) % 60;
            }

            String timerText = String.format(Locale.getDefault(), "%02d:%02d", mins, secs);
            mSleepPickerButton.setText(timerText);
        }
    }
}
