/*
 * Binds one weather bundle to the views of a weather layout by registering, in addViewUpdaters,
 * one updater per view id, each keyed by a WeatherBundle field. The class itself holds no state.
 */
package com.brivalor.tritonapp.weather;

import android.view.View;

import com.brivalor.tritonapp.R;
import com.brivalor.tritonapp.viewholder.ViewHolder;

/**
 * Shows a weather bundle: the action bar view, the weather dialog and its hourly and daily rows.
 */
public class WeatherViewHolder extends ViewHolder {

    public WeatherViewHolder(View rootView) {
        super(rootView);
    }


    @Override
    protected String makeTag() {
        return "WeatherViewHolder";
    }


    @Override
    protected void addViewUpdaters() {
        setSelectButtonId(R.id.tritonApp_weatherViewHolder_compoundButton_select);
        // The city text comes from the coordinates array, not from a name key in the bundle.
        addCityTextViewUpdater(R.id.tritonApp_weatherViewHolder_textView_city, WeatherBundle.ARRAY_DOUBLE_COORDINATES);
        // Day of week and hour of day both read the same LONG_TIMESTAMP key, so one timestamp
        // feeds two views.
        addDayOfWeekTextViewUpdater(R.id.tritonApp_weatherViewHolder_textView_dayOfWeek, WeatherBundle.LONG_TIMESTAMP);
        addHourOfDayTextViewUpdater(R.id.tritonApp_weatherViewHolder_textView_hourOfDay, WeatherBundle.LONG_TIMESTAMP);
        addIntegerTextViewUpdater(R.id.tritonApp_weatherViewHolder_textView_temperature, WeatherBundle.INT_TEMPERATURE);
        addIntegerTextViewUpdater(R.id.tritonApp_weatherViewHolder_textView_temperatureMin, WeatherBundle.INT_TEMPERATURE_MIN);
        addIntegerTextViewUpdater(R.id.tritonApp_weatherViewHolder_textView_temperatureMax, WeatherBundle.INT_TEMPERATURE_MAX);
        addIntPercentTextViewUpdater(R.id.tritonApp_weatherViewHolder_textView_humidity, WeatherBundle.INT_HUMIDITY);
        addTextViewUpdater(R.id.tritonApp_weatherViewHolder_textView_description, WeatherBundle.STR_DESCRIPTION);
    }


    /**
     * The body is left empty, so this holder adds no nested widgets.
     */
    @Override
    protected void addNestedWidgets(View rootView) {
    }
}
