/*
 * Robolectric tests that drive station playback end to end through MainActivity and PlayerService.
 * setUp starts the stub content server, registers a local receiver that records every player-state
 * broadcast in arrival order, launches and accepts MainActivity, and binds the service to get its
 * instance. Each test selects a station or sends a service action, then idles the main looper
 * until the newest recorded broadcast carries an expected state code. It then checks that the
 * notification, media session, on-screen player controls and home-screen widget agree. The
 * index-based checks on mStateIntents assume the list is still empty when the first station is
 * selected.
 */
package com.brivalor.stdapp;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivalor.stubs.ContentServer;
import com.brivalor.tritonapp.player.PlayerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** A station selected in MainActivity plays in PlayerService (AppStart hands it the intents the app starts). */
@RunWith(RobolectricTestRunner.class)
public class PlayStationTest {
    /**
     * Robolectric's application, used for binding, starting the service, string resources and
     * system services.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Written by the receiver on the main looper and never cleared, so it grows through a test.
     * idleUntilState reads only its last entry.
     */
    private final List<Intent> mStateIntents = new ArrayList<>();
    /**
     * Set to null by the unreachable-stream test after stopping it early, which is why tearDown
     * checks for null.
     */
    private ContentServer mServer;
    private MainActivity mActivity;
    /**
     * Assigned in onServiceConnected, which only runs once the looper is idled at the end of
     * setUp.
     */
    private PlayerService mService;

