/*
 * Lets the user pick a sleep timer delay in whole minutes, from 0 to 60, on a circular seek bar,
 * and starts SleepService with it. mProgress holds the chosen minutes. It starts at 15, takes the
 * delay argument on first creation or the saved value after recreation, follows every seek bar
 * change, and is saved in onSaveInstanceState. The Set button converts the bar's minutes to
 * milliseconds and sends them with the enable action; Cancel only dismisses.
 */
package com.brivalor.tritonapp.alarm;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.devadvance.circularseekbar.CircularSeekBar;
import com.brivalor.tritonapp.R;
import com.brivalor.tritonapp.app.TdDialogFragment;
import com.brivalor.tritonapp.view.TdCircularSeekBar;

/** Dialog used to set the sleep timer delay. */
public class SleepDelayPickerDialogFragment extends TdDialogFragment {
    /**
     * Argument holding the starting delay in milliseconds; it is used only when positive.
     */
    protected static final String ARG_DEFAULT_SLEEP_DELAY_TIME_MILLIS = "DefaultSleepDelayTimeMillis";
    private static final int PROGRESS_DEFAULT = 15;
    private static final int PROGRESS_MAX = 60;
    private static final String SAVED_PROGRESS = "ProgressSaved";

    private TdCircularSeekBar mCircularSeekBar;
    private int mDefaultLayoutId;
    private TextView mSleepTimeView;
    /**
     * Chosen delay in minutes, which is also the seek bar's progress value.
     */
    private int mProgress = PROGRESS_DEFAULT;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The value -1 marks that no delay argument was read, so the default of 15 stays.
        long defaultSleepTimerDelay = -1;

        // Retrieve the fragment arguments.
        Bundle args = getArguments();
        if (args != null) {
            mDefaultLayoutId = args.getInt("LayoutId");
            defaultSleepTimerDelay = args.getLong(ARG_DEFAULT_SLEEP_DELAY_TIME_MILLIS);
        }

        // Use the specified sleep timer delay, unless a previous instance has one.
        if ((savedInstanceState == null) && (defaultSleepTimerDelay > 0)) {
            // Converts milliseconds to whole minutes and drops any remainder: 1,800,000 gives 30,
            // and 90,000 gives 1.
            mProgress = (int) (defaultSleepTimerDelay / (60 * 1000));
        }

        // Otherwise use the progress value from a previous instance (ex: configuration change)
        else if (savedInstanceState != null) {
            // A saved state without this key falls back to 15.
            mProgress = savedInstanceState.getInt(SAVED_PROGRESS, PROGRESS_DEFAULT);
        }
    }

    @Override
    public int getTitleResourceId() {
        return R.string.tritonApp_alarm_sleepDelayPicker_title;
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater) {
        View rootLayout = inflater.inflate(mDefaultLayoutId, null);

        if (rootLayout != null) {
            // Radial slider
            mCircularSeekBar = rootLayout.findViewById(R.id.tritonApp_alarm_sleepDelayPicker_circularSeekBar);
            mCircularSeekBar.setOnSeekBarChangeListener(new CircularSeekBar.OnCircularSeekBarChangeListener() {
                @Override
                public void onProgressChanged(CircularSeekBar circularSeekBar, int progress, boolean fromUser) {
                    // Keeping mProgress in step means onSaveInstanceState and the label always use
                    // the current position.
                    mProgress = progress;
                    updateSleepTimeView();
                }
            });
            // The maximum is set before the progress, so the stored minutes are applied against a
            // maximum of 60.
            mCircularSeekBar.setMax(PROGRESS_MAX);
            mCircularSeekBar.setProgress(mProgress);

            // Text view used to display the sleep time in minutes.
            mSleepTimeView = rootLayout.findViewById(R.id.tritonApp_alarm_sleepDelayPicker_textView_time);

            // Cancel button
            Button cancelButton = rootLayout.findViewById(R.id.tritonApp_alarm_sleepDelayPicker_button_cancel);
            if (cancelButton != null) {
                cancelButton.setText(R.string.tritonApp_common_cancel);
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismiss();
                    }
                });
            }

            // Set button
            Button setButton = rootLayout.findViewById(R.id.tritonApp_alarm_sleepDelayPicker_button_set);
            if (setButton != null) {
                setButton.setText(R.string.tritonApp_common_ok);
                setButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mCircularSeekBar != null) {
                            // Set sleep time
                            long sleepTimeMillis = mCircularSeekBar.getProgress() * 60L * 1000;

                            Intent intent = new Intent(getActivity(), SleepService.class);
                            intent.setAction("com.brivalor.sleep.ACTION_ENABLE");
                            intent.putExtra("com.brivalor.extra.delay", sleepTimeMillis);

                            getActivity().startService(intent);
                        }

                        dismiss();
                    }
                });
            }
        }

        return rootLayout;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // mSleepTimeView is assigned only after the first setProgress call, so the label is filled
        // from mProgress here.
        updateSleepTimeView();

        if (mCircularSeekBar != null) {
            mCircularSeekBar.updateSkin();
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Keep the progress for a configuration change.
        outState.putInt(SAVED_PROGRESS, mProgress);
    }


    private void updateSleepTimeView() {
        if (mSleepTimeView != null) {
            // The count picks the plural form and is also formatted into the text, e.g. 1 gives
            // the singular wording.
            String timeText = getResources().getQuantityString(R.plurals.tritonApp_alarm_sleepDelayTime, mProgress, mProgress);
            mSleepTimeView.setText(timeText);
        }
    }


}
