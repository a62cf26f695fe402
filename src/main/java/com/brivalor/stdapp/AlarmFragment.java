/*
 * Gives the base alarm fragment the stdapp layouts for the alarm screen, the wake-up time picker
 * and the sleep delay picker; the base class does the rest of the work.
 */
package com.brivalor.stdapp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class AlarmFragment extends com.brivalor.tritonapp.alarm.AlarmFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.stdapp_alarm, container, false);
    }

    @Override
    public int getAlarmPickerLayout() {
        return R.layout.stdapp_alarm_time_picker;
    }

    @Override
    public int getSleepPickerLayout() {
        return R.layout.stdapp_alarm_sleep_delay_picker;
    }
}
