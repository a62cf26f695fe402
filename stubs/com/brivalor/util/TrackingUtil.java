// Stand-in for the maker's com.brivalor.util.TrackingUtil (not available): there is no tracking id
// service here, so there is nothing to prefetch.
package com.brivalor.util;

import android.content.Context;

public class TrackingUtil {

    public static void prefetchTrackingId(Context context) {
    }
}
