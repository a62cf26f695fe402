/*
 * Turns incoming Firebase Cloud Messaging messages into system notifications. On each receipt it
 * first makes sure the notification channel exists, then drops data-only messages. For other
 * messages it builds a notification from the payload's title and body that opens the app's
 * launcher activity when tapped and plays the default notification sound. All notifications are
 * posted under the same ID, so a new message replaces the one already showing.
 */
package com.brivalor.tritonapp.firebase;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.brivalor.tritonapp.R;
import com.brivalor.tritonapp.app.ApplicationUtil;

public class TdAppFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "TdAppFirebaseMessagingService";
    public static final String CHANNEL_ID = "APP_CHANNEL";

    /**
     * On Android 8.0 and later a notification must name an existing channel or it is not shown.
     * Re-creating a channel with the same ID performs no operation, so this can run for every
     * message.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "App Notifications";
            String description = "Display app notifications";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
// Register the channel with the system. You can't change the importance
// or other notification behaviors after this.
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Every notification reuses ID 0, so setOnlyAlertOnce keeps a replacement from playing its
     * sound again when it arrives while the previous one is still shown.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        return new NotificationCompat.Builder(this, CHANNEL_ID)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setOnlyAlertOnce(true)
            .setColorized(false);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        createNotificationChannel();

        // Data-only messages carry no notification payload
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        if (notification == null) {
            return;
        }

        // Construct intent that brings the app to front when clicking the notification
        Intent intent = ApplicationUtil.createLauncherActivityIntent(this);
        // Request code 0 with FLAG_ONE_SHOT means the tap intent can be sent only once, and
        // setAutoCancel below then removes the notification on that tap.
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
            0 /* Request code */, intent,
            PendingIntent.FLAG_ONE_SHOT);

        // Use NotificationCompat.Builder to deal with API backwards compatibility
        NotificationCompat.Builder notificationBuilder = getNotificationBuilder();
        notificationBuilder.setContentTitle(notification.getTitle());
        notificationBuilder.setContentText(notification.getBody());
        notificationBuilder.setAutoCancel(true);

        notificationBuilder.setSmallIcon(R.drawable.tritonapp_ic_status_playing);
        notificationBuilder.setContentIntent(pendingIntent);

        Uri notificationSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        notificationBuilder.setSound(notificationSoundUri);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }
}
