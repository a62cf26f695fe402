// Stand-in for Google Analytics' GoogleAnalytics (not available here): one instance per process, the
// opt-out and dry-run flags kept in memory; no request is made.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics sInstance;
    private boolean mAppOptOut;
    private boolean mDryRun;


    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }


    public Tracker newTracker(String trackingId)    { return new Tracker(trackingId); }
    public void setDryRun(boolean dryRun)           { mDryRun = dryRun; }
    public void setAppOptOut(boolean optOut)        { mAppOptOut = optOut; }
    public boolean getAppOptOut()                   { return mAppOptOut; }
}
