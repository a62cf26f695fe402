// Stand-in for the Nielsen App SDK's IAppNotifier (not available here).
package com.nielsen.app.sdk;

public interface IAppNotifier {
    void onAppSdkEvent(long timestampEpoch, int code, String message);
}