    @Before
    public void setUp() throws Exception {
        // Started before the launch so the activity loads its content from this server.
        mServer = AppStart.startServer(null);
        // Registered before the activity exists so the first state broadcast of a selection is not
        // missed.
        LocalBroadcastManager.getInstance(mApp).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mStateIntents.add(intent);
            }
        }, new IntentFilter(PlayerService.ACTION_PLAYER_STATE_CHANGED));

        mActivity = AppStart.launch(new Intent(Intent.ACTION_MAIN)).get();
        AppStart.accept(mActivity);

        // The bind is made only to reach the service instance through its LocalBinder.
        mApp.bindService(new Intent(mApp, PlayerService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                mService = ((PlayerService.LocalBinder) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, 0);
        // Runs the queued connection callback, so mService is set before any test starts.
        AppStart.idle();
    }

    @After
    public void tearDown() {
        // Skipped when a test has already stopped the server and nulled the field.
        if (mServer != null) {
            mServer.stop();
        }
    }

    @Test
    public void selectedStationPlaysAndServiceActionsStopAndToggleIt() throws Exception {
        mActivity.selectStation("WSTD");
        // Selection is asynchronous, so this waits for state 203 before inspecting the views.
        assertTrue(idleUntilState(203));
        // Broadcast order is part of the contract: the first carries state 201 and the second
        // carries the station bundle with Id WSTD.
        assertEquals(201, mStateIntents.get(0).getIntExtra(PlayerService.EXTRA_PLAYER_STATE, 0));
        assertEquals("WSTD", mStateIntents.get(1).getBundleExtra(PlayerService.EXTRA_STATION).getString("Id"));

        // Notification, media session, player controls and home-screen widget show the same
        Notification notification = getNotification();
        String title = notification.extras.getString(Notification.EXTRA_TITLE);
        assertNotNull(title);
        // While playing, the first notification action is the stop action. After stopping it is
        // rebuilt as play.
        assertEquals(mApp.getString(R.string.tritonApp_player_stop), notification.actions[0].title);
        assertEquals(PlayerService.NOTIFICATION_ID, shadowOf(mService).getLastForegroundNotificationId());
        // Reads a private field by name, so renaming it in PlayerService breaks this test at run
        // time.
        MediaSessionCompat session = ReflectionHelpers.getField(mService, "mMediaSession");
        assertEquals(PlaybackStateCompat.STATE_PLAYING, session.getController().getPlaybackState().getState());
        assertEquals(title, ((TextView) mActivity.findViewById(R.id.tritonApp_playerViewHolder_text0)).getText().toString());
        ImageView button = mActivity.findViewById(R.id.tritonApp_playerViewHolder_button_playback);
        assertEquals(R.drawable.tritonapp_ic_media_stop, shadowOf(button.getDrawable()).getCreatedFromResId());
        RemoteViews widgetViews = ReflectionHelpers.getField(mService, "mAppWidgetViews");
        // A RemoteViews has no views until applied, so it is inflated into a throwaway FrameLayout
        // parent to read the title it would show.
        View widget = widgetViews.apply(mApp, new FrameLayout(mApp));
        assertEquals(title, ((TextView) widget.findViewById(R.id.tritonApp_playerViewHolder_text0)).getText().toString());

        // The notification's stop action stops the live stream; then it offers play
        notification.actions[0].actionIntent.send();
        assertTrue(idleUntilState(205));
        assertEquals(mApp.getString(R.string.tritonApp_player_play), getNotification().actions[0].title);
        // Reaching state 205 also takes the service out of the foreground, while the notification
        // stays posted.
        assertTrue(shadowOf(mService).isForegroundStopped());
        assertEquals(PlaybackStateCompat.STATE_STOPPED, session.getController().getPlaybackState().getState());

        // The widget's toggle plays again; the player controls' button stops, then starts the station again
        mApp.startService(new Intent(mApp, PlayerService.class).setAction(PlayerService.ACTION_TOGGLE_PLAYBACK));
        assertTrue(idleUntilState(203));
        // One playback button toggles both ways, so two clicks move from 203 to 205 and back to
        // 203.
        button.performClick();
        assertTrue(idleUntilState(205));
        button.performClick();
        assertTrue(idleUntilState(203));
    }

    @Test
    public void notificationKeepsTheImageOfTheStationChangedTo() {
        mActivity.selectStation("WSTD");
        assertTrue(idleUntilState(203));
        Bitmap wstd = getDisplayedImage();

        mActivity.selectStation("WTLK");
        // Waits on both conditions because the new station's image and its state can arrive in
        // either order.
        assertTrue(AppStart.idleUntil(() -> !getDisplayedImage().sameAs(wstd) && mService.getPlayerState() == 203));

        // The next state rebuilds the notification
        mApp.startService(new Intent(mApp, PlayerService.class).setAction(PlayerService.ACTION_TOGGLE_PLAYBACK));
        assertTrue(idleUntilState(205));
        // Notification.getLargeIcon returns an Icon, and its bitmap is read reflectively through
        // getBitmap.
        Bitmap notified = ReflectionHelpers.callInstanceMethod(getNotification().getLargeIcon(), "getBitmap");
        assertTrue(getDisplayedImage().sameAs(notified));
    }

    @Test
    public void unreachableStreamEndsInErrorAndToast() {
        // With the server down, the stream cannot be reached.
        mServer.stop();
        mServer = null;

        mActivity.selectStation("WTLK");
        assertTrue(idleUntilState(202));
        // The last broadcast, sent with state 202, carries error code 217, and a network-error
        // toast is shown.
        assertEquals(217, mStateIntents.get(mStateIntents.size() - 1).getIntExtra(PlayerService.EXTRA_ERROR_CODE, 0));
        assertEquals(mApp.getString(R.string.stdApp_playerError_network), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void stationWithPreRollPlaysAfterTheInterstitial() {
        // Counts the intents already started so that only those sent by this selection are
        // inspected.
        int sent = AppStart.sStartedIntents.size();
        mActivity.selectStation("WROK");
        assertTrue(idleUntilState(203));
        assertEquals("WROK", mService.getStation().getString("Id"));

        // The source is set without playing before the interstitial, and played once it has ended
        List<Boolean> autoPlays = new ArrayList<>();
        for (Intent intent : AppStart.sStartedIntents.subList(sent, AppStart.sStartedIntents.size())) {
            if (PlayerService.ACTION_SET_SOURCE.equals(intent.getAction())) {
                autoPlays.add(intent.getBooleanExtra(PlayerService.EXTRA_AUTO_PLAY, false));
            }
        }
        // Exactly two ACTION_SET_SOURCE intents are sent for WROK. The first does not auto-play
        // and the second, sent after the interstitial ends, does.
        assertEquals(List.of(false, true), autoPlays);
    }

    private Notification getNotification() {
        NotificationManager manager = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // The shadow returns the notification currently posted under the service's id.
        return shadowOf(manager).getNotification(PlayerService.NOTIFICATION_ID);
    }

    private Bitmap getDisplayedImage() {
        // The service's displayed-info bundle holds the current image under large_bitmap.
        return mService.getDisplayedInfo().getParcelable("large_bitmap");
    }

    /**
     * Only the newest broadcast is compared, so a state that is passed through and replaced
     * between two polls is never seen. The missing-extra default 0 never matches a real state. It
     * returns whatever AppStart.idleUntil reports.
     */
    private boolean idleUntilState(int state) {
        return AppStart.idleUntil(() -> !mStateIntents.isEmpty()
                && mStateIntents.get(mStateIntents.size() - 1).getIntExtra(PlayerService.EXTRA_PLAYER_STATE, 0) == state);
    }
}
