// Stand-in for Firebase's RemoteMessage (not available here): built from the message extras; the
// notification payload is in "gcm.notification.title" / "gcm.notification.body".
package com.google.firebase.messaging;

import android.os.Bundle;

public class RemoteMessage {
    private final Bundle mBundle;


    public RemoteMessage(Bundle bundle) {
        mBundle = bundle;
    }


    /** Null for a data-only message. */
    public Notification getNotification() {
        boolean hasNotification = mBundle.containsKey("gcm.notification.title") || mBundle.containsKey("gcm.notification.body");
        return hasNotification ? new Notification(mBundle) : null;
    }


    public static class Notification {
        private final Bundle mBundle;

        Notification(Bundle bundle)     { mBundle = bundle; }
        public String getTitle()        { return mBundle.getString("gcm.notification.title"); }
        public String getBody()         { return mBundle.getString("gcm.notification.body"); }
    }
}
