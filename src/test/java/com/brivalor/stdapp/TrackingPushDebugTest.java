/*
 * Robolectric tests of analytics and Nielsen play tracking, the analytics opt-out prompt, Firebase
 * push notifications and the debug drawer. Tracking is checked only through Robolectric's captured
 * log, filtered by tag and regex in getLogs. tearDown clears the debug system property and resets
 * the analytics app opt-out, since both are process-wide and would carry into later tests. mServer
 * is set only by tests that start a server, so tearDown stops it only when set.
 */
package com.brivalor.stdapp;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.brivalor.stubs.ContentServer;
import com.brivalor.tritonapp.firebase.TdAppFirebaseMessagingService;
import com.brivalor.tritonapp.test.StreamPlayerTestFragment;
import com.brivalor.tritonapp.test.TokenTestFragment;
import com.brivalor.tritonapp.tracking.GoogleAnalyticsTracker;
import com.brivalor.util.Log;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Analytics, push notification, debug screens. */
@RunWith(RobolectricTestRunner.class)
public class TrackingPushDebugTest {
    /**
     * Requires a comma or closing brace right after Play, so hits for longer action names
     * beginning with Play are not counted.
     */
    private static final String PLAY_HIT = "&ea=Play[,}]";
    private final Application mApp = RuntimeEnvironment.getApplication();
    private ContentServer mServer;

    @After
    public void tearDown() {
        System.clearProperty("brivalor.debug");
        GoogleAnalytics.getInstance(mApp).setAppOptOut(false);
        if (mServer != null) {
            mServer.stop();
        }
    }

    @Test
    public void playIsTrackedAndOptOutAnswerIsKept() throws Exception {
        MainActivity activity = launch();
        activity.selectStation("WSTD");
        assertTrue(AppStart.idleUntil(() -> !getLogs("GoogleAnalytics", PLAY_HIT).isEmpty()));
        // The first play hit's label is the station id.
        assertTrue(getLogs("GoogleAnalytics", PLAY_HIT).get(0).contains("&el=WSTD"));
        // The Nielsen log for the same play carries the station id as channelName.
        assertFalse(getLogs("NielsenAppSdk", "play: \\{\"channelName\":\"WSTD\"}").isEmpty());

        // 5 s after the loading, the first launch asks; the user declines
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("GoogleAnalyticsOptOutDialog");
        AppStart.clickDialogButton(dialog, AlertDialog.BUTTON_NEGATIVE);
        // Declining stores true under TrackingPreference in a preferences file named by
        // Log.makeTag.
        assertTrue(mApp.getSharedPreferences(Log.makeTag("GoogleAnalyticsTracker"), Context.MODE_PRIVATE).getBoolean("TrackingPreference", false));

        // Next launch: the SDK starts opted in again, the kept answer stops the hits
        GoogleAnalytics.getInstance(mApp).setAppOptOut(false);
        GoogleAnalyticsTracker tracker = new GoogleAnalyticsTracker(mApp, "UA-00000000-1");
        Bundle station = new Bundle();
        station.putString("Id", "WSTD");
        int playHits = getLogs("GoogleAnalytics", PLAY_HIT).size();
        // Source then state 203 is the sequence that produced a play hit before. The unchanged
        // count shows the preference suppresses it.
        tracker.onPlayerSourceChanged(station, null);
        tracker.onPlayerStateChanged(203);
        assertEquals(playHits, getLogs("GoogleAnalytics", PLAY_HIT).size());
    }

    @Test
    public void appLaunchedAgainWhileTheServicesRunTracksEachPlayOnce() throws Exception {
        mServer = AppStart.startServer(null);
        ActivityController<MainActivity> left = AppStart.launch(new Intent(Intent.ACTION_MAIN));
        AppStart.accept(left.get());
        left.get().finish();
        // The first activity goes through its full lifecycle to destruction, while the services it
        // started keep running.
        left.pause().stop().destroy();

        // The config comes again to the running tracking service
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        assertTrue(AppStart.idleUntil(() -> AppStart.isLoaded(activity)));
        activity.selectStation("WSTD");
        assertTrue(AppStart.idleUntil(() -> !getLogs("GoogleAnalytics", PLAY_HIT).isEmpty()));
        // A further idle lets any duplicate hit be logged before the counts are taken.
        AppStart.idle();
        // Exactly one analytics and one Nielsen play per selection, even though the config is
        // delivered to the running tracking service a second time.
        assertEquals(1, getLogs("GoogleAnalytics", PLAY_HIT).size());
        assertEquals(1, getLogs("NielsenAppSdk", "play: ").size());
    }

