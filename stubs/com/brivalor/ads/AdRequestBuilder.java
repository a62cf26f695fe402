// Stand-in for the maker's com.brivalor.ads.AdRequestBuilder (not available): keeps the request's host
// and query parameters (one value per name); no ad server is asked.
package com.brivalor.ads;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

public class AdRequestBuilder {
    private final Map<String, String> mQueryParameters = new LinkedHashMap<>();
    private String mHost;
    private boolean mLocationTrackingEnabled;


    public AdRequestBuilder(Context context) {
    }


    public AdRequestBuilder setHost(String host) {
        mHost = host;
        return this;
    }


    public AdRequestBuilder enableLocationTracking(boolean enabled) {
        mLocationTrackingEnabled = enabled;
        return this;
    }


    public AdRequestBuilder addQueryParameter(String name, String value) {
        mQueryParameters.put(name, value);
        return this;
    }


    @Override
    public String toString() {
        return mHost + " " + mQueryParameters;
    }
}
