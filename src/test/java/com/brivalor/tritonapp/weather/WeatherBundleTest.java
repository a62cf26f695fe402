/*
 * Checks that WeatherBundle.isWeatherValid accepts an update time 10 minutes old, rejects one 2
 * hours old, and returns false for a null bundle.
 */
package com.brivalor.tritonapp.weather;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class WeatherBundleTest {

    @Test
    public void weatherIsValidOnlyWhenFetchedWithinTheHour() {
        final Bundle weather = new Bundle();

        // 10 minutes is 600000 ms and 2 hours is 7200000 ms. The exact cut-off lies somewhere
        // between these two and is not tested here.
        weather.putLong(WeatherBundle.LONG_UPDATE_TIME, System.currentTimeMillis() - 10 * 60 * 1000);
        assertTrue(WeatherBundle.isWeatherValid(weather));

        weather.putLong(WeatherBundle.LONG_UPDATE_TIME, System.currentTimeMillis() - 2 * 60 * 60 * 1000);
        assertFalse(WeatherBundle.isWeatherValid(weather));

        // A null bundle gives false rather than throwing.
        assertFalse(WeatherBundle.isWeatherValid(null));
    }
}