    @Test
    public void firebaseMessageOpensTheLauncherActivity() throws Exception {
        // An intent shaped like a Firebase message with notification title and body extras.
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("gcm.notification.title", "Std Radio")
                .putExtra("gcm.notification.body", "New show tonight");
        // Delivers the message as a start command with flags 0 and start id 1.
        Robolectric.buildService(TdAppFirebaseMessagingService.class, message).create().startCommand(0, 1);

        NotificationManager notificationManager = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // No other notification is posted in this test, so index 0 is the push notification.
        Notification notification = shadowOf(notificationManager).getAllNotifications().get(0);
        assertEquals("New show tonight", notification.extras.getString(Notification.EXTRA_TEXT));

        notification.contentIntent.send();
        // Sending the content intent starts the launcher activity, which the shadow records
        // instead of running.
        Intent started = shadowOf(mApp).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Intent.ACTION_MAIN, started.getAction());
    }

    @Test
    public void debugDrawerOpensTokenTestAndStreamPlayerTestThatPlays() throws Exception {
        // Turns on the debug menu entries for this test. tearDown clears it.
        System.setProperty("brivalor.debug", "true");
        MainActivity activity = launch();

        // The drawer lists the 8 debug widgets; pick the stream player test
        MainMenuWidget menu = (MainMenuWidget) activity.getSupportFragmentManager().findFragmentById(R.id.stdApp_main_drawer_menu);
        ListAdapter items = menu.getListAdapter();
        List<String> classes = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            classes.add(((Bundle) items.getItem(i)).getString("Class"));
        }
        // Eight debug widgets exist, and each one's class appears among the drawer items.
        assertEquals(8, activity.getDebugWidgetList().size());
        for (Bundle widget : activity.getDebugWidgetList()) {
            assertTrue(classes.contains(widget.getString("Class")));
        }

        // The token test shows the push token
        int tokenTestIdx = classes.indexOf(TokenTestFragment.class.getName());
        // A null view is passed, and the position doubles as the item id.
        menu.getAbsListView().performItemClick(null, tokenTestIdx, tokenTestIdx);
        AppStart.idle();
        Fragment tokenTest = activity.getSupportFragmentManager().findFragmentById(R.id.stdApp_main_viewGroup_widgetContainer);
        // The token test screen shows the same token that FirebaseInstanceId returns.
        assertEquals(FirebaseInstanceId.getInstance().getToken(),
                ((TextView) tokenTest.getView().findViewById(R.id.tritonApp_tokenTest_textView_token)).getText().toString());

        int streamTestIdx = classes.indexOf(StreamPlayerTestFragment.class.getName());
        menu.getAbsListView().performItemClick(null, streamTestIdx, streamTestIdx);
        AppStart.idle();

        // Play a served stream
        Fragment streamTest = activity.getSupportFragmentManager().findFragmentById(R.id.stdApp_main_viewGroup_widgetContainer);
        assertTrue(streamTest instanceof StreamPlayerTestFragment);
        ((TextView) streamTest.getView().findViewById(R.id.tritonApp_test_editText_url)).setText("http://stream.example/ondemand.mp3");
        streamTest.getView().findViewById(R.id.tritonApp_test_button_play).performClick();
        TextView status = streamTest.getView().findViewById(R.id.tritonApp_test_textView_status);
        // Playback starts asynchronously, so the test waits for the status text to read Playing.
        assertTrue(AppStart.idleUntil(() -> "Playing".contentEquals(status.getText())));
    }


    /** Launches MainActivity on the sample config and accepts the privacy policy. */
    private MainActivity launch() throws Exception {
        // Kept in the field so tearDown stops it.
        mServer = AppStart.startServer(null);
        MainActivity activity = AppStart.launch(new Intent(Intent.ACTION_MAIN)).get();
        AppStart.accept(activity);
        return activity;
    }


    /** The messages logged under the tag that contain the regex. */
    private static List<String> getLogs(String tag, String regex) {
        List<String> logs = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // Uses find, so the regex may match anywhere in the message. The pattern is compiled
            // again for each log item.
            if (Pattern.compile(regex).matcher(item.msg).find()) {
                logs.add(item.msg);
            }
        }
        return logs;
    }
}
