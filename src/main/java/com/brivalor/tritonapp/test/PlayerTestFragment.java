package com.brivalor.tritonapp.test;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.brivalor.ads.SyncBannerView;
import com.brivalor.player.MediaPlayer;
import com.brivalor.tritonapp.R;
import com.brivalor.tritonapp.data.BundleUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Base screen for exercising a MediaPlayer subclass. Subclasses supply the settings and the
 * player, while this class owns the player, the listeners, audio focus, seek views and banners. A
 * player is rebuilt only when its settings change.
 */
public abstract class PlayerTestFragment<P extends MediaPlayer> extends ListFragment implements
        MediaPlayer.OnCuePointReceivedListener,
        MediaPlayer.OnStateChangedListener,
        MediaPlayer.OnInfoListener,
        AudioManager.OnAudioFocusChangeListener,
        SeekBar.OnSeekBarChangeListener,
        View.OnClickListener {

    private Context mLocalThemeContext;
    private TextView mPlayerStateView;
    private final List<String[]> mListItems = new ArrayList<>();

    private P mPlayer;

    /**
     * Reused by every formatElapsedTime call so that polling does not allocate a new builder each
     * tick.
     */
    private final StringBuilder mDateFormatBuffer = new StringBuilder();
    private View mSeekContainer;

    private SeekBar mPositionSeekBar;
    private TextView mPositionTextView;
    private TextView mDurationTextView;

    /**
     * Bound to the looper of the thread that constructs the fragment, so polling runs on that
     * thread.
     */
    private final Handler mHandler = new Handler();

    /**
     * Reposts itself every 800 ms until removeCallbacks cancels it. Only updateSeekable starts it,
     * and only while the media is seekable.
     */
    private final Runnable mPositionPollingRunnable = new Runnable() {
        @Override
        public void run() {
            updatePosition();
            mHandler.postDelayed(this, 800);
        }
    };

    /**
     * Filled by initBanners on every view creation and emptied by releaseBanners, so it only holds
     * views of the current hierarchy.
     */
    private final ArrayList<SyncBannerView> mSyncBannerViews = new ArrayList<>();


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Slightly hacky way to apply a theme to a fragment, allowing to inflate views manually.
        mLocalThemeContext = new ContextThemeWrapper(getActivity(), R.style.Theme_AppCompat);
        // Inflating through the themed context applies the AppCompat theme to these views
        // regardless of the host activity's theme.
        View rootView = inflater.cloneInContext(mLocalThemeContext).inflate(R.layout.tritonapp_playertest, container, false);

        mPlayerStateView = rootView.findViewById(R.id.tritonApp_test_textView_status);

        rootView.findViewById(R.id.tritonApp_test_button_pause).setOnClickListener(this);
        rootView.findViewById(R.id.tritonApp_test_button_play).setOnClickListener(this);
        rootView.findViewById(R.id.tritonApp_test_button_stop).setOnClickListener(this);
        rootView.findViewById(R.id.tritonApp_test_button_reset).setOnClickListener(this);

        initSeekViews(rootView);
        initBanners(rootView);

        return rootView;
    }


    /**
     * Called when the fragment's activity has been created and this fragment's view hierarchy
     * instantiated. It can be used to do final initialization once these pieces are in place, such
     * as retrieving views or restoring state. It is also useful for fragments that use
     * setRetainInstance to retain their instance, as this callback tells the fragment when it is
     * fully associated with the new activity instance. This is called after onCreateView and before
     * onViewStateRestored.
     *
     * @param savedInstanceState This is the Bundle that was passed to onCreateView.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // Set the list adapter
        setListAdapter(new SimpleListItem2Adapter(mLocalThemeContext, mListItems));

        // Defaults apply only on first creation, so restored field values are not overwritten.
        // reset also releases any player.
        if (savedInstanceState == null) {
            // Reset to default values
            reset();
        }
    }


    /**
     * Called when the Fragment is visible to the user.
     */
    @Override
    public void onResume() {
        super.onResume();
        resumeBanners();
    }

    /**
     * Called when the Fragment is no longer resumed. This is generally tied to Activity.onPause()
     * of the containing Activity's lifecycle.
     */
    @Override
    public void onPause() {
        // Banners pause before the fragment itself pauses, mirroring onResume where they resume
        // after super.
        pauseBanners();
        super.onPause();
    }


    /**
     * Called when the view previously created by onCreateView has been detached from the fragment.
     * The next time the fragment needs to be displayed, a new view will be created. This is called
     * after onStop() and before onDestroy(). It is called even if the fragment has not been
     * created, in order to allow the same to clean up any references to old views.
     */
    @Override
    public void onDestroyView() {
        // Stop progression polling
        stopPositionPolling();

        // Release the player
        releasePlayer();

        // Runs after releasePlayer because releasePlayer calls updateSeekable, which still needs
        // mSeekContainer. Clearing the seek views first would make that call throw.
        releaseBanners();
        releaseSeekViews();

        mPlayerStateView = null;
        super.onDestroyView();
    }


    /**
     * Control buttons
     */
    @Override
    public void onClick(View controlView) {

        int id = controlView.getId();
        if (id == R.id.tritonApp_test_button_play) {
            startPlayer();

        } else if (id == R.id.tritonApp_test_button_stop) {
            stopPlayer();

        } else if (id == R.id.tritonApp_test_button_reset) {
            reset();

        } else if (id == R.id.tritonApp_test_button_pause) {
            pausePlayer();
        }
    }

    /**
     * Reset parameters to their default values. Other parameters are reset by the derived
     * implementation.
     */
    protected void reset() {
        // Release the player
        releasePlayer();
        // Requires the view hierarchy, so reset must only run between onCreateView and
        // onDestroyView.
        mPlayerStateView.setText(null);
    }

    /**
     * Called when a cue point is received
     */
    @Override
    public void onCuePointReceived(MediaPlayer player, Bundle cuePoint) {

        // Test that the player is the correct one
        if (mPlayer != player)
            return;

        // Refresh banner
        refreshBanners(cuePoint);

        // Rebuild the list
        mListItems.clear();

        // A null cue point leaves the list empty. Keys are sorted so rows keep a stable
        // alphabetical order, and null or empty values get no row.
        if (cuePoint != null) {
            List<String> cuePointKeys = new ArrayList<>(cuePoint.keySet());
            Collections.sort(cuePointKeys);

            for (String cuePointKey : cuePointKeys) {

                Object cuePointObject = cuePoint.get(cuePointKey);
                if (cuePointObject != null) {
                    String cuePointValue = cuePointObject.toString();
                    if (!TextUtils.isEmpty(cuePointValue)) {
                        mListItems.add(new String[]{cuePointKey, cuePointValue});
                    }
                }
            }
        }

        ((ArrayAdapter<?>) getListAdapter()).notifyDataSetChanged();
    }


    /**
     * Called to communicate an info event from the player.
     */
    @Override
    public void onInfo(MediaPlayer player, int what, int extra) {

        // Test that the player is the correct one
        if (mPlayer != player)
            return;

        // Seekable state changed
        if (what == MediaPlayer.INFO_SEEKABLE_CHANGED) {
            updateSeekable();
        }
    }


    /**
     * Called when the player's state changes.
     *
     * @param player The changed player.
     * @param state  The new state.
     */
    @Override
    public void onStateChanged(MediaPlayer player, int state) {

        // Test that the player is the correct one
        if (mPlayer != player)
            return;

        String statusStr = MediaPlayer.debugStateToStr(state);

        // Error state
        if (state == MediaPlayer.STATE_ERROR) {
            // The error code is only read for STATE_ERROR, e.g. "<state> <error>".
            int errorCode = mPlayer.getLastErrorCode();
            statusStr += " " + MediaPlayer.debugErrorToStr(errorCode);
        }

        mPlayerStateView.setText(statusStr);
    }


    protected P getPlayer() {
        return mPlayer;
    }

    /**
     * Start the player
     */
    protected void startPlayer() {

        // Create the player or ensure all the player settings are the same
        Bundle settings = createSettings();
        // When the new settings equal the current player's, that player is reused, keeping its
        // position and listeners. Any difference releases it and builds a new one.
        boolean playerChanged = !BundleUtil.bundleEquals(settings, (mPlayer == null) ? null : mPlayer.getSettings());

        // If different settings
        if (playerChanged) {

            // Release the player
            releasePlayer();

            // Create
            mPlayer = createPlayer(getActivity(), settings);

            // Register callbacks
            mPlayer.setOnCuePointReceivedListener(this);
            // Listeners are registered only on a new player, since a reused one already has them.
            mPlayer.setOnInfoListener(this);
            mPlayer.setOnStateChangedListener(this);
        }

        // Audio focus
        requestAudioFocus();

        // Play
        mPlayer.play();
    }


    /**
     * Pause playback.
     */
    private void pausePlayer() {
        // Focus is abandoned even when no player exists; abandoning without holding focus is
        // harmless for AudioManager.
        abandonAudioFocus();

        if (mPlayer != null) {
            mPlayer.pause();
        }
    }


    /**
     * Stop playback.
     */
    private void stopPlayer() {
        abandonAudioFocus();

        if (mPlayer != null) {
            mPlayer.stop();
        }
    }


    /**
     * Release the player
     */
    protected void releasePlayer() {

        // Release the player
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }

        // Runs even without a player, so focus and seek views always end in the released state.
        abandonAudioFocus();
        updateSeekable();
    }


    /**
     * Initialize the position seek views.
     */
    private void initSeekViews(View rootView) {
        mSeekContainer = rootView.findViewById(R.id.tritonApp_playerTest_view_seek);
        mDurationTextView = mSeekContainer.findViewById(R.id.tritonApp_playerTest_editText_mediaDuration);
        mPositionTextView = mSeekContainer.findViewById(R.id.tritonApp_playerTest_editText_mediaPosition);
        mPositionSeekBar = mSeekContainer.findViewById(R.id.tritonApp_playerTest_seekBar);
        mPositionSeekBar.setOnSeekBarChangeListener(this);
    }


    private void releaseSeekViews() {
        mSeekContainer = null;
        mDurationTextView = null;
        mPositionTextView = null;
        mPositionSeekBar = null;
    }


    /**
     * Update the visibility of the seek views depending on the seekable state.
     */
    private void updateSeekable() {

        // Is the media seekable ?
        boolean isSeekable = (mPlayer != null) && mPlayer.isSeekable();

        // mSeekContainer must be non-null here, which holds only while the view exists.
        if (isSeekable) {
            mSeekContainer.setVisibility(View.VISIBLE);
            startPositionPolling();

        } else {
            mSeekContainer.setVisibility(View.GONE);
            stopPositionPolling();
        }
    }


    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        P player = getPlayer();
        // Only user drags seek. The programmatic setProgress in updatePosition reports fromUser
        // false, so it cannot trigger a seek loop.
        if (fromUser && (player != null)) {
            player.seekTo(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    private void updatePosition() {
        if (mPositionTextView == null) {
            // A poll already queued can still run after onDestroyView has cleared the views.
            return; // View destroyed
        }

        // A duration of 0 or less (e.g. a live stream) clears the display instead. Progress and
        // max are in the player's units, divided by 1000 for display, so 125000 shows "02:05".
        if ((mPlayer != null) && (mPlayer.getDuration() > 0)) {
            int position = mPlayer.getPosition();
            int duration = mPlayer.getDuration();

            mPositionTextView.setText(DateUtils.formatElapsedTime(mDateFormatBuffer, position / 1000));
            mDurationTextView.setText(DateUtils.formatElapsedTime(mDateFormatBuffer, duration / 1000));
            mPositionSeekBar.setProgress(position);
            mPositionSeekBar.setMax(duration);

            mPositionSeekBar.setVisibility((duration <= 0) ? View.INVISIBLE : View.VISIBLE);

        } else {
            // Hide everything
            mPositionTextView.setText(null);
            mDurationTextView.setText(null);
            mPositionSeekBar.setProgress(0);
        }
    }


    private void startPositionPolling() {
        // Removing first keeps at most one pending instance, so repeated starts do not speed up
        // polling.
        mHandler.removeCallbacks(mPositionPollingRunnable);
        mHandler.post(mPositionPollingRunnable);
    }


    private void stopPositionPolling() {
        mHandler.removeCallbacks(mPositionPollingRunnable);
        // One final refresh clears the display after the player is gone.
        updatePosition();
    }


    /**
     * Initialize the banner views.
     */
    private void initBanners(View rootView) {

        SyncBannerView syncBannerView;

        // Every banner id must exist in the layout; a missing one makes setBannerSize throw.
        syncBannerView = rootView.findViewById(R.id.tritonApp_test_banner970x250);
        syncBannerView.setBannerSize(970, 250);
        mSyncBannerViews.add(syncBannerView);

        syncBannerView = rootView.findViewById(R.id.tritonApp_test_banner120x60);
        syncBannerView.setBannerSize(120, 60);
        mSyncBannerViews.add(syncBannerView);

        syncBannerView = rootView.findViewById(R.id.tritonApp_test_banner300x600);
        syncBannerView.setBannerSize(300, 600);
        mSyncBannerViews.add(syncBannerView);

        syncBannerView = rootView.findViewById(R.id.tritonApp_test_banner728x90);
        syncBannerView.setBannerSize(728, 90);
        mSyncBannerViews.add(syncBannerView);

        syncBannerView = rootView.findViewById(R.id.tritonApp_test_banner970x100);
        syncBannerView.setBannerSize(970, 100);
        mSyncBannerViews.add(syncBannerView);

        syncBannerView = rootView.findViewById(R.id.tritonApp_test_banner300x250);
        syncBannerView.setBannerSize(300, 250);
        mSyncBannerViews.add(syncBannerView);

        syncBannerView = rootView.findViewById(R.id.tritonApp_test_banner88x31);
        syncBannerView.setBannerSize(88, 31);
        mSyncBannerViews.add(syncBannerView);

        syncBannerView = rootView.findViewById(R.id.tritonApp_test_banner300x1050);
        syncBannerView.setBannerSize(300, 1050);
        mSyncBannerViews.add(syncBannerView);

        syncBannerView = rootView.findViewById(R.id.tritonApp_test_banner970x90);
        syncBannerView.setBannerSize(970, 90);
        mSyncBannerViews.add(syncBannerView);

        syncBannerView = rootView.findViewById(R.id.tritonApp_test_banner180x150);
        syncBannerView.setBannerSize(180, 150);
        mSyncBannerViews.add(syncBannerView);

        syncBannerView = rootView.findViewById(R.id.tritonApp_test_banner320x480);
        syncBannerView.setBannerSize(320, 480);
        mSyncBannerViews.add(syncBannerView);

        syncBannerView = rootView.findViewById(R.id.tritonApp_test_banner300x50);
        syncBannerView.setBannerSize(300, 50);
        mSyncBannerViews.add(syncBannerView);

        syncBannerView = rootView.findViewById(R.id.tritonApp_test_banner320x50);
        syncBannerView.setBannerSize(320, 50);
        mSyncBannerViews.add(syncBannerView);

        syncBannerView = rootView.findViewById(R.id.tritonApp_test_banner300x300);
        syncBannerView.setBannerSize(300, 300);
        mSyncBannerViews.add(syncBannerView);

        syncBannerView = rootView.findViewById(R.id.tritonApp_test_banner970x66);
        syncBannerView.setBannerSize(970, 66);
        mSyncBannerViews.add(syncBannerView);

        syncBannerView = rootView.findViewById(R.id.tritonApp_test_banner160x600);
        syncBannerView.setBannerSize(160, 600);
        mSyncBannerViews.add(syncBannerView);
    }


    /**
     * Pause all the banners.
     */
    private void pauseBanners() {
        for (SyncBannerView syncBannerView : mSyncBannerViews) {
            syncBannerView.onPause();
        }
    }


    /**
     * Resume all the banners.
     */
    private void resumeBanners() {
        for (SyncBannerView syncBannerView : mSyncBannerViews) {
            syncBannerView.onResume();
        }
    }


    /**
     * Release all the banners.
     */
    private void releaseBanners() {
        for (SyncBannerView syncBannerView : mSyncBannerViews) {
            syncBannerView.release();
        }

        // Without clearing, the next onCreateView would append to views from the old hierarchy.
        mSyncBannerViews.clear();
    }


    /**
     * Refresh all the banners with the new cue point.
     */
    private void refreshBanners(Bundle cuePoint) {
        for (SyncBannerView syncBannerView : mSyncBannerViews) {
            syncBannerView.loadCuePoint(cuePoint);
        }
    }


    @Override
    public void onAudioFocusChange(int focusChange) {
        // Only permanent loss pauses playback; transient loss and ducking are ignored.
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            onAudioFocusLost();
        }
    }


    private void abandonAudioFocus() {
        // Needs an attached activity. This is also reached from onDestroyView via releasePlayer,
        // while the fragment is still attached.
        AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            audioManager.abandonAudioFocus(this);
        }
    }


    private void requestAudioFocus() {
        AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
    }


    /**
     * Overridable hook; the default pauses and abandons focus.
     */
    protected void onAudioFocusLost() {
        pausePlayer();
    }


    protected abstract P createPlayer(Context context, Bundle settings);

    protected abstract Bundle createSettings();
}
