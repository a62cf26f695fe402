/*
 * Shows the dialog that appears when the alarm goes off, with a clock that updates every minute
 * and two choices. Snooze sends a pause action to PlayerService and enqueues ACTION_SNOOZE, so
 * AlarmService schedules AlarmManagerReceiver again SNOOZE_DELAY_MILLIS from now. OK enqueues
 * ACTION_DISABLE, which turns the alarm off and cancels its schedule. The layout id is passed in
 * the fragment arguments, read in onCreate and inflated in onCreateContentView. The minute
 * receiver is registered on the host activity in onActivityCreated and unregistered in
 * onDestroyView, which also clears the time view so that later refreshes do nothing.
 */
package com.brivalor.tritonapp.alarm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.brivalor.tritonapp.R;
import com.brivalor.tritonapp.app.TdDialogFragment;
import com.brivalor.tritonapp.player.PlayerService;

import java.util.Date;

public class AlarmSnoozeDialogFragment extends TdDialogFragment {
    /**
     * Argument key for the layout resource to inflate; showDialog passes it in through
     * newInstance.
     */
    public final static String ARG_LAYOUT = "Layout";
    private TextView mCurrentTimeView;
    private int mLayoutId;
    /**
     * Listens for the system's once-a-minute ACTION_TIME_TICK broadcast and is non-null once
     * registered.
     */
    private BroadcastReceiver mTimeTickReceiver;


    /**
     * Callers go through showDialog, and the layout id lives in the arguments, which the fragment
     * keeps when it is recreated.
     */
    private static AlarmSnoozeDialogFragment newInstance(int layoutResourceId) {
        AlarmSnoozeDialogFragment instance = new AlarmSnoozeDialogFragment();

        Bundle args = new Bundle();
        args.putInt(ARG_LAYOUT, layoutResourceId);
        instance.setArguments(args);

        return instance;
    }


    public static void showDialog(FragmentActivity activity, int layoutResourceId) {
        AlarmSnoozeDialogFragment instance = newInstance(layoutResourceId);
        instance.show(activity.getSupportFragmentManager(), AlarmSnoozeDialogFragment.class.getSimpleName());
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Light_Panel);

        Bundle args = getArguments();
        // Without arguments, mLayoutId stays 0.
        if (args != null) {
            mLayoutId = args.getInt(ARG_LAYOUT);
        }
    }


    @Override
    public void onDestroyView() {
        if (mTimeTickReceiver != null) {
            // The receiver was registered on the activity, so it is unregistered on the same
            // activity.
            getActivity().unregisterReceiver(mTimeTickReceiver);
        }
        // With the view cleared, a tick that still arrives does nothing in refreshCurrentTimeView.
        mCurrentTimeView = null;

        super.onDestroyView();
    }


    @Override
    public int getTitleResourceId() {
        return R.string.tritonApp_alarm_snooze;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Receives the TIME_TICK action to keep the time view updated
        mTimeTickReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, Intent intent) {
                refreshCurrentTimeView();
            }
        };

        // ACTION_TIME_TICK can only reach receivers registered in code, not ones declared in the
        // manifest.
        getActivity().registerReceiver(mTimeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater) {
        View rootLayout = inflater.inflate(mLayoutId, null);

        if (rootLayout != null) {
            // Current time
            mCurrentTimeView = rootLayout.findViewById(R.id.tritonApp_alarm_snoozePopup_textView_currentTime);
            refreshCurrentTimeView(); // Refresh immediately or else it will wait for the next TIME_TICK

            // Snooze button
            Button snoozeButton = rootLayout.findViewById(R.id.tritonApp_alarm_snoozePopup_button_snooze);
            if (snoozeButton != null) {
                snoozeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onSnoozeClick();
                    }
                });
            }

            // OK button (Disable alarm)
            Button okButton = rootLayout.findViewById(R.id.tritonApp_alarm_snoozePopup_button_ok);
            if (okButton != null) {
                okButton.setText(R.string.tritonApp_common_ok);
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onOkClick();
                    }
                });
            }
        }

        return rootLayout;
    }

    /**
     * AlarmService.disableAlarm acts and broadcasts ACTION_DISABLED only while the alarm is
     * enabled, so a second disable has no effect.
     */
    private void onOkClick() {
        // Disable the alarm
        Intent intent = new Intent(getActivity(), AlarmService.class);
        intent.setAction(AlarmService.ACTION_DISABLE);
        AlarmService.enqueueWork(getActivity(), intent);
        dismiss();
    }


    /**
     * The snooze uses the same receiver intent and request code as the regular alarm, so
     * AlarmManager replaces any alarm already pending for it.
     */
    private void onSnoozeClick() {
        // Pause the player and schedule the snooze alarm
        Activity activity = getActivity();

        Intent intent = new Intent(getActivity(), PlayerService.class);
        intent.setAction("com.brivalor.playerservice.ACTION_PAUSE");
        activity.startService(intent);

        Intent snoozeIntent = new Intent(getActivity(), AlarmService.class);
        snoozeIntent.setAction(AlarmService.ACTION_SNOOZE);
        AlarmService.enqueueWork(getContext(), snoozeIntent);
        dismiss();

        // The fixed text matches AlarmService.SNOOZE_DELAY_MINUTES, which is 5.
        Toast.makeText(activity, getResources().getString(R.string.tritonApp_alarm_snooze) + " : " + "5 mins" , Toast.LENGTH_LONG).show();
    }

    private void refreshCurrentTimeView() {
        if (mCurrentTimeView != null) {
            // getTimeFormat follows the user's 12 or 24 hour setting, e.g. 7:05 AM or 07:05.
            java.text.DateFormat dateFormat = DateFormat.getTimeFormat(getActivity());
            String currentTimeString = dateFormat.format(new Date());
            mCurrentTimeView.setText(currentTimeString);
        }
    }


}
