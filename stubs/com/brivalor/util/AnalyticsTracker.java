// Stand-in for the maker's com.brivalor.util.AnalyticsTracker (not available): records that it was
// initialized and makes no request.
package com.brivalor.util;

import android.content.Context;

public class AnalyticsTracker {
    private static AnalyticsTracker sTracker;
    private boolean mInitialized;


    public static synchronized AnalyticsTracker getTracker(Context context, boolean create) {
        if (sTracker == null && create) {
            sTracker = new AnalyticsTracker();
        }
        return sTracker;
    }


    public void initialize() {
        mInitialized = true;
    }


    public boolean isInitialized() {
        return mInitialized;
    }
}
