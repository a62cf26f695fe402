// Stand-in for the Nielsen App SDK's AppSdk (not available here): no measurement request is made, the
// calls are logged (tag "NielsenAppSdk"). The opt-out page http://nielsen.example/optout.html links
// "nielsenappsdk://1" (opt out) / "nielsenappsdk://0", which come back to userOptOut.
package com.nielsen.app.sdk;

import android.content.Context;
import android.util.Log;

import java.util.UUID;

public class AppSdk {
    private static final String TAG = "NielsenAppSdk";
    private static AppSdk sInstance;

    private final String mDeviceId = UUID.randomUUID().toString();


    public static AppSdk getInstance(Context context, String configJson, IAppNotifier notifier) {
        Log.i(TAG, "getInstance: " + configJson);
        sInstance = new AppSdk();
        return sInstance;
    }


    public static boolean isValid()             { return sInstance != null; }
    public static String getMeterVersion()      { return "stand-in"; }
    public String getNielsenId()                { return mDeviceId; }
    public String getDeviceId()                 { return mDeviceId; }


    public String userOptOutURLString() {
        return "http://nielsen.example/optout.html";
    }


    public boolean userOptOut(String url) {
        Log.i(TAG, "userOptOut: " + url);
        return true;
    }


    public void play(String json)                   { Log.i(TAG, "play: " + json); }
    public void loadMetadata(String json)           { Log.i(TAG, "loadMetadata: " + json); }
    public void setPlayheadPosition(long seconds)   { Log.v(TAG, "setPlayheadPosition: " + seconds); }
    public void stop()                              { Log.i(TAG, "stop"); }
}
