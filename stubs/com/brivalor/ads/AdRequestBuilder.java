// Stand-in for the maker's com.brivalor.ads.AdRequestBuilder (not available): there is no ad server, so the
// request's settings go nowhere.
package com.brivalor.ads;

import android.content.Context;

public class AdRequestBuilder {

    public AdRequestBuilder(Context context) {
    }


    public AdRequestBuilder setHost(String host) {
        return this;
    }


    public AdRequestBuilder enableLocationTracking(boolean enabled) {
        return this;
    }


    public AdRequestBuilder addQueryParameter(String name, String value) {
        return this;
    }
}
