/*
 * A bound and started Android service that owns at most one TritonPlayer at a time, built from
 * either a station bundle or a podcast bundle, and mirrors its state onto the notification, the
 * home-screen widget, the media session, the legacy remote-control client and a metadata broadcast
 * for other music apps. Commands arrive four ways: start intents, media-session callbacks,
 * media-button broadcasts, or direct calls through the local binder. Player callbacks update the
 * shared fields and then funnel into updateExternalDisplay, which compares the wanted text,
 * artwork, icon, state and duration against the mDisplayInfo cache. It pushes only what changed,
 * then applies all surfaces and broadcasts the cache locally. Track cue points become media
 * bundles that two parser-based enhancers enrich asynchronously, with cover art downloaded and
 * squared in the background, while audio focus, sleep broadcasts and media-route changes drive
 * play, pause, volume and output routing.
 */
package com.brivalor.tritonapp.player;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.mediarouter.media.MediaRouter;

import com.brivalor.player.MediaPlayer;
import com.brivalor.player.PlayerUtil;
import com.brivalor.player.TritonPlayer;
import com.brivalor.tritonapp.R;
import com.brivalor.tritonapp.alarm.SleepService;
import com.brivalor.tritonapp.app.ApplicationUtil;
import com.brivalor.tritonapp.feed.FeedItemBundle;
import com.brivalor.tritonapp.graphics.BitmapUtil;
import com.brivalor.tritonapp.graphics.ImageBundle;
import com.brivalor.tritonapp.graphics.ImageVariantBundle;
import com.brivalor.tritonapp.media.AlbumBundle;
import com.brivalor.tritonapp.media.ArtistBundle;
import com.brivalor.tritonapp.media.MediaBundle;
import com.brivalor.tritonapp.media.npe.ImageEnhancer;
import com.brivalor.tritonapp.media.npe.MediaEnhancer;
import com.brivalor.tritonapp.net.BitmapDownloader;
import com.brivalor.tritonapp.parser.Parser;
import com.brivalor.tritonapp.station.StationBundle;
import com.brivalor.tritonapp.util.ResultReceiverWrapper;
import com.brivalor.util.Assert;
import com.brivalor.util.Debug;
import com.brivalor.util.Log;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Registers itself as the player's cue-point, state and info listener and as the audio-focus
 * listener. Each player callback first checks that the reporting player is the current
 * mTritonPlayer, so events from a player that was already released and replaced are dropped.
 */
