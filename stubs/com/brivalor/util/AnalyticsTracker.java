// Stand-in for the maker's com.brivalor.util.AnalyticsTracker (not available): one tracker per process
// that makes no request.
package com.brivalor.util;

import android.content.Context;

public class AnalyticsTracker {
    private static AnalyticsTracker sTracker;


    public static synchronized AnalyticsTracker getTracker(Context context, boolean create) {
        if (sTracker == null && create) {
            sTracker = new AnalyticsTracker();
        }
        return sTracker;
    }


    public void initialize() {
    }
}
