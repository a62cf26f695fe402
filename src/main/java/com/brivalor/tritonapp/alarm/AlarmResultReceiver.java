/*
 * ResultReceiver that unpacks an alarm time and an enabled flag from each result and hands them to
 * the attached listener. setReceiver swaps or clears that listener, and results arriving with no
 * listener are dropped.
 */
package com.brivalor.tritonapp.alarm;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

public class AlarmResultReceiver extends ResultReceiver {
    private Listener mListener;


    public AlarmResultReceiver(Handler handler) {
        super(handler);
    }


    public void setReceiver(Listener listener) {
        mListener = listener;
    }


    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        if (mListener != null) {
            // Missing keys read as 0 and false.
            long alarmTimestamp = resultData.getLong("com.brivalor.extra.long.timestamp");
            boolean alarmEnabled = resultData.getBoolean("com.brivalor.extra.bool.enabled");
            mListener.onAlarmResult(alarmTimestamp, alarmEnabled);
        }
    }


    public interface Listener {
        void onAlarmResult(long alarmTimestamp, boolean alarmEnabled);
    }
}
