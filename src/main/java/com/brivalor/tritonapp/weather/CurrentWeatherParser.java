/*
 * Parses one weather JSON document into a single bundle: the current conditions become its
 * top-level entries, and the hourly and daily sections become lists of bundles built by the same
 * item parser. CurrentWeatherParserTask does the parsing off the main thread. After a successful
 * parse, Parser.syncTaskData makes the result the parser's data bundle, which getWeather returns.
 * The update time stamped on the result is what WeatherBundle.isWeatherValid later checks against
 * its one-hour limit.
 */
package com.brivalor.tritonapp.weather;

import android.content.Context;
import android.os.Bundle;

import com.brivalor.tritonapp.parser.Parser;
import com.brivalor.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The current weather with its hourly and daily forecasts, from one JSON document:
 * { "lat", "lon", "current": {item}, "hourly": [{item}], "daily": [{item}] }, where an item has
 * "dt" (seconds), "temp" (a number, or {"min", "max"} for a day), "humidity" (%) and
 * "weather": [{"description"}].
 */
public class CurrentWeatherParser extends WeatherParser {

    public CurrentWeatherParser(Context context) {
        super(context);
    }


    @Override
    protected ParserTask createParserAsyncTask() {
        return new CurrentWeatherParserTask(this);
    }


    /**
     * Null before the first successful parse. In enhancer mode it is the earlier bundle with the
     * parsed entries merged in.
     */
    public Bundle getWeather() {
        return getDataBundle();
    }



    protected static class CurrentWeatherParserTask extends JsonParserTask {

        public CurrentWeatherParserTask(Parser parser) {
            super(parser);
        }


        @Override
        protected String getTag() {
            return Log.makeTag("CurrentWeatherParserTask");
        }


        @Override
        protected Bundle doInBackgroundJsonParse(JSONObject json) throws JSONException {
            // "current" is required: getJSONObject throws JSONException when it is missing or not
            // an object, so this method throws. lat, lon, hourly and daily are all checked before
            // use.
            Bundle weather = parseItem(json.getJSONObject("current"));
            // Taken from the device clock at parse time, not from the document, so validity is
            // counted from the download.
            weather.putLong(WeatherBundle.LONG_UPDATE_TIME, System.currentTimeMillis());
            if (hasKey(json, "lat") && hasKey(json, "lon")) {
                // Coordinates are stored only when both keys are present, latitude first: {"lat":
                // 48.85, "lon": 2.35} gives [48.85, 2.35].
                weather.putDoubleArray(WeatherBundle.ARRAY_DOUBLE_COORDINATES, new double[]{json.getDouble("lat"), json.getDouble("lon")});
            }
            weather.putParcelableArrayList(WeatherBundle.ARRAYLIST_HOURLY, parseItems(getJsonArray(json, "hourly")));
            weather.putParcelableArrayList(WeatherBundle.ARRAYLIST_DAILY, parseItems(getJsonArray(json, "daily")));
            return weather;
        }


        private ArrayList<Bundle> parseItems(JSONArray jsonItems) throws JSONException {
            ArrayList<Bundle> items = new ArrayList<>();
            // A null array stops the loop at once, so a missing section gives an empty list, never
            // null. Any element that is not an object throws JSONException.
            for (int i = 0; jsonItems != null && i < jsonItems.length(); i++) {
                items.add(parseItem(jsonItems.getJSONObject(i)));
            }
            return items;
        }


        private Bundle parseItem(JSONObject json) throws JSONException {
            Bundle item = new Bundle();
            putTimestampInBundle(json, "dt", item, WeatherBundle.LONG_TIMESTAMP);
            putIntInBundle(json, "humidity", item, WeatherBundle.INT_HUMIDITY);

            // A day has its minimum and maximum temperatures
            JSONObject dayTemperature = json.optJSONObject("temp");
            // optJSONObject returns null when "temp" is a number or is absent. "temp": 21.4 takes
            // the first branch and fills INT_TEMPERATURE, while "temp": {"min": 12.1, "max": 24.8}
            // fills INT_TEMPERATURE_MIN and INT_TEMPERATURE_MAX instead.
            if (dayTemperature == null) {
                putIntFromDoubleInBundle(json, "temp", item, WeatherBundle.INT_TEMPERATURE);
            } else {
                putIntFromDoubleInBundle(dayTemperature, "min", item, WeatherBundle.INT_TEMPERATURE_MIN);
                putIntFromDoubleInBundle(dayTemperature, "max", item, WeatherBundle.INT_TEMPERATURE_MAX);
            }

            JSONArray conditions = getJsonArray(json, "weather");
            // Only the first condition's description is kept, and an empty or absent array leaves
            // STR_DESCRIPTION unset.
            if (conditions != null && conditions.length() > 0) {
                putStringInBundle(conditions.getJSONObject(0), "description", item, WeatherBundle.STR_DESCRIPTION);
            }
            return item;
        }
    }
}
