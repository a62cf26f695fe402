/*
 * Lets the user choose the alarm's hour and minute and sends each choice to AlarmService. The
 * starting time and the layout come from the fragment arguments. The picker starts in 24 hour or
 * 12 hour mode to match the system setting, and only 12 hour mode shows the AM/PM radio group.
 * TdTimePicker reports changes through onTimeChanged, which converts the picked hour to the 0 to
 * 23 range, builds the next future occurrence with createFutureTimestamp and enqueues
 * ACTION_SET_TIME with that timestamp.
 */
package com.brivalor.tritonapp.alarm;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;

import com.brivalor.tritonapp.R;
import com.brivalor.tritonapp.app.TdDialogFragment;
import com.brivalor.tritonapp.view.TdRadioButton;
import com.brivalor.tritonapp.view.TdTimePicker;

import java.text.DateFormatSymbols;

public class AlarmTimePickerDialogFragment extends TdDialogFragment implements TdTimePicker.OnTimeChangedListener {
    public final static String ARG_INT_HOUR_OF_DAY = "HourOfDay";
    public final static String ARG_INT_MINUTE = "Minute";

    private final static int HOURS_IN_HALF_DAY = 12;
    private TdRadioButton mAmRadioButton;
    private TdTimePicker mTimePicker;


    @Override
    public View onCreateContentView(LayoutInflater inflater) {
        // Get the arguments
        Bundle args = getArguments();
        // Arguments must be set; missing int keys read as 0, so a missing hour and minute give
        // 00:00.
        int layoutResourceId = args.getInt("LayoutId");
        int hourOfDay = args.getInt(ARG_INT_HOUR_OF_DAY);
        int minute = args.getInt(ARG_INT_MINUTE);

        // Inflate the layout
        View rootLayout = inflater.inflate(layoutResourceId, null);

        if (rootLayout != null) {
            // Check if the user prefers a 24HR view.
            boolean is24HrView = DateFormat.is24HourFormat(rootLayout.getContext());

            // Check if the given hourOfDay represents an evening or a morning time.
            boolean isMorning = hourOfDay < HOURS_IN_HALF_DAY;

            // Show/Hide the AM/PM group.
            RadioGroup amPmRadioGroup = rootLayout.findViewById(R.id.tritonApp_alarm_picker_radioGroup_AmPm);
            amPmRadioGroup.setVisibility(is24HrView ? View.GONE : View.VISIBLE);


            // Use the OS locale to display the "AM" and "PM" expressions.
            String[] amPmStrings = new DateFormatSymbols().getAmPmStrings();

            // AM
            mAmRadioButton = rootLayout.findViewById(R.id.tritonApp_alarm_picker_radioButton_am);
            // DateFormatSymbols puts AM at index 0 and PM at index 1, using the default locale.
            mAmRadioButton.setText(amPmStrings[0]);
            // Hours 0 to 11 check AM and 12 to 23 check PM, e.g. 12 (noon) is PM and 0 (midnight)
            // is AM.
            mAmRadioButton.setChecked(isMorning);

            // PM
            TdRadioButton pmRadioButton = rootLayout.findViewById(R.id.tritonApp_alarm_picker_radioButton_pm);
            pmRadioButton.setText(amPmStrings[1]);
            pmRadioButton.setChecked(!isMorning);

            // TimePicker.
            mTimePicker = rootLayout.findViewById(R.id.tritonApp_alarm_picker_viewGroup_time);
            mTimePicker.initializeTime(hourOfDay, minute, is24HrView);
            mTimePicker.setOnTimeChangedListener(this);

            // Cancel button.
            Button cancelButton = rootLayout.findViewById(R.id.tritonApp_alarm_picker_button_cancel);
            if (cancelButton != null) {
                cancelButton.setText(R.string.tritonApp_common_cancel);
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismiss();
                    }
                });
            }

            // Set button.
            Button setButton = rootLayout.findViewById(R.id.tritonApp_alarm_picker_button_set);
            if (setButton != null) {
                setButton.setText(R.string.tritonApp_common_ok);
                setButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mTimePicker.onTimeSet();
                        dismiss();
                    }
                });
            }
        }

        return rootLayout;
    }


    @Override
    public void onDestroy() {
        // Views are released so the destroyed fragment no longer holds them.
        mAmRadioButton = null;
        mTimePicker = null;

        super.onDestroy();
    }


    @Override
    public void onTimeChanged(TdTimePicker timePicker, int hourOfDay, int minute) {
        // In 12 hour mode, the hour is reduced to 0 to 11 and moved to the afternoon when PM is
        // checked: 12 with AM gives 0, 12 with PM gives 12, and 7 with PM gives 19.
        if (!timePicker.is24HourView()) {
            // Handle am/pm
            hourOfDay = (mAmRadioButton.isChecked()) ? (hourOfDay % HOURS_IN_HALF_DAY) : (hourOfDay % HOURS_IN_HALF_DAY) + HOURS_IN_HALF_DAY;
        }

        // A time that has already passed today rolls over to tomorrow, e.g. choosing 7:30 at 8:00
        // gives tomorrow's 7:30. AlarmService reschedules only if this differs from the timestamp
        // it has stored.
        long alarmTimestamp = AlarmService.createFutureTimestamp(hourOfDay, minute);

        Intent intent = new Intent(getActivity(), AlarmService.class);
        intent.setAction(AlarmService.ACTION_SET_TIME);
        intent.putExtra(AlarmService.EXTRA_LONG_TIMESTAMP, alarmTimestamp);
        // Each change enqueues its own request. JobIntentService runs queued work one item at a
        // time, so the latest choice is applied last.
        AlarmService.enqueueWork(timePicker.getContext(), intent);
    }


    @Override
    public int getTitleResourceId() {
        return 0; // Has no title
    }
}