@SuppressLint("InlinedApi")
public class PlayerService extends Service implements AudioManager.OnAudioFocusChangeListener,
        MediaPlayer.OnCuePointReceivedListener, MediaPlayer.OnStateChangedListener, MediaPlayer.OnInfoListener
{
    // Broadcast message actions
    public static final String ACTION_CUE_POINT_RECEIVED = "com.brivalor.playerservice.ACTION_CUE_POINT_RECEIVED";
    /**
     * Sent by updateExternalDisplay only when at least one displayed field changed; EXTRA_INFO
     * carries the mDisplayInfo bundle that getDisplayedInfo also returns.
     */
    public static final String ACTION_DISPLAY_INFO_CHANGED = "com.brivalor.playerservice.ACTION_UI_INFO_CHANGED";
    public static final String ACTION_ON_MEDIA_ENHANCED = "com.brivalor.playerservice.ACTION_ON_MEDIA_ENHANCED";
    public static final String ACTION_ON_PLAYER_INFO = "com.brivalor.playerservice.ACTION_ON_PLAYER_INFO";
    public static final String ACTION_PLAYER_STATE_CHANGED = "com.brivalor.playerservice.ACTION_PLAYER_STATE_CHANGED";
    public static final String ACTION_SOURCE_CHANGED= "com.brivalor.playerservice.ACTION_SOURCE_CHANGED";
    /**
     * Command actions consumed by onStartCommand; the pending intents, MediaButtonReceiver and the
     * sleep receiver send several of them back to this same service.
     */
    public static final String ACTION_PAUSE = "com.brivalor.playerservice.ACTION_PAUSE";
    public static final String ACTION_PLAY = "com.brivalor.playerservice.ACTION_PLAY";
    public static final String ACTION_REGISTER_MEDIA_BUTTONS = "com.brivalor.playerservice.ACTION_REGISTER_MEDIA_BUTTONS";
    public static final String ACTION_SET_SOURCE = "com.brivalor.playerservice.ACTION_SET_SOURCE";
    public static final String ACTION_SEEK_BACKWARD = "com.brivalor.playerservice.ACTION_SEEK_BACKWARD";
    public static final String ACTION_SEEK_FORWARD = "com.brivalor.playerservice.ACTION_SEEK_FORWARD";
    /**
     * Needs EXTRA_POSITION in milliseconds; without it the command is ignored rather than seeking
     * to zero.
     */
    public static final String ACTION_SEEK_TO = "com.brivalor.playerservice.ACTION_SEEK_TO";
    public static final String ACTION_TOGGLE_PLAYBACK = "com.brivalor.playerservice.ACTION_TOGGLE_PLAYBACK";

    // Intent extras
    public static final String BUNDLE_ID = "com.brivalor.extra.bundleid";
    /**
     * Boolean on ACTION_SET_SOURCE; when true, setSource calls play after the source is applied.
     */
    public static final String EXTRA_AUTO_PLAY = "com.brivalor.extra.auto_play";
    public static final String EXTRA_CUE_POINT = "com.brivalor.extra.cuepoint";
    public static final String EXTRA_CUE_POINT_TYPE = "com.brivalor.extra.cuepointtype";
    /**
     * Filled from getLastErrorCode on each state-change broadcast, not only when the new state is
     * an error.
     */
    public static final String EXTRA_ERROR_CODE = "com.brivalor.extra.error";
    public static final String EXTRA_INFO = "com.brivalor.extra.info";
    public static final String EXTRA_INFO_EXTRA = "com.brivalor.extra.info_extra";
    public static final String EXTRA_MEDIA = "com.brivalor.extra.media";
    public static final String EXTRA_PLAYER_STATE = "com.brivalor.extra.state";
    /**
     * EXTRA_PODCAST and EXTRA_STATION are both input keys for ACTION_SET_SOURCE, where the podcast
     * wins if both are present, and output keys in broadcasts, where either may be null.
     */
    public static final String EXTRA_PODCAST = "com.brivalor.extra.podcast";
    public static final String EXTRA_STATION = "com.brivalor.extra.station";
    /**
     * Integer milliseconds; seekTo(Intent) uses Integer.MAX_VALUE as the "absent" marker, so that
     * exact value can never be requested.
     */
    public static final String EXTRA_POSITION = "com.brivalor.extra.position";

    public static final String STORE_ID = "com.brivalor.extra.storeid";
    public static final String STORE_URL = "com.brivalor.extra.storeurl";

    // Notification
    public static final String CHANNEL_ID = "PLAYER_CHANNEL";
    /**
     * The same id is passed to startForeground, notify and cancel, so all three act on a single
     * notification.
     */
    public static final int NOTIFICATION_ID = 1;

    // Seek
    private static final int SEEK_TIME = 60000;  // 1 min.

    // Constants
    private static final String TAG = Log.makeTag("PlayerService");

    /**
     * Expected bitmap size for downloaded images.
     */
    private static final int IMAGE_DOWNLOAD_SIZE = 512;

    // Components
    private Bitmap mRemoteControlBitmap;
    /**
     * Last background task that pads the artwork for the remote-control client; its result arrives
     * through onRemoteControlBitmapCreated. Only used on API 14 to 20.
     */
    private RemoteControlBitmapTask mRemoteControlBitmapTask;
    private RemoteControlClient mRemoteControlClient;
    private AudioManager mAudioManager;
    private LocalBroadcastManager mLocalBroadcastManager;

    // API < 21 (Lollipop)
    private ComponentName mMediaButtonsComponent;

    // Playback state
    private boolean mSleepEnabled;
    /**
     * Changed only by onStateChanged from the current player; setStation and setPodcast leave it
     * as it was, so it keeps the old player's last state until the new player reports one.
     */
    private int mPlayerState = MediaPlayer.STATE_RELEASED;
    /**
     * Set on a permanent focus loss when the player was connecting or playing. The next focus gain
     * consumes it to resume playback, and giveUpAudioFocus clears it so a later gain does not
     * restart anything.
     */
    private boolean mPlayOnAudioFocusGain;

    // Player
    private TritonPlayer mTritonPlayer;

    // Station params
    private Bundle mStation;
    /**
     * Chosen by getBestImageUrl for the current station. setStation clears it, but setPodcast does
     * not, so createStreamPlayerSettings can still use it as the artwork fallback for a podcast
     * with no image.
     */
    private String mStationBitmapUrl;
    /**
     * The "cue_type" of the latest cue point, or null. Only the value "track" lets mMedia reach
     * the display, the media session, the metadata broadcast or the cover download.
     */
    private String mCuePointType;
    /**
     * Squared station artwork. updateExternalDisplay uses it as the large-image fallback whenever
     * the chosen bitmap is null.
     */
    private Bitmap mStationBitmap;
    /**
     * Each downloader field is non-null only while its download runs; its listener nulls it on
     * completion, failure or cancel. isDownloading compares the field's URL so the same image is
     * not fetched twice at once.
     */
    private SquareBitmapDownloader mStationBitmapDownloader;

    // Podcast params
    private Bundle mPodcast;

    // NPE
    private Bundle mCuePoint;
    /**
     * Media bundle built from the last "track" cue point. The media enhancer is pointed at this
     * same bundle through setDataBundle, and its results are accepted only while this field still
     * matches.
     */
    private Bundle mMedia;
    private Bitmap mMediaBitmap;
    private MediaEnhancer mMediaEnhancer;
    private ImageEnhancer mMediaImageEnhancer;
    private SquareBitmapDownloader mMediaBitmapDownloader;

    // API >= 21 (Lollipop)
    private MediaSessionCompat mMediaSession;
    /**
     * Kept for the service's lifetime. Each apply sets actions and state on it, then builds a
     * fresh PlaybackStateCompat.
     */
    private PlaybackStateCompat.Builder mMediaSessionStateBuilder;

    // Media router
    private MediaRouter mMediaRouter;

    // Notification
    private NotificationCompat.Builder mNotificationBuilder;
    private NotificationCompat.Action mNotificationActionPause;
    private NotificationCompat.Action mNotificationActionPlay;
    private NotificationCompat.Action mNotificationActionStop;
    private NotificationCompat.Action mNotificationActionSeekBwd;
    private NotificationCompat.Action mNotificationActionSeekFwd;
    private androidx.media.app.NotificationCompat.MediaStyle mNotificationMediaStyle;
    private NotificationManager mNotificationManager;
    /**
     * Replaced by the platform's large-icon width on API 14 to 20, the only versions where the
     * scale task reads it.
     */
    private int mNotificationLargeBitmapSize = 96;  // Default value

    // AppWidget
    private AppWidgetManager mAppWidgetManager;
    private ComponentName mAppWidgetComponent;
    private RemoteViews mAppWidgetViews;
    /**
     * Pixel edge length of the widget's square image; updateAppWidgetLargeBitmap scales artwork to
     * it.
     */
    private int mAppWidgetLargeImageSize;

    // Pending Intents
    private PendingIntent mLauncherPendingIntent;
    /**
     * Built once in onCreate before the notification actions and widget click handlers capture
     * them, so their order there matters.
     */
    private PendingIntent mTogglePlaybackPendingIntent;
    private PendingIntent mPlayPendingIntent;
    private PendingIntent mPausePendingIntent;
    private PendingIntent mSeekBackwardPendingIntent;
    private PendingIntent mSeekForwardPendingIntent;

    // Broadcast extras
    private final Bundle mDisplayInfo = new Bundle();
    /**
     * Reused intent sent with the global sendBroadcast rather than the local manager, so it
     * reaches other apps listening for this music action.
     */
    private final Intent mMetadataIntent = new Intent("com.android.music.metachanged");
    private final Bundle mMetadataIntentBundle = new Bundle();   // Map broadcasted to other music apps

    // Bitmap downloading
    private final BitmapDownloader.OnDownloadListener mMediaBitmapDownloadListener = new BitmapDownloader.OnDownloadListener()
    {
        @Override
        public void onDownloadCompleted(String url, Bitmap bitmap)
        {
            // Clearing the field first lets a later request for the same URL start a new download
            // instead of being treated as already in flight.
            mMediaBitmapDownloader = null;

            // A null result leaves mMediaBitmap unchanged; setMedia has already cleared it when
            // the media changed, so the display keeps its fallback image.
            if (bitmap != null) {
                mMediaBitmap = bitmap;
                updateExternalDisplay();
            }
        }

        @Override
        public void onDownloadFailed(String url)
        {
            mMediaBitmapDownloader = null;
            Log.d(TAG, "Cover art download FAILED: " + url);
        }

        @Override
        public void onDownloadCancelled(String url)
        {
            mMediaBitmapDownloader = null;
        }
    };
    /**
     * Same pattern as the media listener, but fills mStationBitmap, the fallback image for every
     * source.
     */
    private final BitmapDownloader.OnDownloadListener mStationBitmapDownloadListener = new BitmapDownloader.OnDownloadListener()
    {
        @Override
        public void onDownloadCompleted(String url, Bitmap bitmap)
        {
            mStationBitmapDownloader = null;

            if (bitmap != null) {
                mStationBitmap = bitmap;
                updateExternalDisplay();
            }
        }

        @Override
        public void onDownloadFailed(String url)
        {
            mStationBitmapDownloader = null;
            Log.d(TAG, "Station bitmap download FAILED: " + url);
        }

        @Override
        public void onDownloadCancelled(String url)
        {
            mStationBitmapDownloader = null;
        }
    };

    // NPE
    private final Parser.ParserListener mMediaEnhancerListener = new Parser.ParserListener()
    {
        // Runs when MediaEnhancer finishes; it chains the image enhancement so the cover is
        // resolved from the enriched media bundle.
        @Override
        public void onParseSuccess(Parser parser)
        {
            // All three checks are needed because the parse finishes asynchronously: the enhancers
            // may have been released, the media cleared, or a non-track cue point may have arrived
            // meanwhile.
            if ((mMediaEnhancer != null) && (mMedia != null) && "track".equals(mCuePointType)) {
                // Drops results for an older media bundle, since setMedia cancels the parse but a
                // finished result may still be delivered.
                if (MediaBundle.equals(mMedia, mMediaEnhancer.getMedia())) {
                    updateExternalDisplay();
                    // Receivers get copies of the current cue point and media through
                    // broadcastCuePointAction, under a separate action from
                    // ACTION_CUE_POINT_RECEIVED.
                    broadcastCuePointAction(ACTION_ON_MEDIA_ENHANCED);

                    // Enhance the cover-art image associated with the fresh media bundle.
                    Bundle image = mMedia.getBundle("Image");
                    // The image parse starts only after the media parse succeeds. A failed or
                    // cancelled media parse leaves the cover downloaded from the cue point's own
                    // URL.
                    if ((mMediaImageEnhancer != null) && (image != null)) {
                        mMediaImageEnhancer.setImageBundle(image);
                        mMediaImageEnhancer.parseAsync();
                    }
                }
            }
        }

        @Override
        public void onParseFailed(Parser parser, int errorCode) {
            // Nothing to do
        }

        @Override
        public void onParseCancelled(Parser parser) {
            // Nothing to do
        }
    };
    private final Parser.ParserListener mImageEnhancerListener = new Parser.ParserListener()
    {
        @Override
        public void onParseSuccess(Parser parser)
        {
            // Same staleness guard as the media listener: the enhancer, the media and the track
            // type must all still be current.
            if ((mMediaImageEnhancer != null) && (mMedia != null) && "track".equals(mCuePointType)) {
                if (ImageBundle.equals(mMedia.getBundle("Image"), mMediaImageEnhancer.getImageBundle())) {
                    // Re-selects the best URL from the current image bundle. If that URL is
                    // already downloading, nothing restarts; otherwise the old download is
                    // cancelled and the new one begins.
                    downloadMediaBitmap();
                }
            }
        }

        @Override
        public void onParseFailed(Parser parser, int errorCode) {
            // Nothing to do
        }

        @Override
        public void onParseCancelled(Parser parser) {
            // Nothing to do
        }
    };

    /**
     * Sets up all collaborators once for the service's lifetime; onDestroy tears them down in
     * roughly reverse order.
     */
    @Override
    public void onCreate()
    {
        Log.v(TAG, "Service started.");
        mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Created first so that setMedia and releaseMediaEnhancers always find both enhancers.
        createMediaEnhancers();
        // Must come before initExternalDisplay, because the notification actions and widget click
        // handlers capture these pending intents when they are built.
        initPendingIntents();
        // Must precede initExternalDisplay: below Lollipop, initRemoteControl targets
        // mMediaButtonsComponent, which this call sets.
        initMediaButtons();
        // setStation and setPodcast read mMediaRouter.getSelectedRoute when creating a player, so
        // the router has to exist before any source is set.
        initMediaRouter();
        initMediaSession();
        // initAppWidget pushes the initial widget layout right away; the notification is posted
        // only later, once a valid source exists.
        initExternalDisplay();
        // The sleep sync result and sleep broadcasts call updateExternalDisplay, so this
        // registration runs after the display is initialised.
        registerSleepReceiver();

        // Get audio focus
        requestAudioFocus();
    }

    @Override
    public void onDestroy()
    {
        // Give up audio focus
        giveUpAudioFocus();
        // Paired with the registration made in initMediaButtons and on each focus gain; only
        // effective below Lollipop.
        unregisterMediaButtons();

        unregisterSleepReceiver();
        // Also cancels both bitmap downloads, so no listener fires into a destroyed service.
        releaseMediaEnhancers();
        releaseMediaRouter();
        releaseMediaSession();
        // Released after the media session and router, so no session or route callback can reach a
        // released player.
        releasePlayer();
        // Cancels the notification and the scale tasks and pushes the widget's last views, so the
        // widget keeps showing the final state.
        releaseExternalDisplay();
        Log.v(TAG, "Service stopped.");

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        // Runs when the user removes the app's task from recents.
        super.onTaskRemoved(rootIntent);

        // Make sure to cancel the notification when the user clears the app from the background.
        releaseExternalDisplay();

        // The service is stopped and then the whole process is killed, so playback ends with the
        // task; no code after killProcess runs.
        stopSelf();
        android.os.Process.killProcess(android.os.Process.myPid());
    }
    //========================================================================//

    public class LocalBinder extends Binder
    {
        /**
         * Gives in-process clients the live service instance, so they call its public methods
         * directly on the same objects.
         */
        public PlayerService getService() {
            return PlayerService.this;
        }
    }

    /**
     * Called from initNotifications before any builder is built; below API 26 nothing is created
     * and the builder's channel id has no effect.
     */
    private void createNotificationChannel()
    {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "Player Notifications";
            String description = "Display common player notifications";

            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(description);

            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this.
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    private final IBinder mBinder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent)
    {
        // Every bind returns the same LocalBinder instance.
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Handle intent
        String action = intent == null ? null : intent.getAction();
        // A null intent or a missing action does nothing. START_NOT_STICKY means the system does
        // not restart the service with a null intent after killing it.
        if (action != null) {
            switch (action) {
                case ACTION_PLAY:
                    play();
                    break;

                case ACTION_PAUSE:
                    pause();
                    break;

                case ACTION_TOGGLE_PLAYBACK:
                    togglePlayback();
                    break;

                case ACTION_SET_SOURCE:
                    setSource(intent);
                    break;

                case ACTION_SEEK_BACKWARD:
                    seekBackward();
                    break;

                case ACTION_SEEK_FORWARD:
                    seekForward();
                    break;

                case ACTION_SEEK_TO:
                    seekTo(intent);
                    break;

                case ACTION_REGISTER_MEDIA_BUTTONS:
                    registerMediaButtons();
                    break;

                // Reports the unknown action through Assert.fail; the service keeps running.
                default:
                    Assert.fail(TAG, "Unknown action: " + action);
            }
        }

        // Don't restart the service if it gets killed
        return START_NOT_STICKY;
    }

    /**
     * Applies a podcast or station from the intent extras, then optionally starts playback.
     */
    public void setSource(Intent intent)
    {
        // A null intent is ignored entirely, including the auto-play flag.
        if (intent != null) {
            Bundle extras;

            extras = intent.getBundleExtra(EXTRA_PODCAST);
            if (extras != null) {
                // The podcast extra is checked first, so a station extra sent with it is ignored.
                setPodcast(extras);
            } else {
                extras = intent.getBundleExtra(EXTRA_STATION);
                if (extras != null) {
                    setStation(extras);
                } else {
                    Assert.fail(TAG, "Can change the source without providing a station or a podcast.");
                }
            }

            // Runs even when setPodcast or setStation returned early because the bundle matched
            // the current one. Re-sending the current source with auto-play therefore just resumes
            // it.
            if (intent.getBooleanExtra(EXTRA_AUTO_PLAY, false)) {
                this.play();
            }
        }
    }


    // ===== ===== PLAYER STUFF ===== ===== //
    @Override
    public void onStateChanged(MediaPlayer player, int state)
    {
        // Drops states from a player that has already been replaced.
        if (mTritonPlayer != player) {
            return;
        }

        // Change playback state
        if (mPlayerState == state) {
            // Repeated reports of the same state produce neither a display refresh nor a
            // broadcast.
            return;
        }
        mPlayerState = state;

        // The display cache is updated before the broadcast, so receivers calling getDisplayedInfo
        // already see the new state.
        updateExternalDisplay();

        if (state == MediaPlayer.STATE_ERROR) {
            // The foreground status is dropped on error; stopForeground(false) leaves the
            // notification in place.
            stopServiceForeground();
        }

        // Broadcast message
        Intent intent = new Intent(ACTION_PLAYER_STATE_CHANGED);
        intent.putExtra(EXTRA_PLAYER_STATE, state);
        intent.putExtra(EXTRA_PODCAST, mPodcast);  // May be null
        intent.putExtra(EXTRA_STATION, mStation);  // May be null
        // Sent for each state, so receivers must check EXTRA_PLAYER_STATE before reading this
        // code.
        intent.putExtra(EXTRA_ERROR_CODE, player.getLastErrorCode());

        mLocalBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onInfo(MediaPlayer player, int info, int extra)
    {
        // Same stale-player guard as onStateChanged.
        if (mTritonPlayer != player) {
            return;
        }

        if (info == MediaPlayer.INFO_DURATION_CHANGED) {
            // Only the duration info triggers a display refresh; the new duration is then compared
            // in updateExternalDisplay and passed to the media session.
            updateExternalDisplay();

        } else if (info == 270 && mStation != null) {
            // Writes into the live station bundle, so getStation callers and later EXTRA_STATION
            // broadcasts carry the player's alternate mount.
            mStation.putString("AlternateMount", mTritonPlayer.getAlternateMount());
        }

        // Broadcast message
        Intent intent = new Intent(ACTION_ON_PLAYER_INFO);
        // Every info code is rebroadcast with its extra, including those handled above.
        intent.putExtra(EXTRA_INFO, info);
        intent.putExtra(EXTRA_INFO_EXTRA, extra);
        intent.putExtra(EXTRA_PODCAST, mPodcast);  // May be null
        intent.putExtra(EXTRA_STATION, mStation);  // May be null
        mLocalBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Start playback and send an ongoing notification.
     * <br><br>
     * <b>Note:</b> You can use <i>isSourceValid()</i> to make sure you can call play().
     */
    public void play()
    {
        // With no player, only a warning is logged and neither audio focus nor foreground state
        // changes.
        if (mTritonPlayer == null) {
            Log.w(TAG, "Can't start the playback without a valid source.");
        } else {
            // Playback starts first; if focus is granted, the focus request then sets the volume
            // back to full.
            mTritonPlayer.play();

            // When granted, this synchronously runs onAudioFocusChange(GAIN), which restores a
            // volume left at 0 or 0.2 by a transient loss.
            requestAudioFocus();
            // The notification comes from the current builder. Above API 21 this makes the service
            // foreground so playback survives with the app in the background.
            startServiceForeground();
        }
    }

    public void pause()
    {
        if (mTritonPlayer != null) {
            mTritonPlayer.pause();
            // Leaves foreground status but keeps the notification; updateNotificationPlayerState
            // makes it non-ongoing once the play icon shows.
            stopServiceForeground();
        }
    }

    public void togglePlayback()
    {
        // Uses the cached mPlayerState. Completed, error, stopped and paused start playback;
        // connecting, playing, released and any other state go to pause.
        switch (getPlayerState()) {
            case MediaPlayer.STATE_COMPLETED:
            case MediaPlayer.STATE_ERROR:
            case MediaPlayer.STATE_STOPPED:
            case MediaPlayer.STATE_PAUSED:
                play();
                break;

            default:
                pause();
                break;
        }
    }

    public int getPlayerState()
    {
        return mPlayerState;
    }

    private void releasePlayer()
    {
        if (mTritonPlayer != null) {
            // Debug-only log. A station player logs its mount and a podcast player its stream URL,
            // because the missing one is replaced by an empty string.
            if (Debug.isDebugMode()) {
                Bundle playerSettings = mTritonPlayer.getSettings();
                String mount = playerSettings.getString("station_mount");
                if (mount == null) {
                    mount = "";
                }

                String streamUrl = playerSettings.getString("stream_url");
                if (streamUrl == null) {
                    streamUrl = "";
                }

                Log.d(TAG, "Releasing player: " + mount + streamUrl);
            }

            mTritonPlayer.release();
            // Nulling the field makes every callback guard reject further events from the released
            // player.
            mTritonPlayer = null;
        }
    }

    public boolean isSourceValid()
    {
        // True only when the player has a non-empty mount or stream URL. applyNotificationChanges
        // relies on it to avoid posting a notification with no source.
        if (mTritonPlayer == null) {
            return false;
        }

        Bundle settings = mTritonPlayer.getSettings();
        if ( settings == null ) {
            return false;
        }

        // Validate mount
        String mount = settings.getString("station_mount");
        String streamUrl = settings.getString("stream_url");

        // Check if the URL is valid
        return !TextUtils.isEmpty(mount) || !TextUtils.isEmpty(streamUrl);
    }


    // ===== ===== SEEK ===== ===== //
    private void seekBackward()
    {
        // Relative seek of minus SEEK_TIME, one minute; the player decides what happens near the
        // start of the media.
        if (mTritonPlayer != null) {
            mTritonPlayer.seek(-SEEK_TIME);
        }
    }

    public void seekForward()
    {
        if (mTritonPlayer != null) {
            // Relative seek forward by SEEK_TIME.
            mTritonPlayer.seek(SEEK_TIME);
        }
    }

    private void seekTo(Intent intent)
    {
        if (mTritonPlayer != null) {
            // Integer.MAX_VALUE is the marker for a missing extra; only a provided position is
            // forwarded as an absolute millisecond offset.
            int position = intent.getIntExtra(EXTRA_POSITION, Integer.MAX_VALUE);
            if (position != Integer.MAX_VALUE) {
                mTritonPlayer.seekTo(position);
            }
        }
    }

    public void seekTo(int position)
    {
        if (mTritonPlayer != null) {
            // Absolute seek in milliseconds; ignored without a player.
            mTritonPlayer.seekTo(position);
        }
    }

    public boolean isSeekable()
    {
        // False without a player. updateExternalDisplay stores this value as "seekable" to decide
        // which seek controls the surfaces show.
        return (mTritonPlayer != null) && mTritonPlayer.isSeekable();
    }

    /**
     * Get the media duration.
     *
     * @return Length in millisecond or -1 if the duration is unknown.
     */
    public int getDuration()
    {
        // The -1 is also what updateExternalDisplay caches as "duration" while no player exists.
        return mTritonPlayer == null ? -1 : mTritonPlayer.getDuration();
    }

    /**
     * Get the current playback position.
     *
     * @return Playback position in millisecond or 0 if the position is unknown.
     */
    public int getPosition() {
        // Read by applyMediaSessionUiChanges when it builds the playback state.
        return mTritonPlayer == null ? 0 : mTritonPlayer.getPosition();
    }
    //--------------------------------------------------------------------------


    ///////////////////////////////////////////////////////////////////////////
    /// STATION STUFF
    //-------------------------------------------------------------------------
    public Bundle getStation()
    {
        // Returns the live bundle rather than a copy, so callers see later changes such as
        // "AlternateMount".
        return mStation;
    }

    public Bundle getMedia()
    {
        // Null unless the last cue point was a track.
        return mMedia;
    }

    /**
     * Switches to a station: releases the old player, resets media and artwork, creates a new
     * player and announces the change.
     */
    public void setStation(Bundle station)
    {
        // Equality is decided by StationBundle.equals; an equal station keeps the current player,
        // media and artwork.
        if (StationBundle.equals(mStation, station)) {
            return;
        }

        // Release the previous player object
        releasePlayer();
        // Cancels the enhancers and the media download and clears mMedia and mMediaBitmap;
        // mCuePoint and mCuePointType stay as they were.
        setMedia(null);
        mStationBitmapUrl = null;
        mStationBitmap = null;
        // Only one source is active: setting a station drops the podcast, and setPodcast drops the
        // station.
        mPodcast = null;

        // Create the new Player object
        mStation = station;
        // Refreshes the text at once. Both bitmaps were just cleared, so the large image falls
        // back to the app icon until the station image arrives.
        updateExternalDisplay();
        // On completion the listener stores the bitmap and refreshes the display again.
        downloadStationBitmap();

        Bundle settings = createStationPlayerSettings(station);
        String mount = settings.getString("station_mount");
        // Without a mount no player is created. play then only logs a warning, and isSourceValid
        // stays false so no notification is posted.
        if (!TextUtils.isEmpty(mount)) {
            Log.d(TAG, "Creating player for mount: " + mount);
            mTritonPlayer = new TritonPlayer(this, settings);
            // New players take the currently selected route; later changes reach them through
            // mMediaRouterCallback.
            mTritonPlayer.setMediaRoute(mMediaRouter.getSelectedRoute());
            // Only station players get the cue-point listener; podcast players never report cue
            // points.
            mTritonPlayer.setOnCuePointReceivedListener(this);
            mTritonPlayer.setOnInfoListener(this);
            mTritonPlayer.setOnStateChangedListener(this);
        }

        // Broadcast message
        Intent intent = new Intent(ACTION_SOURCE_CHANGED);
        // Broadcast even when no player could be created, so the UI still learns about the
        // selected station.
        intent.putExtra(EXTRA_STATION, mStation);
        mLocalBroadcastManager.sendBroadcast(intent);
    }

    private static Bundle createStationPlayerSettings(Bundle station)
    {
        // Converts a station bundle into the settings keys that TritonPlayer reads.
        Bundle settings = new Bundle();

        // Stream params
        HashMap<String, String> streamParams = createStreamParams(station);
        // The targeting map is added only when at least one parameter is present.
        if (!streamParams.isEmpty()) {
            settings.putSerializable("targeting_params", streamParams);
        }

        // Metadata
        String imageUrl = getBestImageUrl(station.getBundle("Image"));
        Bundle metadata = new Bundle();
        // The artwork URI may be null when the station has no image variant.
        metadata.putString("android.media.metadata.ARTWORK_URI", imageUrl);
        metadata.putString(MediaMetadataCompat.METADATA_KEY_TITLE, station.getString("DisplayName"));

        // Common params
        settings.putBoolean("targeting_location_tracking_enabled", true);
        settings.putBundle("mediaItemMetadata", metadata);
        settings.putString("station_broadcaster", station.getString("Broadcaster"));
        // isSourceValid and releasePlayer later read this mount back from the player's settings.
        settings.putString("station_mount", station.getString("Mount"));
        settings.putString("station_name", station.getString("Id"));
        settings.putString("transport", station.getString("Transport"));
        // A missing "DisableExoPlayer" key reads as false.
        settings.putBoolean("ForceDisableExoPlayer", station.getBoolean("DisableExoPlayer"));

        return settings;
    }

    private static HashMap<String, String> createStreamParams(Bundle station)
    {
        // Builds the targeting map from optional station fields; each one is included only when
        // present. For example, TapBanners "b1" and TapCsegid 5 produce {banners=b1, csegid=5}.
        HashMap<String, String> parameters = new HashMap<>();
        String strValue;
        int intValue;

        // Tap banners
        strValue = station.getString("TapBanners");
        if (!TextUtils.isEmpty(strValue)) {
            parameters.put("banners", strValue);
        }

        // Tap csegid
        intValue = station.getInt("TapCsegid", -1);
        // -1 is the marker for an absent TapCsegid, so an explicit 0 is still sent.
        if (intValue != -1) {
            parameters.put("csegid", String.valueOf(intValue));
        }

        // Distributor targeting
        strValue = station.getString("DistributorTargeting");
        if (!TextUtils.isEmpty(strValue)) {
            parameters.put("dist", strValue);
        }

        // Bundle ID
        strValue = station.getString(BUNDLE_ID);
        if (!TextUtils.isEmpty(strValue)) {
            parameters.put("bundle-id", strValue);
        }

        // Bundle Store ID
        strValue = station.getString(STORE_ID);
        if (!TextUtils.isEmpty(strValue)) {
            parameters.put("store-id", strValue);
        }

        // Bundle Store URL
        strValue = station.getString(STORE_URL);
        if (!TextUtils.isEmpty(strValue)) {
            parameters.put("store-url", strValue);
        }

        return parameters;
    }
    //-------------------------------------------------------------------------


    ///////////////////////////////////////////////////////////////////////////
    //region NPE
    //-------------------------------------------------------------------------
    private void createMediaEnhancers()
    {
        // Each enhancer reports to its own listener, which checks the result is still current
        // before using it.
        mMediaEnhancer = new MediaEnhancer(this);
        mMediaEnhancer.setParserListener(mMediaEnhancerListener);

        mMediaImageEnhancer = new ImageEnhancer(this);
        mMediaImageEnhancer.setParserListener(mImageEnhancerListener);
    }

    private void releaseMediaEnhancers()
    {
        // Both downloads are cancelled here, not only the media one, because this is the teardown
        // path from onDestroy.
        cancelDownload(mMediaBitmapDownloader);
        cancelDownload(mStationBitmapDownloader);

        if (mMediaEnhancer != null)
            mMediaEnhancer.release();

        if (mMediaImageEnhancer != null)
            mMediaImageEnhancer.release();
    }

    private void setMedia(Bundle media)
    {
        // Pending enhancements for the old bundle are cancelled before the field is replaced; the
        // listeners' equality checks also catch results that arrive anyway.
        if (mMediaEnhancer != null)
            mMediaEnhancer.cancel();

        if (mMediaImageEnhancer != null)
            mMediaImageEnhancer.cancel();

        cancelDownload(mMediaBitmapDownloader);
        // Cleared so the display falls back to the station image until the new cover arrives.
        mMediaBitmap = null;

        // Set the new media bundle
        mMedia = media;

        // A new track first downloads the cover URL from the cue point and then starts
        // enhancement. A successful enhancement may start a second download with a better URL.
        if (mMedia != null) {
            downloadMediaBitmap();
            enhanceMediaAsync();
        }
    }

    private void enhanceMediaAsync()
    {
        // Enhancement needs "NpeStaticUrl"; createMedia sets it from the cue point or builds a
        // search URL when both title and artist are known.
        if ((mMediaEnhancer != null) && (mMedia != null) && (mMedia.containsKey("NpeStaticUrl"))) {
            mMediaEnhancer.setDataBundle(mMedia);
            mMediaEnhancer.parseAsync();
        }
    }

    public Bundle getCuePoint()
    {
        // The raw bundle from the player, or null after an empty cue point.
        return mCuePoint;
    }

    /**
     * Receive cue points from the TritonPlayer and create the matching Media bundle.<br>
     * The Media bundle is related to the last received cue point that is of type <b>track</b>.
     *
     * @param player Originating player.
     * @param cuePoint The received cue point. This argument can be <b>null</b>.
     */
    @Override
    public void onCuePointReceived(MediaPlayer player, Bundle cuePoint)
    {
        // Cue points from a replaced player are ignored.
        if (mTritonPlayer != player) {
            return;
        }

        // Ignore consecutive empty cue points
        if ((mCuePoint == null) && (cuePoint == null)) {
            // Two empty cue points in a row would change nothing, so the second one is dropped
            // without a broadcast.
            return;
        }

        // Replace the previous cue point
        mCuePointType = cuePoint == null ? null : cuePoint.getString("cue_type");
        // Any non-null cue point replaces the previous one, even if it is identical.
        mCuePoint = cuePoint;
        // Only "track" cue points produce media; any other type, or null, clears the media along
        // with its cover and enhancements.
        setMedia("track".equals(mCuePointType) ? createMedia(cuePoint) : null);

        updateExternalDisplay();
        // Receivers get the cue point and media as copies, so their changes to top-level keys do
        // not reach the service's bundles.
        broadcastCuePointAction(ACTION_CUE_POINT_RECEIVED);
    }

    private void broadcastCuePointAction(String action)
    {
        // Shared by new cue points and by completed media enhancements; only the action differs.
        Intent intent = new Intent(action);
        intent.putExtra(EXTRA_CUE_POINT_TYPE, mCuePointType);
        // The station is attached as the live field and may be null while a podcast plays.
        intent.putExtra(EXTRA_STATION, mStation);

        if (mCuePoint != null) {
            // The new Bundle copies top-level entries only; nested bundles such as "Artist" or
            // "Album" are still shared.
            intent.putExtra(EXTRA_CUE_POINT, new Bundle(mCuePoint));
        }

        if (mMedia != null) {
            intent.putExtra(EXTRA_MEDIA, new Bundle(mMedia));
        }

        mLocalBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Create a Media bundle produced from a <b>track</b> cue point.
     *
     * @param cuePoint A <b>track</b> cue point.
     *
     * @return A Media bundle that describes the track.
     */
    public static Bundle createMedia(Bundle cuePoint)
    {
        // Pure function of the cue point; missing keys are simply left out of the result, and each
        // nested bundle is normalised before it is attached.
        Bundle media = new Bundle();
        int intValue;
        long longValue;
        String stringValue;

        // Duration
        intValue = cuePoint.getInt("cue_time_duration");
        // A missing duration reads as 0 and is omitted, as is any negative value.
        if (intValue > 0) {
            media.putInt("Duration", intValue);
        }

        // Timestamp
        longValue = cuePoint.getLong("cue_time_start");
        // A missing start time reads as 0 and is omitted.
        if (longValue != 0) {
            media.putLong("Timestamp", longValue);
        }

        // Title
        String strTitle = cuePoint.getString("cue_title");
        if (!TextUtils.isEmpty(strTitle)) {
            media.putString("Title", strTitle);
        }

        // NpeStaticUrl
        String strNpeStaticUrl = cuePoint.getString("track_nowplaying_url");
        // Only a null URL counts as missing; an empty string is kept and also stops the search-URL
        // fallback below.
        if (strNpeStaticUrl != null) {
            media.putString("NpeStaticUrl", strNpeStaticUrl);
        }

        // Artist
        String strArtistName = cuePoint.getString("track_artist_name");
        // The artist bundle is created only when a name exists, and the lookup fallback below
        // needs the same name.
        if (!TextUtils.isEmpty(strArtistName)) {
            Bundle artist = new Bundle();
            artist.putString("Name", strArtistName);
            ArtistBundle.normalize(artist);
            media.putBundle("Artist", artist);
        }

        // Album
        Bundle album = new Bundle();

        // Album - Genres
        String strGenre = cuePoint.getString("track_genre");
        // A single genre string becomes a one-element "Genres" list.
        if ((strGenre != null) && !strGenre.isEmpty()) {
            ArrayList<String> genres = new ArrayList<>();
            genres.add(strGenre);
            album.putStringArrayList("Genres", genres);
        }

        // Album - Title
        stringValue = cuePoint.getString("track_album_name");
        if (!TextUtils.isEmpty(stringValue)) {
            album.putString("Title", stringValue);
        }

        // Album - Year
        intValue = cuePoint.getInt("track_album_year");
        // A missing year reads as 0 and is omitted.
        if (intValue != 0) {
            album.putInt("Year", intValue);
        }

        // Album - Album image
        stringValue = cuePoint.getString("track_cover_url");
        // The cover URL becomes an image bundle with one variant, the form getBestImageUrl reads
        // later.
        if (!TextUtils.isEmpty(stringValue)) {
            Bundle variant = new Bundle();
            variant.putString("Url", stringValue);
            ImageVariantBundle.normalize(variant);

            Bundle image = new Bundle();
            ImageBundle.addImageVariant(image, variant);
            ImageBundle.normalize(image);
            album.putBundle("Image", image);
        }

        // "Album" is attached only if at least one of genres, title, year or image was found.
        if (!album.isEmpty()) {
            AlbumBundle.normalize(album);
            media.putBundle("Album", album);
        }

        // Without a now-playing URL, look the track up by artist and title
        if ((strNpeStaticUrl == null) && (!TextUtils.isEmpty(strTitle) && (!TextUtils.isEmpty(strArtistName) ))) {
            // Both parts are URL-encoded, so spaces become '+'. For example, artist "Night Owls"
            // and title "Red Train" give term=Night+Owls&title=Red+Train.
            String title_urlEnc = "";
            String artist_urlEnc = "";

            try {
                title_urlEnc = URLEncoder.encode(strTitle, "UTF-8");
                artist_urlEnc = URLEncoder.encode(strArtistName, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                title_urlEnc = "";
            }

            strNpeStaticUrl = "https://itunes.apple.com/search?entity=musicArtist&limit=1&term=" + artist_urlEnc + "&title=" + title_urlEnc;
            media.putString("NpeStaticUrl", strNpeStaticUrl);
        }

        // The media is normalised last, after all optional parts are attached.
        MediaBundle.normalize(media);
        return media;
    }
    //endregion

    //-------------------------------------------------------------------------

    ///////////////////////////////////////////////////////////////////////////
    /// PODCAST STUFF
    //-------------------------------------------------------------------------
    public Bundle getPodcast()
    {
        // Null while a station is the source.
        return mPodcast;
    }

    public void setPodcast(Bundle podcast)
    {
        // An equal podcast, per FeedItemBundle.equals, keeps the current player and artwork.
        if (FeedItemBundle.equals(mPodcast, podcast)) {
            return;
        }

        // Release the previous player object
        releasePlayer();
        // Clears any track media left from the previous station, so its cover does not stay in
        // mMediaBitmap.
        setMedia(null);
        // mStationBitmap is not cleared, so updateExternalDisplay can still show the last station
        // image until the podcast cover loads.
        mStation = null;

        // Create the new Player object
        mPodcast = podcast;
        // Shows the podcast title and feed title at once, before the cover arrives.
        updateExternalDisplay();
        // Podcast covers use the media downloader and mMediaBitmap, the same slot as track covers.
        downloadPodcastBitmap();

        Bundle settings = createStreamPlayerSettings(podcast);
        String streamUrl = settings.getString("stream_url");
        // A player is created only with a non-empty media URL; otherwise the podcast is shown but
        // cannot play.
        if (!TextUtils.isEmpty(streamUrl)) {
            Log.d(TAG, "Creating player for stream: " + streamUrl);
            mTritonPlayer = new TritonPlayer(this, settings);
            mTritonPlayer.setMediaRoute(mMediaRouter.getSelectedRoute());
            mTritonPlayer.setOnInfoListener(this);
            mTritonPlayer.setOnStateChangedListener(this);
        }

        // Broadcast message
        Intent intent = new Intent(ACTION_SOURCE_CHANGED);
        intent.putExtra(EXTRA_PODCAST, mPodcast);
        mLocalBroadcastManager.sendBroadcast(intent);
    }

    private Bundle createStreamPlayerSettings(Bundle podcast)
    {
        // Uses the podcast image when one exists, otherwise the last station image URL kept in
        // mStationBitmapUrl.
        String currentBitmapUrl = getBestImageUrl(podcast.getBundle("Image"));
        String imageUrl = currentBitmapUrl == null ? mStationBitmapUrl : currentBitmapUrl;

        Bundle metadata = new Bundle();
        metadata.putString("android.media.metadata.ARTWORK_URI", imageUrl);
        metadata.putString(MediaMetadataCompat.METADATA_KEY_TITLE, podcast.getString("Title"));

        // A missing or non-positive duration is left out of the metadata.
        int duration = podcast.getInt("Duration");
        if (duration > 0) {
            metadata.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration);
        }

        Bundle settings = new Bundle();
        settings.putBundle("mediaItemMetadata", metadata);
        // isSourceValid and releasePlayer later read this URL back through getSettings.
        settings.putString("stream_url", podcast.getString("MediaUrl"));
        settings.putString("mime_type", podcast.getString("MimeType"));
        return settings;
    }
    //-------------------------------------------------------------------------
    //endregion


    ///////////////////////////////////////////////////////////////////////////
    /// PENDING INTENTS STUFF
    //-------------------------------------------------------------------------
    private void initPendingIntents()
    {
        // Launcher pending intent
        Intent startAppIntent = ApplicationUtil.createLauncherActivityIntent(this);
        // Opens the app's launcher activity; the notification's content intent and the widget's
        // root click both use it.
        mLauncherPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, startAppIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Play pending intent
        Intent playIntent = new Intent(this, PlayerService.class);
        playIntent.setAction(ACTION_PLAY);
        // The service pending intents all use request code 1 but differ in action, so the system
        // keeps them as separate pending intents rather than merging them.
        mPlayPendingIntent = PendingIntent.getService(this, 1, playIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Pause pending intent
        Intent pauseIntent = new Intent(this, PlayerService.class);
        pauseIntent.setAction(ACTION_PAUSE);
        mPausePendingIntent = PendingIntent.getService(this, 1, pauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Toggle playback pending intent
        Intent togglePlaybackIntent = new Intent(this, PlayerService.class);
        togglePlaybackIntent.setAction(ACTION_TOGGLE_PLAYBACK);
        mTogglePlaybackPendingIntent = PendingIntent.getService(this, 1, togglePlaybackIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Seek backward pending intent
        Intent seekBackwardIntent = new Intent(this, PlayerService.class);
        seekBackwardIntent.setAction(ACTION_SEEK_BACKWARD);
        // The seek intents are created with no flags, unlike play, pause and toggle.
        mSeekBackwardPendingIntent = PendingIntent.getService(this, 1, seekBackwardIntent, 0);

        // Seek forward pending intent
        Intent seekForwardIntent = new Intent(this, PlayerService.class);
        seekForwardIntent.setAction(ACTION_SEEK_FORWARD);
        mSeekForwardPendingIntent = PendingIntent.getService(this, 1, seekForwardIntent, 0);
    }
    //-------------------------------------------------------------------------


    ///////////////////////////////////////////////////////////////////////////
    /// AUDIO FOCUS STUFF
    //-------------------------------------------------------------------------
    private void requestAudioFocus()
    {
        // Request audio focus for playback
        int result = mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        // Start immediately if audio focus has been granted.
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            // The gain is handled synchronously instead of waiting for a callback, so media
            // buttons and volume are restored before play returns.
            onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        }
    }

    private void giveUpAudioFocus()
    {
        // Cleared first so a later focus gain does not resume playback the service gave up on
        // purpose.
        mPlayOnAudioFocusGain = false;
        mAudioManager.abandonAudioFocus(this);
    }

    @Override
    public void onAudioFocusChange(int focusChange)
    {
        switch (focusChange)
        {
            case AudioManager.AUDIOFOCUS_GAIN:
                // resume playback
                Log.i(TAG, "Audio focus gain");
                // Re-registers the pre-Lollipop media button receiver each time focus returns,
                // taking the buttons back from another app.
                registerMediaButtons();
                setVolume(1.0f);

                if (mPlayOnAudioFocusGain) {
                    // Cleared before calling play, which requests focus again; the nested gain
                    // then sees false and does not call play a second time.
                    mPlayOnAudioFocusGain = false;
                    play();
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS:
                Log.i(TAG, "Audio focus lost");
                int playerState = getPlayerState();
                // For example, a permanent loss while playing sets the flag and pauses; the next
                // gain calls play. A loss while paused leaves the flag false.
                mPlayOnAudioFocusGain = (playerState == MediaPlayer.STATE_CONNECTING) || (playerState == MediaPlayer.STATE_PLAYING);
                pause();
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                Log.i(TAG, "Audio focus lost transient");
                // A transient loss mutes instead of pausing, so the player state and notification
                // do not change; the next gain restores volume 1.0.
                setVolume(0.0f);
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                Log.i(TAG, "Audio focus lost transient can duck");
                // Ducks to 20% volume; other focus codes fall through with no action.
                setVolume(0.2f);
                break;
        }
    }

    private void setVolume(float volume)
    {
        if (mTritonPlayer != null) {
            mTritonPlayer.setVolume(volume);
        }
    }
    //-------------------------------------------------------------------------


    ///////////////////////////////////////////////////////////////////////////
    /// FOREGROUND SERVICE STUFF
    //-------------------------------------------------------------------------
    private static boolean isForegroundServiceEnabled()
    {
        // Foreground mode applies only above API 21; on 21 and below, startServiceForeground and
        // stopServiceForeground do nothing.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP;
    }

    private void startServiceForeground()
    {
        if (isForegroundServiceEnabled()) {
            // Builds from the current builder, which updateExternalDisplay keeps in step with
            // mDisplayInfo.
            startForeground(NOTIFICATION_ID, mNotificationBuilder.build());
        }
    }

    private void stopServiceForeground()
    {
        if (isForegroundServiceEnabled()) {
            // false keeps the notification posted after leaving the foreground.
            stopForeground(false);
        }
    }
    //-------------------------------------------------------------------------


    ///////////////////////////////////////////////////////////////////////////
    /// EXTERNAL DISPLAY STUFF (AppWidget, notification, remote-control...)
    //-------------------------------------------------------------------------
    private void initExternalDisplay()
    {
        // The widget is initialised first and pushes its layout at once; the notification and
        // remote control wait for the first update.
        initAppWidget();
        initNotifications();
        initRemoteControl();
    }

    private void releaseExternalDisplay()
    {
        // The widget is pushed with its last views, while the notification is cancelled and the
        // remote-control client unregistered.
        releaseAppWidget();
        releaseNotifications();
        releaseRemoteControl();
    }

    /**
     * Computes what all surfaces should show, diffs it against mDisplayInfo, updates only the
     * changed parts, then applies all surfaces and broadcasts if anything changed.
     */
    private void updateExternalDisplay()
    {
        String text0 = null;
        String text1 = null;
        Bitmap largeBitmap;

        // Show station info
        if (mStation != null) {
            // A missing key reads as false, which makes the station image the preferred artwork.
            boolean showCoverArt = mStation.getBoolean("ShowCoverArtInPlayerCtrl");

            // Show media info if we have some
            if ((mPlayerState == MediaPlayer.STATE_PLAYING) && (mMedia != null) && "track".equals(mCuePointType)) {
                // Track text shows only while playing, so a paused station goes back to its own
                // name and description.
                text0 = mMedia.getString("Title");
                text1 = MediaBundle.getArtistName(mMedia);
            }

            // Otherwise, if no media info is available, show station info
            if (TextUtils.isEmpty(text0) && TextUtils.isEmpty(text1)) {
                // The station name and description are used when the track has neither title nor
                // artist.
                text0 = mStation.getString("DisplayName");

                // While connecting, the second line shows the connecting message instead of the
                // description.
                if (mPlayerState == MediaPlayer.STATE_CONNECTING) {
                    text1 = getResources().getString(R.string.tritonApp_player_connecting);
                } else {
                    text1 = mStation.getString("Description");
                }
            }

            // Select the artwork
            largeBitmap = (showCoverArt ? mMediaBitmap : mStationBitmap);
            // With cover art enabled but no cover loaded yet, the station image is used. If that
            // is null too, the app icon below is used.
            if (largeBitmap == null) {
                largeBitmap = mStationBitmap;
            }

        } else {  // Show podcast if any
            if (mPodcast != null) {
                text0 = mPodcast.getString("Title");
                text1 = mPodcast.getString("FeedTitle");
            } else { // Show application info by default
                text0 = ApplicationUtil.getName(this);
            }

            // For a podcast, or with no source, the preferred image is the podcast cover in
            // mMediaBitmap.
            largeBitmap = mMediaBitmap;
        }

        // Fall back on the station image, then on the app icon
        if (largeBitmap == null) {
            largeBitmap = mStationBitmap;
        }

        if (largeBitmap == null) {
            // Final fallback, so the surfaces always receive some large image.
            largeBitmap = ApplicationUtil.getIconBitmap(this);
        }

        // The small icon tells the user whether a sleep timer is active.
        int smallIcon = mSleepEnabled ? R.drawable.tritonapp_ic_status_sleep : R.drawable.tritonapp_ic_status_playing;

        // Playback state
        boolean playerStateUpdated = false;
        boolean seekable = isSeekable();
        // A change in seekability alone also counts as a state change, because it decides which
        // seek actions appear.
        boolean seekabilityUpdated = isDisplayedSeekable() != seekable;

        // On the first call the cached state reads 0, so any non-zero state counts as changed.
        if ((getDisplayedPlayerState() != mPlayerState) || seekabilityUpdated) {
            playerStateUpdated = true;
            mDisplayInfo.putBoolean("seekable", seekable);
            mDisplayInfo.putInt("button_icon", getPlaybackIcon(mPlayerState));
            // The button icon and seekable flag are written before the per-surface updates, which
            // read them back from mDisplayInfo.
            mDisplayInfo.putInt("player_state", mPlayerState);
        }

        if (playerStateUpdated) {
            // At this point text0 and text1 still hold the previous values. The rebuilt
            // notification picks up new text when those sections below run.
            updateAppWidgetPlayerState();
            updateNotificationPlayerState();
            updateRemoteControlPlayerState();
        }

        // Large icon
        boolean largeBitmapUpdated = (getDisplayedLargeBitmap() != largeBitmap);
        // Compares object identity, so a newly decoded bitmap with the same pixels still counts as
        // a change.
        if (largeBitmapUpdated) {
            mDisplayInfo.putParcelable("large_bitmap", largeBitmap);
            updateAppWidgetLargeBitmap();
            // Each surface scales or pads the new image in its own way: the widget and older
            // notifications through scale tasks, the remote control through a padding task.
            updateNotificationLargeBitmap();
            updateRemoteControlLargeBitmap();
        }

        // Small icon (notification)
        boolean smallIconUpdated = (getDisplayedSmallIcon() != smallIcon);
        if (smallIconUpdated ) {
            mDisplayInfo.putInt("small_icon", smallIcon);
            updateNotificationSmallIcon();
        }

        // Text 0
        boolean text0Updated = !TextUtils.equals(getDisplayedText0(), text0);
        // TextUtils.equals treats two nulls as equal, so a missing text that stays missing
        // triggers no update.
        if (text0Updated) {
            mDisplayInfo.putString("text0", text0);
            updateAppWidgetText0();
            updateNotificationText0();
            updateRemoteControlText0();
        }

        // Text 1
        boolean text1Updated = !TextUtils.equals(getDisplayedText1(), text1);
        if (text1Updated) {
            mDisplayInfo.putString("text1", text1);
            updateAppWidgetText1();
            updateNotificationText1();
            updateRemoteControlText1();
        }

        // Duration
        int duration = getDuration();
        // Duration is not shown on the widget or notification; it only triggers the apply step,
        // which passes it to the media session and metadata.
        boolean durationUpdated = (getDisplayedDuration() != duration);
        if (durationUpdated) {
            mDisplayInfo.putInt("duration", duration);
        }

        // If something new to refresh, display changes
        if (playerStateUpdated || largeBitmapUpdated || smallIconUpdated || text0Updated || text1Updated || durationUpdated) {
            // All surfaces are applied together, even if only one field changed. The media session
            // position is also refreshed only here.
            applyAppWidgetChanges();
            applyNotificationChanges();
            applyRemoteControlChanges();
            applyMediaSessionUiChanges();
            applyMetadataIntentChanges();

            // Broadcast message
            Intent intent = new Intent(ACTION_DISPLAY_INFO_CHANGED);
            // The live cache is attached, so receivers should not modify it.
            intent.putExtra(EXTRA_INFO, mDisplayInfo);
            mLocalBroadcastManager.sendBroadcast(intent);
        }
    }

    public Bundle getDisplayedInfo()
    {
        // Returns the cache itself; it changes after each refresh that finds a difference.
        return mDisplayInfo;
    }

    private int getDisplayedDuration()
    {
        // Reads as 0 before the first update stores a duration.
        return mDisplayInfo.getInt("duration");
    }

    private Bitmap getDisplayedLargeBitmap()
    {
        // Reads as null until the first update stores a bitmap.
        return mDisplayInfo.getParcelable("large_bitmap");
    }

    private int getDisplayedPlayerState()
    {
        return mDisplayInfo.getInt("player_state");
    }

    private boolean isDisplayedSeekable()
    {
        return mDisplayInfo.getBoolean("seekable");
    }

    private int getDisplayedSmallIcon()
    {
        return mDisplayInfo.getInt("small_icon");
    }

    private String getDisplayedText0()
    {
        return mDisplayInfo.getString("text0");
    }

    private String getDisplayedText1()
    {
        return mDisplayInfo.getString("text1");
    }

    private int getPlaybackIcon(int playerState)
    {
        // Connecting or playing shows pause for a seekable source and stop for a non-seekable one;
        // any other state shows play.
        if ((playerState == MediaPlayer.STATE_CONNECTING) || (playerState == MediaPlayer.STATE_PLAYING)) {
            // Reads the live player rather than the cached "seekable" flag; both come from
            // isSeekable at the same moment in updateExternalDisplay.
            if ((mTritonPlayer != null) && mTritonPlayer.isSeekable()) {
                return R.drawable.tritonapp_ic_media_pause;
            } else {
                return R.drawable.tritonapp_ic_media_stop;
            }
        } else {
            return R.drawable.tritonapp_ic_media_play;
        }
    }
    //--------------------------------------------------------------------------


    ///////////////////////////////////////////////////////////////////////////
    /// BITMAP DOWNLOADING STUFF
    //-------------------------------------------------------------------------
    private static String getBestImageUrl(Bundle image)
    {
        // Picks the variant for a 512-pixel width. A null variant gives a null URL, which the
        // download methods treat as "no image".
        Bundle variant = ImageBundle.getImageVariantFromWidth(image, IMAGE_DOWNLOAD_SIZE);
        return (variant == null) ? null : variant.getString("Url");
    }

    private boolean isDownloading(BitmapDownloader downloader, String url)
    {
        // A null URL never counts as in progress, so it always goes through the cancel-and-clear
        // path.
        return (downloader != null) && (url != null) && TextUtils.equals(url, downloader.getUrl());
    }

    private void cancelDownload(BitmapDownloader downloader)
    {
        if (downloader != null) {
            // true allows the running download thread to be interrupted.
            downloader.cancel(true);
        }
    }

    /**
     * Downloads an image and, on the background thread, pads it to a square so all surfaces
     * receive square artwork.
     */
    private class SquareBitmapDownloader extends BitmapDownloader
    {
        public SquareBitmapDownloader(BitmapDownloader.OnDownloadListener listener, long httpCacheMaxAge)
        {
            super(listener, httpCacheMaxAge);
        }

        @Override
        protected Bitmap doInBackground(String... paths)
        {
            Bitmap sourceBitmap = super.doInBackground(paths);
            // A failed download passes null on to the listener's completion callback.
            if (sourceBitmap == null) {
                return null;
            }

            // Note: The following code create a square image if needed.

            int srcWidth = sourceBitmap.getWidth();
            int srcHeight = sourceBitmap.getHeight();

            if (srcWidth == srcHeight) {
                // Square images are returned without making a copy.
                return sourceBitmap;
            }

            // For example, 400×300 gives destSize 400, destX 0 and destY 50, so the image is
            // centred with equal top and bottom margins.
            int destSize = Math.max(srcWidth, srcHeight);
            int destX = (destSize - srcWidth) / 2;
            int destY = (destSize - srcHeight) / 2;

            Bitmap destBitmap = Bitmap.createBitmap(destSize, destSize, sourceBitmap.getConfig());

            Canvas canvas = new Canvas(destBitmap);
            canvas.drawBitmap(sourceBitmap, destX, destY, null);
            return destBitmap;
        }
    }

    private void downloadStationBitmap()
    {
        // Does nothing without a station; podcasts use downloadPodcastBitmap.
        if (mStation == null) {
            return;
        }

        // Select the best image size
        Bundle image = mStation.getBundle("Image");
        // The URL is stored before downloading, so createStreamPlayerSettings can reuse it later
        // as a fallback.
        mStationBitmapUrl = getBestImageUrl(image);

        // Download the station image if necessary
        if (!isDownloading(mStationBitmapDownloader, mStationBitmapUrl)) {

            // Cancel any previous download
            cancelDownload(mStationBitmapDownloader);

            // With no URL, the old station image is dropped and the display refreshed only if one
            // was actually shown.
            if (mStationBitmapUrl == null) {
                Log.d(TAG, "No station bitmap URL");

                if (mStationBitmap != null) {
                    mStationBitmap = null;
                    updateExternalDisplay();
                }
            } else {
                // The image bundle's "HttpCacheMaxAge" is passed to the downloader with the
                // request.
                mStationBitmapDownloader = new SquareBitmapDownloader(mStationBitmapDownloadListener, image.getLong("HttpCacheMaxAge"));
                BitmapDownloader.execute(mStationBitmapDownloader, mStationBitmapUrl);
            }
        }
    }

    private void downloadMediaBitmap()
    {
        // Only track media provides a cover; otherwise a null image clears any media bitmap.
        Bundle image = (mMedia != null) && "track".equals(mCuePointType) ? mMedia.getBundle("Image") : null;
        downloadMediaBitmap(image);
    }

    private void downloadPodcastBitmap()
    {
        // A null podcast, or one without an image, clears mMediaBitmap through the null-URL path.
        Bundle image = (mPodcast != null ) ? mPodcast.getBundle("Image") : null;
        downloadMediaBitmap(image);
    }

    /**
     * Shared by track covers and podcast covers, since both fill mMediaBitmap.
     */
    private void downloadMediaBitmap(Bundle image)
    {
        // Select the best image size
        String imageUrl = getBestImageUrl(image);

        // Download the media image if necessary
        if (!isDownloading(mMediaBitmapDownloader, imageUrl)) {

            // Cancel any previous download
            cancelDownload(mMediaBitmapDownloader);

            // Without a URL, the old image is cleared and the display refreshed only if something
            // was shown.
            if (imageUrl == null) {
                if (mMediaBitmap != null) {
                    mMediaBitmap = null;
                    updateExternalDisplay();
                }
            } else {
                mMediaBitmapDownloader = new SquareBitmapDownloader(mMediaBitmapDownloadListener, image.getLong("HttpCacheMaxAge"));
                // Asks the downloader to decode at about 512×512, the same size used to choose the
                // variant, to limit memory use.
                mMediaBitmapDownloader.setSampledSize(IMAGE_DOWNLOAD_SIZE, IMAGE_DOWNLOAD_SIZE);  // Optimize memory
                BitmapDownloader.execute(mMediaBitmapDownloader, imageUrl);
            }
        }
    }
    //-------------------------------------------------------------------------


    ///////////////////////////////////////////////////////////////////////////
    /// MEDIA SESSION STUFF
    //-------------------------------------------------------------------------
    private static boolean isMediaSessionEnabled() {
        // The media session handles buttons and transport controls from Lollipop on; older
        // versions use MediaButtonReceiver and RemoteControlClient instead.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void initMediaSession()
    {
        if (isMediaSessionEnabled()) {
            mMediaSessionStateBuilder = new PlaybackStateCompat.Builder();
            // Starts with no actions and position -1 until the first applyMediaSessionUiChanges.
            mMediaSessionStateBuilder.setState(0, -1, 1.0f);

            mMediaSession = new MediaSessionCompat(getApplicationContext(), TAG);
            // The session is activated at creation, before any source exists.
            mMediaSession.setActive(true);

            // With these flags, media buttons and transport controls arrive as the callback
            // methods below.
            mMediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
            mMediaSession.setCallback(new MediaSessionCompat.Callback()
            {
                @Override
                public void onPlay() {
                    play();
                }

                @Override
                public void onPause() {
                    pause();
                }

                @Override
                public void onStop() {
                    // Stop is handled as pause, so the player and source stay ready to resume.
                    pause();
                }

                @Override
                public void onRewind() {
                    seekBackward();
                }

                @Override
                public void onFastForward() {
                    seekForward();
                }

                @Override
                public void onSeekTo(long position) {
                    // The long position is narrowed to the int milliseconds the player accepts.
                    seekTo((int) position);
                }
            });
        }
    }

    private void releaseMediaSession()
    {
        if (isMediaSessionEnabled()) {
            // Released only under the same API check used at creation, so the field is non-null
            // here.
            mMediaSession.release();
        }
    }

    private final Date mDate = new Date();
    /**
     * Formats podcast timestamps as RFC 3339 strings for the date metadata; mDate is reused to
     * avoid allocating on each update.
     */
    private final SimpleDateFormat RFC3339_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.ENGLISH);

    /**
     * Rebuilds the session metadata and playback state from scratch on each call, using the cache
     * and the live fields.
     */
    private void applyMediaSessionUiChanges()
    {
        if (isMediaSessionEnabled()) {
            MediaMetadataCompat.Builder metadataBuilder = new MediaMetadataCompat.Builder();
            // Play, pause and stop are always offered; seek actions are added only for seekable
            // sources.
            long actions = PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_STOP;

            if (mStation != null) {
                // Mirrors updateExternalDisplay: track metadata appears only while a station is
                // playing a track, and otherwise the displayed texts are used.
                if ((mPlayerState == MediaPlayer.STATE_PLAYING) && (mMedia != null) && "track".equals(mCuePointType)) {
                    metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, MediaBundle.getArtistName(mMedia))
                            .putString(MediaMetadataCompat.METADATA_KEY_TITLE, mMedia.getString("Title"));

                    Bundle album = mMedia.getBundle("Album");
                    if (album != null) {
                        // The album title may be null when the cue point had no album name.
                        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, album.getString("Title"));
                    }
                } else {
                    metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, getDisplayedText0())
                            .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, getDisplayedText1());
                }
            } else if (mPodcast != null) {
                // Duration comes from the player and is -1 without one.
                metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, getDuration())
                        .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, mPodcast.getString("FeedTitle"))
                        .putString(MediaMetadataCompat.METADATA_KEY_TITLE, mPodcast.getString("Title"));

                long timestamp = mPodcast.getLong("Timestamp");
                // A missing or zero timestamp leaves the date out.
                if (timestamp > 0) {
                    mDate.setTime(timestamp);
                    metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DATE, RFC3339_FORMAT.format(mDate));
                }
            } else {
                metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, getDisplayedText0())
                        .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, getDisplayedText1());
            }

            if (isDisplayedSeekable()) {
                actions |= (PlaybackStateCompat.ACTION_FAST_FORWARD | PlaybackStateCompat.ACTION_REWIND | PlaybackStateCompat.ACTION_SEEK_TO);
            }

            int state = playerToPlaybackState(mPlayerState);
            // The position is captured at update time, and with speed 1.0 session clients can move
            // it forward on their own between updates.
            int position = getPosition();

            // Note: We must recreate the PlaybackStateCompat, because it's immutable
            mMediaSessionStateBuilder.setActions(actions);
            mMediaSessionStateBuilder.setState(state, position, 1.0f);
            // The artwork is the cached large image, so it matches the other surfaces.
            metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, getDisplayedLargeBitmap());
            mMediaSession.setMetadata(metadataBuilder.build());
            mMediaSession.setPlaybackState(mMediaSessionStateBuilder.build());
        }
    }

    // Maps the player state codes (200 to 206) to media session states
    private static int playerToPlaybackState(int playerState)
    {
        int state;

        switch (playerState) {
            case MediaPlayer.STATE_COMPLETED:
                // A completed stream is reported as paused, so controllers offer play again.
                state = PlaybackStateCompat.STATE_PAUSED;
                break;

            case MediaPlayer.STATE_CONNECTING:
                state = PlaybackStateCompat.STATE_CONNECTING;
                break;

            case MediaPlayer.STATE_ERROR:
                state = PlaybackStateCompat.STATE_ERROR;
                break;

            case MediaPlayer.STATE_PLAYING:
                state = PlaybackStateCompat.STATE_PLAYING;
                break;

            case MediaPlayer.STATE_RELEASED:
                state = PlaybackStateCompat.STATE_NONE;
                break;

            case MediaPlayer.STATE_STOPPED:
                state = PlaybackStateCompat.STATE_STOPPED;
                break;

            case MediaPlayer.STATE_PAUSED:
                state = PlaybackStateCompat.STATE_PAUSED;
                break;

            default:
                state = PlaybackStateCompat.STATE_NONE;
                // Unknown states are reported through Assert and fall back to STATE_NONE.
                Assert.failUnhandledValue(TAG, playerState);
        }

        return state;
    }
    //-------------------------------------------------------------------------


    ///////////////////////////////////////////////////////////////////////////
    /// METADATA INTENT STUFF
    //-------------------------------------------------------------------------
    private void applyMetadataIntentChanges()
    {
        // The track fields are removed before refilling, so a station with no current track, or a
        // podcast, sends no stale track data.
        mMetadataIntentBundle.remove("track");
        mMetadataIntentBundle.remove("artist");
        mMetadataIntentBundle.remove("album");
        mMetadataIntentBundle.remove("duration");

        if ((mStation != null) && (mMedia != null) && "track".equals(mCuePointType)) {
            mMetadataIntentBundle.putString("track", mMedia.getString("Title"));
            mMetadataIntentBundle.putString("artist", MediaBundle.getArtistName(mMedia));
            mMetadataIntentBundle.putString("album", MediaBundle.getAlbumTitle(mMedia));

            // A missing duration reads as -1 and is left out; any present value is sent as a long.
            int duration = mMedia.getInt("Duration", -1);
            if (duration != -1) {
                mMetadataIntentBundle.putLong("duration", duration);
            }
        }

        boolean playing = (getPlayerState() == MediaPlayer.STATE_PLAYING);
        mMetadataIntentBundle.putBoolean("playing", playing);
        // "playing" and "scrobbling_source" are sent on each call, with or without track data.
        mMetadataIntentBundle.putString("scrobbling_source", getPackageName());

        mMetadataIntent.putExtras(mMetadataIntentBundle);
        // Sent system-wide, not through the local manager, so other apps receive it.
        sendBroadcast(mMetadataIntent);
    }
    //-------------------------------------------------------------------------


    ///////////////////////////////////////////////////////////////////////////
    /// MEDIA ROUTER STUFF
    //-------------------------------------------------------------------------
    private final MediaRouter.Callback mMediaRouterCallback = new MediaRouter.Callback()
    {
        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
            Log.i(TAG, "Media route selected: " + route);
            // Only the current player is rerouted; a player created later takes the router's
            // selected route in its constructor path.
            setMediaRoute(route);
        }

        @Override
        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
            Log.i(TAG, "Media route unselected: " + route);
            // null tells the player that no remote route is selected.
            setMediaRoute(null);
        }

        private void setMediaRoute(MediaRouter.RouteInfo route) {
            if (mTritonPlayer != null) {
                mTritonPlayer.setMediaRoute(route);
            }
        }
    };

    private void initMediaRouter()
    {
        mMediaRouter = MediaRouter.getInstance(getApplicationContext());
        // Only routes matching the player library's remote-playback selector trigger these
        // callbacks.
        mMediaRouter.addCallback(PlayerUtil.createRemotePlaybackRouteSelector(), mMediaRouterCallback);
    }

    private void releaseMediaRouter()
    {
        // Only the callback is removed; the router is a shared instance and is not released.
        mMediaRouter.removeCallback(mMediaRouterCallback);
    }
    //-----------------------------------------------------------------------------


    ///////////////////////////////////////////////////////////////////////////
    /// NOTIFICATION STUFF
    //-------------------------------------------------------------------------
    private static boolean isMediaNotificationEnabled()
    {
        // Lollipop and later use MediaStyle artwork directly; older versions go through the scale
        // task.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    private static boolean isNotificationCompatImageEnabled()
    {
        // API 14 to 20 need the large icon scaled to the platform's notification icon size.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) &&  // API >= 14
                (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP);              // API < 21
    }

    /**
     * Returns a new builder each time; updateNotificationPlayerState relies on this to drop the
     * previous actions.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setOnlyAlertOnce(true)
                .setColorized(false);
    }

    private void initNotifications()
    {
        createNotificationChannel();
        Resources res = getResources();

        if (isNotificationCompatImageEnabled()) {
            // The platform dimension is in pixels for the current density, so the scaled icon
            // matches the notification slot.
            mNotificationLargeBitmapSize = (int) res.getDimension(android.R.dimen.notification_large_icon_width);
        }

        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationMediaStyle = new androidx.media.app.NotificationCompat.MediaStyle();

        // Actions
        mNotificationActionPause = new NotificationCompat.Action.Builder(
                R.drawable.tritonapp_ic_media_pause,
                res.getString(R.string.tritonApp_player_pause),
                mPausePendingIntent).build();

        mNotificationActionPlay = new NotificationCompat.Action.Builder(
                R.drawable.tritonapp_ic_media_play,
                res.getString(R.string.tritonApp_player_play),
                mPlayPendingIntent).build();

        // Stop reuses the pause intent, so stopping a live stream pauses the player.
        mNotificationActionStop = new NotificationCompat.Action.Builder(
                R.drawable.tritonapp_ic_media_stop,
                res.getString(R.string.tritonApp_player_stop),
                mPausePendingIntent).build();

        mNotificationActionSeekBwd = new NotificationCompat.Action.Builder(
                R.drawable.tritonapp_ic_media_seek_backward,
                res.getString(R.string.tritonApp_player_seek_backward),
                mSeekBackwardPendingIntent).build();

        mNotificationActionSeekFwd = new NotificationCompat.Action.Builder(
                R.drawable.tritonapp_ic_media_seek_forward,
                res.getString(R.string.tritonApp_player_seek_forward),
                mSeekForwardPendingIntent).build();

        // Builder
        mNotificationBuilder = getNotificationBuilder();
        mNotificationBuilder.setStyle(mNotificationMediaStyle);
        // Tapping the notification body opens the launcher activity.
        mNotificationBuilder.setContentIntent(mLauncherPendingIntent);
    }

    private void releaseNotifications()
    {
        // Cancels a pending scale so its result cannot re-post the notification after it is
        // cancelled.
        cancelNotificationScaleBitmapTask();

        if (mNotificationManager != null) {
            mNotificationManager.cancel(NOTIFICATION_ID);
        }
    }

    private void applyNotificationChanges()
    {
        // No notification is posted until the player has a mount or stream URL.
        if (isSourceValid() && (mNotificationManager != null)) {
            mNotificationManager.notify(NOTIFICATION_ID, mNotificationBuilder.build());
        }
    }

    /**
     * Last scaled icon on API 14 to 20, reused when the builder is recreated so the icon does not
     * revert to an unscaled image.
     */
    private Bitmap mNotificationCompatScaledBitmap;
    private BitmapUtil.ScaleBitmapTask mNotificationScaleBitmapTask;

    private final BitmapUtil.ScaleBitmapTask.OnScaleBitmapListener mNotificationBitmapScaleListener = new BitmapUtil.ScaleBitmapTask.OnScaleBitmapListener()
    {
        @Override
        public void onBitmapScaled(BitmapUtil.ScaleBitmapTask task, Bitmap result)
        {
            // Only the most recent task's result is used; a superseded task's bitmap is ignored.
            if (mNotificationScaleBitmapTask == task) {
                mNotificationCompatScaledBitmap = result;
                mNotificationBuilder.setLargeIcon(result);
                applyNotificationChanges();
            }
        }
    };

    private void updateNotificationPlayerState()
    {
        boolean seekable = isDisplayedSeekable();

        if (seekable) {
            // With seeking, the actions are added as seek back, main button, seek forward, so
            // indices 0, 1 and 2 show all three compactly. Otherwise only the main button at index
            // 0 exists.
            mNotificationMediaStyle.setShowActionsInCompactView(0, 1, 2);
        } else {
            mNotificationMediaStyle.setShowActionsInCompactView(0);
        }

        // Recreate the builder to reset its actions.
        mNotificationBuilder = getNotificationBuilder();
        // A fresh builder has no actions, so the style, content intent and all fields below are
        // set again.
        mNotificationBuilder.setStyle(mNotificationMediaStyle);
        mNotificationBuilder.setContentIntent(mLauncherPendingIntent);

        // Hide time
        mNotificationBuilder.setShowWhen(false);

        // On lock screen
        mNotificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        mNotificationBuilder.setCategory(NotificationCompat.CATEGORY_TRANSPORT);

        // Actions
        if (seekable) {
            mNotificationBuilder.addAction(mNotificationActionSeekBwd);
        }

        // The action follows the cached button icon from getPlaybackIcon, so the notification and
        // widget show the same control.
        int icon = mDisplayInfo.getInt("button_icon");
        if (icon == R.drawable.tritonapp_ic_media_stop) {
            mNotificationBuilder.addAction(mNotificationActionStop);
            // Ongoing while a stop or pause control shows, so the notification cannot be swiped
            // away during playback; the play control makes it dismissable.
            mNotificationBuilder.setOngoing(true);
        } else if (icon == R.drawable.tritonapp_ic_media_pause) {
            mNotificationBuilder.addAction(mNotificationActionPause);
            mNotificationBuilder.setOngoing(true);
        } else {  // Playback icon
            mNotificationBuilder.addAction(mNotificationActionPlay);
            mNotificationBuilder.setOngoing(false);
        }

        if (seekable) {
            mNotificationBuilder.addAction(mNotificationActionSeekFwd);
        }

        // Ticker
        int playerState = getDisplayedPlayerState();
        if (playerState == MediaPlayer.STATE_CONNECTING) {
            // The ticker text is set only while connecting.
            mNotificationBuilder.setTicker(getResources().getString(R.string.tritonApp_player_connecting));
        }

        // On Lollipop and later the cached bitmap is always used. On older versions the last
        // scaled icon is kept unless none exists yet.
        if (isMediaNotificationEnabled() || (mNotificationCompatScaledBitmap == null)) {
            mNotificationCompatScaledBitmap = getDisplayedLargeBitmap();
        }

        // Icon and texts are copied from mDisplayInfo again because the new builder started empty.
        mNotificationBuilder.setLargeIcon(mNotificationCompatScaledBitmap);
        updateNotificationSmallIcon();
        updateNotificationText0();
        updateNotificationText1();
    }

    private void updateNotificationLargeBitmap()
    {
        if (isMediaNotificationEnabled()) {
            // Lollipop and later take the bitmap as is.
            mNotificationBuilder.setLargeIcon(getDisplayedLargeBitmap());

        } else if (isNotificationCompatImageEnabled()) {
            // Note: We use a task because image size depends on DPI. The scaling
            // makes sure we get the expected image size.
            cancelNotificationScaleBitmapTask();
            // The bitmap is scaled to the platform icon size, and mNotificationBitmapScaleListener
            // applies the result when it is done.
            mNotificationScaleBitmapTask = new BitmapUtil.ScaleBitmapTask(mNotificationBitmapScaleListener, mNotificationLargeBitmapSize, mNotificationLargeBitmapSize);
            mNotificationScaleBitmapTask.execute(getDisplayedLargeBitmap());
        }
    }

    private void updateNotificationSmallIcon()
    {
        // Sleep or playing icon, chosen in updateExternalDisplay.
        mNotificationBuilder.setSmallIcon(getDisplayedSmallIcon());
    }

    private void updateNotificationText0()
    {
        // These setters only change the builder; the notification is re-posted by
        // applyNotificationChanges.
        mNotificationBuilder.setContentTitle(getDisplayedText0());
    }

    private void updateNotificationText1()
    {
        mNotificationBuilder.setContentText(getDisplayedText1());
    }

    private void cancelNotificationScaleBitmapTask()
    {
        // Only versions 14 to 20 start these tasks, so other versions have nothing to cancel.
        if (isNotificationCompatImageEnabled() && (mNotificationScaleBitmapTask != null)) {
            mNotificationScaleBitmapTask.cancel(true);
            mNotificationScaleBitmapTask = null;
        }
    }
    //-------------------------------------------------------------------------


    ///////////////////////////////////////////////////////////////////////////
    /// APPWIDGET STUFF - Same layout as the notification, but working on all OS
    //-------------------------------------------------------------------------
    private void initAppWidget()
    {
        // Widget size in pixels for the current density, used as the scale target.
        mAppWidgetLargeImageSize = getResources().getDimensionPixelSize(R.dimen.tritonApp_appWidget_image_size);
        mAppWidgetManager = AppWidgetManager.getInstance(this);
        // Addresses all instances of this app's widget provider at once.
        mAppWidgetComponent = new ComponentName(this, AppWidgetProvider.class);

        // Initial layout
        mAppWidgetViews = new RemoteViews(getPackageName(), R.layout.tritonapp_appwidget);

        // Pending intents
        mAppWidgetViews.setOnClickPendingIntent(R.id.tritonApp_player_button_root, mLauncherPendingIntent);
        // The widget's play button sends the toggle command, so one button serves both play and
        // pause.
        mAppWidgetViews.setOnClickPendingIntent(R.id.tritonApp_playerViewHolder_button_playback, mTogglePlaybackPendingIntent);
        // Pushes the initial layout before any source or text exists.
        applyAppWidgetChanges();
    }

    private void releaseAppWidget()
    {
        cancelAppWidgetScaleBitmapTask();
        // Pushes the current views after cancelling the pending scale, so the widget keeps its
        // last content once the service stops.
        applyAppWidgetChanges();
    }

    private void applyAppWidgetChanges()
    {
        try {
            // On failure, the update is retried with the app icon as the large image.
            mAppWidgetManager.updateAppWidget(mAppWidgetComponent, mAppWidgetViews);
        } catch (Exception e) {

            // Retry with the application icon as the large image
            try {
                Drawable icon = ApplicationUtil.getIconDrawable(this);
                // If the icon is not a BitmapDrawable, the cast fails and is handled by the inner
                // catch.
                Bitmap bitmap = ((BitmapDrawable) icon).getBitmap();
                mAppWidgetViews.setImageViewBitmap(R.id.tritonApp_playerViewHolder_imageView_large, bitmap);
                mAppWidgetManager.updateAppWidget(mAppWidgetComponent, mAppWidgetViews);
            } catch (Exception e2) {
                // A second failure is only logged and the widget keeps its previous content.
                Log.v(TAG, "Unimportant exception: " + e2);
            }
        }
    }

    private BitmapUtil.ScaleBitmapTask mAppWidgetScaleBitmapTask;
    private final BitmapUtil.ScaleBitmapTask.OnScaleBitmapListener mAppWidgetScaleListener = new BitmapUtil.ScaleBitmapTask.OnScaleBitmapListener()
    {
        @Override
        public void onBitmapScaled(BitmapUtil.ScaleBitmapTask task, Bitmap result)
        {
            // Only the latest task's result is applied, so a slow older scale cannot overwrite
            // newer artwork.
            if (mAppWidgetScaleBitmapTask == task) {
                mAppWidgetViews.setImageViewBitmap(R.id.tritonApp_playerViewHolder_imageView_large, result);
                applyAppWidgetChanges();
            }
        }
    };

    private void updateAppWidgetLargeBitmap()
    {
        cancelAppWidgetScaleBitmapTask();
        mAppWidgetScaleBitmapTask = new BitmapUtil.ScaleBitmapTask(mAppWidgetScaleListener, mAppWidgetLargeImageSize, mAppWidgetLargeImageSize);
        // Scales to the widget's square size, then onBitmapScaled sets the image and pushes the
        // views.
        mAppWidgetScaleBitmapTask.execute(getDisplayedLargeBitmap());
    }

    private void updateAppWidgetPlayerState()
    {
        int icon = mDisplayInfo.getInt("button_icon");
        // Uses the same cached icon as the notification's main action.
        mAppWidgetViews.setImageViewResource(R.id.tritonApp_playerViewHolder_button_playback, icon);

        // Hide the play button if the player is released
        int visibility = getDisplayedPlayerState() == MediaPlayer.STATE_RELEASED ? View.GONE : View.VISIBLE;
        // Without a player there is nothing to toggle, so the button is hidden.
        mAppWidgetViews.setViewVisibility(R.id.tritonApp_playerViewHolder_button_playback, visibility);
    }

    private void updateAppWidgetText0()
    {
        String text = getDisplayedText0();
        mAppWidgetViews.setTextViewText(R.id.tritonApp_playerViewHolder_text0, text);

        // Hide the text if null
        int visibility = (text == null) ? View.GONE : View.VISIBLE;
        // A null text hides its row; an empty string keeps the row visible.
        mAppWidgetViews.setViewVisibility(R.id.tritonApp_playerViewHolder_text0, visibility);
    }

    private void updateAppWidgetText1()
    {
        String text = getDisplayedText1();
        mAppWidgetViews.setTextViewText(R.id.tritonApp_playerViewHolder_text1, text);

        // Hide the text if null
        int visibility = (text == null) ? View.GONE : View.VISIBLE;
        // Same rule for the second line.
        mAppWidgetViews.setViewVisibility(R.id.tritonApp_playerViewHolder_text1, visibility);
    }

    private void cancelAppWidgetScaleBitmapTask()
    {
        if (mAppWidgetScaleBitmapTask != null) {
            mAppWidgetScaleBitmapTask.cancel(true);
            // Nulling the field means a cancelled task's late result fails the identity check in
            // the listener.
            mAppWidgetScaleBitmapTask = null;
        }
    }
    //-------------------------------------------------------------------------


    ///////////////////////////////////////////////////////////////////////////
    /// SLEEP MODE
    //-------------------------------------------------------------------------
    private void registerSleepReceiver()
    {
        // Get the current sleep state
        ResultReceiverWrapper resultWrapper = new ResultReceiverWrapper();
        // Asks SleepService for the current sleep state once at start, and afterwards follows its
        // broadcasts.
        resultWrapper.setListener(new ResultReceiverWrapper.OnReceiveResultListener()
        {
            @Override
            public void onReceiveResult(ResultReceiverWrapper wrapper, int resultCode, Bundle extras)
            {
                // Unregister the listener
                wrapper.setListener(null);

                mSleepEnabled = SleepService.isSleepEnabled(extras);
                updateExternalDisplay();
            }
        });

        Intent intent = new Intent(this, SleepService.class);
        intent.setAction("com.brivalor.sleep.ACTION_SYNC");
        intent.putExtra("com.brivalor.extra.result", resultWrapper);
        // Sends the sync request with the result wrapper attached, as a start command to
        // SleepService.
        startService(intent);

        // Register for sleep broadcasts
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.brivalor.sleep.ACTION_ENABLED");
        intentFilter.addAction("com.brivalor.sleep.ACTION_DISABLED");
        intentFilter.addAction("com.brivalor.sleep.ACTION_EXECUTED");
        // Enabled, disabled and executed broadcasts all refresh the small icon; executed also
        // pauses.
        mLocalBroadcastManager.registerReceiver(mSleepReceiver, intentFilter);
    }

    private void unregisterSleepReceiver()
    {
        // Paired with the registration in onCreate.
        mLocalBroadcastManager.unregisterReceiver(mSleepReceiver);
    }

    private final BroadcastReceiver mSleepReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent broadcastIntent)
        {
            mSleepEnabled = SleepService.isSleepEnabled(broadcastIntent.getExtras());
            // The small icon switches between the sleep and playing variants.
            updateExternalDisplay();

            if (broadcastIntent.getAction().equals("com.brivalor.sleep.ACTION_EXECUTED")) {
                Intent stopIntent = new Intent(context, PlayerService.class);
                stopIntent.setAction(ACTION_PAUSE);
                // The pause goes through onStartCommand as ACTION_PAUSE, the same path as the
                // notification's pause button.
                context.startService(stopIntent);
            }
        }
    };
    //-------------------------------------------------------------------------


    ///////////////////////////////////////////////////////////////////////////
    /// MEDIA BUTTONS STUFF (Broadcast receivers)
    //-------------------------------------------------------------------------
    private static boolean isMediaButtonsEnabled() {
        // Before Lollipop, media buttons arrive as broadcasts to MediaButtonReceiver; from
        // Lollipop on, the media session handles them.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
    }

    private void initMediaButtons()
    {
        if (isMediaButtonsEnabled()) {
            // Names the static receiver declared with this class, so the audio manager can target
            // it.
            mMediaButtonsComponent = new ComponentName(getPackageName(), MediaButtonReceiver.class.getName());
            registerMediaButtons();
        }
    }

    private void registerMediaButtons()
    {
        if (isMediaButtonsEnabled()) {
            // Called at creation and on each focus gain, so the receiver takes the buttons back
            // after another app used them.
            mAudioManager.registerMediaButtonEventReceiver(mMediaButtonsComponent);
        }
    }

    private void unregisterMediaButtons()
    {
        if (isMediaButtonsEnabled()) {
            mAudioManager.unregisterMediaButtonEventReceiver(mMediaButtonsComponent);
        }
    }

    /**
     * {@link BroadcastReceiver} that selectively handle media key releases.
     *
     * <ul>
     *     <li>Below Android 5.0: Respect media buttons broadcasts</li>
     *     <li>Android 5.0 and higher: Handled by {@link MediaSessionCompat}</li>
     * </ul>
     */
    public static class MediaButtonReceiver extends BroadcastReceiver
    {
        /**
         * Static, so the system can deliver button broadcasts even when the service is not
         * running; each handled key starts the service with a command.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (isMediaButtonsEnabled() && Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
                // The key event taken from the broadcast extra.
                KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                // Only key releases are handled, so each press triggers one command.
                if (keyEvent.getAction() == KeyEvent.ACTION_UP) { // Handle media buttons release
                    switch (keyEvent.getKeyCode()) {
                        case KeyEvent.KEYCODE_MEDIA_PLAY:
                            startPlayerService(context, ACTION_PLAY, "KEYCODE_MEDIA_PLAY");
                            break;

                        case KeyEvent.KEYCODE_MEDIA_PAUSE:
                            startPlayerService(context, ACTION_PAUSE, "KEYCODE_MEDIA_PAUSE");
                            break;

                        // The single headset button toggles playback.
                        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:  // Headset button
                            startPlayerService(context, ACTION_TOGGLE_PLAYBACK, "KEYCODE_MEDIA_PLAY_PAUSE");
                            break;

                        case KeyEvent.KEYCODE_MEDIA_STOP:
                            startPlayerService(context, ACTION_PAUSE, "KEYCODE_MEDIA_STOP");
                            break;

                        case KeyEvent.KEYCODE_MEDIA_REWIND:
                        // Previous is treated as rewind and next as fast-forward, because these
                        // sources have no track list.
                        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                            startPlayerService(context, ACTION_SEEK_BACKWARD, "KEYCODE_MEDIA_REWIND");
                            break;

                        case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                        case KeyEvent.KEYCODE_MEDIA_NEXT:
                            startPlayerService(context, ACTION_SEEK_FORWARD, "KEYCODE_MEDIA_FAST_FORWARD");
                            break;
                    }
                }
            }
        }

        private void startPlayerService(Context context, String actionName, String buttonName) {
            // Checked again because the receiver can be reached directly; on Lollipop and later it
            // starts nothing.
            if (isMediaButtonsEnabled()) {
                Log.i(TAG, "Media Button: " + buttonName);
                Intent startIntent = new Intent(context, PlayerService.class);
                startIntent.setAction(actionName);
                context.startService(startIntent);
            }
        }
    }
    //-------------------------------------------------------------------------


    ///////////////////////////////////////////////////////////////////////////
    /// REMOTE CONTROL STUFF (Remote client)
    //-------------------------------------------------------------------------
    private static boolean isRemoteControlEnabled() {
        // RemoteControlClient drives lock-screen controls only on API 14 to 20.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) && // API >= 14
                (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP);             // API < 21
    }

    private void initRemoteControl()
    {
        if ( isRemoteControlEnabled() ) {
            // Button presses from the remote-control surface go to MediaButtonReceiver, which
            // turns them into service commands.
            Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            intent.setComponent(mMediaButtonsComponent);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, 0);

            mRemoteControlClient = new RemoteControlClient(pendingIntent);
            // Starts paused with only play/pause, until the first state update sets the real state
            // and flags.
            mRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
            mRemoteControlClient.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE);
            mAudioManager.registerRemoteControlClient(mRemoteControlClient);
        }
    }

    private void releaseRemoteControl()
    {
        if ( isRemoteControlEnabled() ) {
            if (mRemoteControlBitmapTask != null) {
                // A running padding task is cancelled so its result is not applied after the
                // client is unregistered.
                mRemoteControlBitmapTask.cancel(true);
            }

            mAudioManager.unregisterRemoteControlClient(mRemoteControlClient);
        }
    }

    private void applyRemoteControlChanges()
    {
        if ( isRemoteControlEnabled() ) {
            // true clears the previous metadata, so each apply sends title, album artist and
            // artwork together.
            RemoteControlClient.MetadataEditor metadataEditor = mRemoteControlClient.editMetadata(true);
            metadataEditor.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, mRemoteControlText0);
            metadataEditor.putString(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, mRemoteControlText1);
            metadataEditor.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, mRemoteControlBitmap);
            metadataEditor.apply();
        }
    }

    /**
     * Pads artwork into a larger square on a background thread. It holds the service through a
     * weak reference, so a pending task does not keep a destroyed service in memory.
     */
    private static class RemoteControlBitmapTask extends AsyncTask<Bitmap, Void, Bitmap>
    {
        final WeakReference<PlayerService> mPlayerServiceRef;
        /**
         * The square is 1.4 times the longer side, leaving a margin around the image.
         */
        private final float DEST_RATIO = 1.4f;

        public RemoteControlBitmapTask(PlayerService playerService) {
            mPlayerServiceRef = new WeakReference<>(playerService);
        }

        @Override
        protected Bitmap doInBackground(Bitmap... paramsArray) {
            if (paramsArray == null) {
                return null;
            }

            Bitmap srcBitmap = paramsArray[0];
            if (srcBitmap == null) {
                return null;
            }

            // Center the source bitmap in a larger square bitmap
            int destSize = (int) (Math.max(srcBitmap.getWidth(), srcBitmap.getHeight()) * DEST_RATIO);
            // For example, a 100×80 bitmap gives destSize (int)(100×1.4)=140, destX 20 and destY
            // 30.
            int destX = (destSize - srcBitmap.getWidth()) / 2;
            int destY = (destSize - srcBitmap.getHeight()) / 2;

            Bitmap destBitmap = Bitmap.createBitmap(destSize, destSize, srcBitmap.getConfig());
            new Canvas(destBitmap).drawBitmap(srcBitmap, destX, destY, null);
            return destBitmap;
        }

        @Override
        protected void onPostExecute(Bitmap resultBitmap)
        {
            // Cancelled tasks and failures leave the previous remote-control bitmap as it is.
            if (isCancelled() || (resultBitmap == null) ) {
                return;
            }

            PlayerService playerService = mPlayerServiceRef.get();
            if ( playerService != null ) {
                // Delivered on the main thread, where the service applies the new artwork.
                playerService.onRemoteControlBitmapCreated(resultBitmap);
            }
        }
    }

    private void updateRemoteControlLargeBitmap()
    {
        if (isRemoteControlEnabled()) {
            // Release any previous remote control bitmap (Memory optimization)
            if (mRemoteControlBitmap != null) {
                // The previous padded bitmap is recycled before the new one is produced, and the
                // artwork stays unset until the task finishes.
                mRemoteControlBitmap.recycle();
                mRemoteControlBitmap = null;
            }

            // Cancel previous job
            if (mRemoteControlBitmapTask != null) {
                // A superseded task is cancelled, so onPostExecute skips its result.
                mRemoteControlBitmapTask.cancel(true);
            }

            // Create a squared bitmap
            final Bitmap srcBitmap = getDisplayedLargeBitmap();
            if (srcBitmap == null) {
                // Without a source bitmap, no task runs and the artwork is cleared on the next
                // apply.
                mRemoteControlBitmap = null;
            } else {
                mRemoteControlBitmapTask = new RemoteControlBitmapTask(this);
                mRemoteControlBitmapTask.execute(srcBitmap);
            }
        }
    }

    private void updateRemoteControlPlayerState()
    {
        if (isRemoteControlEnabled()) {
            // Update the transport controls in the display interface
            if (isDisplayedSeekable()) {
                // A seekable source gets next, previous, fast-forward and rewind, which
                // MediaButtonReceiver maps to the seek commands.
                mRemoteControlClient.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_NEXT |
                        RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS |
                        RemoteControlClient.FLAG_KEY_MEDIA_FAST_FORWARD |
                        RemoteControlClient.FLAG_KEY_MEDIA_REWIND |
                        RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE
                );
            } else {
                mRemoteControlClient.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE);
            }

            // Update the player state in the display interface
            int state = playerToRemoteControlState(getDisplayedPlayerState());
            // Uses the cached state so the lock screen matches the other surfaces.
            mRemoteControlClient.setPlaybackState(state);
        }
    }

    /**
     * Both texts start as a single space, and null display text is replaced by a space, so the
     * metadata editor never receives null.
     */
    private String mRemoteControlText0 = " ";
    private String mRemoteControlText1 = " ";

    private void updateRemoteControlText0()
    {
        if (isRemoteControlEnabled()) {
            String text0 = getDisplayedText0();
            // Stored only; applyRemoteControlChanges sends it to the client.
            mRemoteControlText0 = (text0 == null ? " " : text0);  // Avoid null
        }
    }

    private void updateRemoteControlText1()
    {
        if (isRemoteControlEnabled()) {
            String text1 = getDisplayedText1();
            mRemoteControlText1 = (text1 == null ? " " : text1); // Avoid null
        }
    }

    private void onRemoteControlBitmapCreated(Bitmap bitmap)
    {
        if (isRemoteControlEnabled()) {
            // Saves the padded bitmap and applies all metadata again, since the editor clears old
            // values.
            mRemoteControlBitmap = bitmap;
            applyRemoteControlChanges();
        }
    }

    private static int playerToRemoteControlState(int playerState)
    {
        int state;

        switch (playerState) {

            case MediaPlayer.STATE_CONNECTING:
            case MediaPlayer.STATE_PLAYING:
                // Connecting counts as playing on the lock screen, so the controls show pause
                // during buffering.
                state = RemoteControlClient.PLAYSTATE_PLAYING;
                break;

            case MediaPlayer.STATE_ERROR:
                state = RemoteControlClient.PLAYSTATE_ERROR;
                break;

            default:
                // Every other state, including stopped, completed and released, is shown as
                // paused.
                state = RemoteControlClient.PLAYSTATE_PAUSED;
        }

        return state;
    }
    //-------------------------------------------------------------------------
}
