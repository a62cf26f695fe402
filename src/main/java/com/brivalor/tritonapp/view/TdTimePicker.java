package com.brivalor.tritonapp.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;

import com.brivalor.tritonapp.R;

import net.simonvt.numberpicker.NumberPicker;

/**
 * Hour and minute pickers inflated from the layout named by pickerLayoutId. That layout must
 * contain TdNumberPicker views with the ids tritonApp_alarm_numberpicker_hour and
 * tritonApp_alarm_numberpicker_minute.
 */
public class TdTimePicker extends TdLinearLayout {

    private final TdNumberPicker mHourSpinner;
    private final TdNumberPicker mMinuteSpinner;

    private OnTimeChangedListener mOnTimeChangedListener;
    private boolean mIs24HourView;



    public TdTimePicker(Context context) {
        this(context, null);
    }


    public TdTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Obtain TdTimePicker styled attributes
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TdTimePicker);
        int layoutId = 0;
        if(a != null) {

            // Retrieve the layout ID
            final TypedValue value = a.peekValue(R.styleable.TdTimePicker_pickerLayoutId);
            if(value != null)
                layoutId = value.resourceId;

            a.recycle();
        }

        // Load the layout
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the inflated pickers become children of this view and
        // findViewById below can reach them.
        inflater.inflate(layoutId, this, true);


        mHourSpinner = findViewById(R.id.tritonApp_alarm_numberpicker_hour);
        mMinuteSpinner = findViewById(R.id.tritonApp_alarm_numberpicker_minute);

        mMinuteSpinner.setMinValue(0);
        mMinuteSpinner.setMaxValue(59);
        // Steps every 100 ms while the minute picker is held down.
        mMinuteSpinner.setOnLongPressUpdateInterval(100);
        mMinuteSpinner.setFormatter(TdNumberPicker.getTwoDigitFormatter());
        mMinuteSpinner.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {

                final int minValue = mMinuteSpinner.getMinValue();
                final int maxValue = mMinuteSpinner.getMaxValue();

                // Wrapping the minutes carries into the hour: 10:59 to :00 gives 11, and 10:00
                // back to :59 gives 9.
                if (oldVal == maxValue && newVal == minValue) {
                    int value = mHourSpinner.getValue() + 1;
                    mHourSpinner.setValue(value);
                }
                else if (oldVal == minValue && newVal == maxValue) {
                    int value = mHourSpinner.getValue() - 1;
                    mHourSpinner.setValue(value);
                }
            }
        });
    }


    public boolean is24HourView() {
        return mIs24HourView;
    }


    /**
     * In 12-hour mode 13 becomes 1, 0 becomes 12 and 12 stays 12. The AM/PM half is not kept, so
     * getCurrentHour() then returns 1 to 12.
     */
    public void initializeTime(int hourOfDay, int minute, boolean is24HourView) {

        // Convert the 24 hour view in 12 hours view
        if(!is24HourView) {
            if (hourOfDay > 12) {
                hourOfDay -= 12;
            }
            else if (hourOfDay == 0) {
                hourOfDay = 12;
            }
        }

        mIs24HourView = is24HourView;

        // Initialization of the hour spinner
        int minHour = (mIs24HourView == true) ? 0 : 1;
        int maxHour = (mIs24HourView == true) ? 23 : 12;
        mHourSpinner.setMaxValue(maxHour);
        mHourSpinner.setMinValue(minHour);
        mHourSpinner.setValue(hourOfDay);

        // Initialization of the minute spinner
        mMinuteSpinner.setValue(minute);

        // Set the two digit formatter attached to the hour spinner only if the hour view is set to 24 hours
        mHourSpinner.setFormatter((mIs24HourView == true) ? NumberPicker.getTwoDigitFormatter() : null);
    }


    /**
     * The listener fires only when this is called, not on each picker change.
     */
    public void onTimeSet() {

        if (mOnTimeChangedListener != null) {
            mOnTimeChangedListener.onTimeChanged(this, getCurrentHour(), getCurrentMinute());
        }
    }


    /**
     * @return The current value of the hour spinner.
     *
     * @see android.widget.TimePicker#getCurrentHour()
     */
    public int getCurrentHour() {
        return mHourSpinner.getValue();
    }


    /**
     * @return The current minute.
     * @see android.widget.TimePicker#getCurrentMinute()
     */
    public int getCurrentMinute() {
        return mMinuteSpinner.getValue();
    }


    /**
     * The callback interface used to indicate the time has been adjusted.
     */
    public interface OnTimeChangedListener {

        void onTimeChanged(TdTimePicker view, int hourOfDay, int minute);
    }


    /**
     * Set the callback that indicates the time has been adjusted by the user.
     * @param onTimeChangedListener the callback.
     */
    public void setOnTimeChangedListener(OnTimeChangedListener onTimeChangedListener) {
        this.mOnTimeChangedListener = onTimeChangedListener;
    }
}
