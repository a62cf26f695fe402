// Stand-in for Google Analytics' Tracker (not available here): logs each hit (tag "GoogleAnalytics")
// instead of sending it.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private final Map<String, String> mParams = new HashMap<>();


    Tracker(String trackingId) {
        mParams.put("&tid", trackingId);
    }


    public void setAppName(String appName)          { mParams.put("&an", appName); }
    public void setAppVersion(String appVersion)    { mParams.put("&av", appVersion); }
    public void setScreenName(String screenName)    { mParams.put("&cd", screenName); }


    public void send(Map<String, String> hit) {
        Map<String, String> params = new HashMap<>(mParams);
        params.putAll(hit);
        Log.i("GoogleAnalytics", "Hit: " + params);
    }
}
