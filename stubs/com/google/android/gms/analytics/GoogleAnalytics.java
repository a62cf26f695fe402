// Stand-in for Google Analytics' GoogleAnalytics (not available here): one instance per process, the
// opt-out flag kept in memory; no request is made.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics sInstance;
    private boolean mAppOptOut;


    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }


    public Tracker newTracker(String trackingId)    { return new Tracker(trackingId); }
    public void setDryRun(boolean dryRun)           { }
    public void setAppOptOut(boolean optOut)        { mAppOptOut = optOut; }
    public boolean getAppOptOut()                   { return mAppOptOut; }
}
