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
import java.util.ArrayList;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class CurrentWeatherParserTest {

    @Test
    public void sampleDocumentMapsToCurrentHourlyAndDailyBundles() throws Exception {
        final String json = new String(Files.readAllBytes(Paths.get("stubs/content/weather.example/data/forecast")), StandardCharsets.UTF_8);
        final CurrentWeatherParser parser = new CurrentWeatherParser(RuntimeEnvironment.getApplication());

        final Bundle weather = new CurrentWeatherParser.CurrentWeatherParserTask(parser).doInBackgroundJsonParse(new JSONObject(json));

        assertEquals(18, weather.getInt(WeatherBundle.INT_TEMPERATURE));
        assertEquals(62, weather.getInt(WeatherBundle.INT_HUMIDITY));
        assertEquals("scattered clouds", weather.getString(WeatherBundle.STR_DESCRIPTION));
        assertEquals(1714572000000L, weather.getLong(WeatherBundle.LONG_TIMESTAMP));
        assertArrayEquals(new double[]{45.50, -73.57}, weather.getDoubleArray(WeatherBundle.ARRAY_DOUBLE_COORDINATES), 0);
        assertTrue(WeatherBundle.isWeatherValid(weather));

        final ArrayList<Bundle> hourly = weather.getParcelableArrayList(WeatherBundle.ARRAYLIST_HOURLY);
        assertEquals(6, hourly.size());
        assertEquals(19, hourly.get(0).getInt(WeatherBundle.INT_TEMPERATURE));

        final ArrayList<Bundle> daily = weather.getParcelableArrayList(WeatherBundle.ARRAYLIST_DAILY);
        assertEquals(5, daily.size());
        assertEquals(9, daily.get(0).getInt(WeatherBundle.INT_TEMPERATURE_MIN));
        assertEquals(21, daily.get(0).getInt(WeatherBundle.INT_TEMPERATURE_MAX));
        assertFalse(daily.get(0).containsKey(WeatherBundle.INT_TEMPERATURE));
    }
}
