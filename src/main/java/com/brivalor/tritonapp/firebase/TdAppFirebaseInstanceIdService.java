/*
 * Logs the Firebase instance ID token whenever the platform reports that it was refreshed. The new
 * token is only written to the debug log, under the FCM_TOKEN tag.
 */
package com.brivalor.tritonapp.firebase;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.brivalor.util.Log;

public class TdAppFirebaseInstanceIdService extends FirebaseInstanceIdService {
    private static final String FCM_TOKEN = "FCM_TOKEN";
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(FCM_TOKEN, "Refreshed FCM token: " + refreshedToken);
    }
}
