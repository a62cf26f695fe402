package com.brivalor.tritonapp.weather;

import android.os.Bundle;

import com.brivalor.tritonapp.data.TdBundle;

/**
 * Keys of the weather bundles: the current weather, and each of its hourly and daily items.
 */
public abstract class WeatherBundle extends TdBundle {

    // Arraylist of bundles
    public static final String ARRAYLIST_DAILY = "Daily";
    public static final String ARRAYLIST_HOURLY = "Hourly";

    // Array of double
    public static final String ARRAY_DOUBLE_COORDINATES = "Coordinates"; // Latitude, longitude

    // Int
    public static final String INT_HUMIDITY = "Humidity";
    public static final String INT_TEMPERATURE = "Temperature";
    public static final String INT_TEMPERATURE_MAX = "TemperatureMax";
    public static final String INT_TEMPERATURE_MIN = "TemperatureMin";

    // Long
    public static final String LONG_TIMESTAMP = "Timestamp";
    public static final String LONG_UPDATE_TIME = "UpdateTime";

    // String
    public static final String STR_DESCRIPTION = "Description";

    private static final long MAX_AGE = 60 * 60 * 1000; // 1 hour


    /**
     * Tells whether the weather can still be shown: false when there is none or when it was fetched
     * more than an hour ago, so that it gets refreshed.
     */
    public static boolean isWeatherValid(Bundle weather) {
        return weather != null && System.currentTimeMillis() - weather.getLong(LONG_UPDATE_TIME) < MAX_AGE;
    }
}
