/*
 * Feeds the sample forecast document straight to CurrentWeatherParserTask.doInBackgroundJsonParse,
 * with no network and no async machinery, and checks the fields of the current and daily bundles
 * that WeatherTest does not check on screen.
 */
package com.brivalor.tritonapp.weather;

import android.os.Bundle;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class CurrentWeatherParserTest {

    @Test
    public void sampleDocumentMapsToCurrentAndDailyBundles() throws Exception {
        // A relative path, resolved against the JVM working directory, so the test must run from
        // the folder that holds stubs/.
        final String json = new String(Files.readAllBytes(Paths.get("stubs/content/weather.example/data/forecast")), StandardCharsets.UTF_8);
        final CurrentWeatherParser parser = new CurrentWeatherParser(RuntimeEnvironment.getApplication());

        final Bundle weather = new CurrentWeatherParser.CurrentWeatherParserTask(parser).doInBackgroundJsonParse(new JSONObject(json));

        // WeatherTest checks the temperatures and rows on screen; here the other fields
        assertEquals(62, weather.getInt(WeatherBundle.INT_HUMIDITY));
        assertEquals(1714572000000L, weather.getLong(WeatherBundle.LONG_TIMESTAMP));
        // A delta of 0 requires exact equality for both coordinates.
        assertArrayEquals(new double[]{45.50, -73.57}, weather.getDoubleArray(WeatherBundle.ARRAY_DOUBLE_COORDINATES), 0);

        final Bundle day = weather.<Bundle>getParcelableArrayList(WeatherBundle.ARRAYLIST_DAILY).get(0);
        assertEquals(9, day.getInt(WeatherBundle.INT_TEMPERATURE_MIN));
        // Daily entries carry minimum temperatures but no plain temperature key.
        assertFalse(day.containsKey(WeatherBundle.INT_TEMPERATURE));
    }
}
