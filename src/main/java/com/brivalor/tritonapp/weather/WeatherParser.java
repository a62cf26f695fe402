package com.brivalor.tritonapp.weather;

import android.content.Context;
import android.location.Location;
import android.net.Uri;

import com.brivalor.tritonapp.app.ApplicationUtil;
import com.brivalor.tritonapp.parser.JsonParser;
import com.brivalor.util.LocationUtil;

/**
 * Weather at the last known location: the parser builds its own URL each time it parses.
 */
public abstract class WeatherParser extends JsonParser {

    public static final String DEFAULT_SERVER_URL = "http://weather.example/data/forecast";


    public WeatherParser(Context context) {
        super(context);
    }


    /**
     * Parse the weather of the last known location. Without a location there is no URL, so the
     * parse fails.
     */
    @Override
    public void parseAsync() {
        Location location = LocationUtil.getLastKnownNetworkLocation(mContext);
        setUrl(location == null ? null : createUrl(DEFAULT_SERVER_URL, location.getLatitude(), location.getLongitude(),
                ApplicationUtil.getAppLocale(mContext).getLanguage()));
        super.parseAsync();
    }


    @Override
    protected long getHttpCacheMaxAge() {
        return 30 * 60 * 1000; // 30 minutes
    }


    /**
     * Build the weather url of a location, in metric units and in the given language.
     */
    public static String createUrl(String baseServerUrl, double latitude, double longitude, String language) {
        final Uri.Builder builder = Uri.parse(baseServerUrl).buildUpon();
        builder.appendQueryParameter("lat", String.valueOf(latitude));
        builder.appendQueryParameter("lon", String.valueOf(longitude));
        builder.appendQueryParameter("units", "metric");
        builder.appendQueryParameter("lang", language);
        return builder.build().toString();
    }
}
