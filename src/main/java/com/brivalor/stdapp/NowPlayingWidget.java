/*
 * Shows the playing media as a pager of four nested pages (media, biography, images, albums), fed
 * by local player broadcasts and by a one-shot bind to PlayerService. Both the receiver and the
 * service connection route into onMediaCuePointReceived, onMediaCuePointUpdated and
 * onPodcastChanged. These set mPlayingMediaBundle, and updateNestedWidgets fills the page bundles
 * from it and records it as mDisplayedMediaBundle. While the user is off page 0, a new track is
 * announced by a toast and applied when page 0 is selected again. mLocalBroadcastManager is set in
 * onActivityCreated, so registering in onStart depends on that lifecycle order.
 */
package com.brivalor.stdapp;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivalor.tritonapp.app.FragmentUtil;
import com.brivalor.tritonapp.app.Widget;
import com.brivalor.tritonapp.app.WidgetPagerWidget;
import com.brivalor.tritonapp.media.MediaBundle;
import com.brivalor.tritonapp.media.npe.ArtistEnhancer;
import com.brivalor.tritonapp.parser.Parser;
import com.brivalor.tritonapp.player.PlayerService;
import com.brivalor.tritonapp.viewholder.WidgetViewHolder;
import com.brivalor.util.Assert;
import com.brivalor.util.Log;

import java.util.ArrayList;

public class NowPlayingWidget extends WidgetPagerWidget {
    private static final String TAG = "NowPlayingWidget";
    /**
     * After the last page change the header stays visible this long before
     * mPagerHeaderHideRunnable slides it out.
     */
    private static final long PAGER_HEADER_VISIBILITY_TIMEOUT_MS = 3000l;
    /**
     * Key under which mDisplayedMediaBundle survives recreation; it is written in
     * onSaveInstanceStatePager and read back in onActivityCreatedPager.
     */
    private static final String SAVE_DISPLAYED_MEDIA = "DisplayedMedia";

    /**
     * Built per instance in onCreate, despite its constant-style name, and must exist before
     * onStart registers mPlayerReceiver with it.
     */
    private IntentFilter PLAYER_RECEIVER_FILTER;
    private ArtistEnhancer mArtistEnhancer;
    private TextView mBackToLiveButton;
    private Handler mHandler;
    private LocalBroadcastManager mLocalBroadcastManager;
    /**
     * Holds the four page descriptors from initNestedWidgets; updateNestedWidgets rewrites them in
     * place and hands the visible subset to the pager.
     */
    private final ArrayList<Bundle> mNestedWidgetBundles = new ArrayList<>();
    private View mPagerHeader;
    private Runnable mPagerHeaderHideRunnable;
    private ImageView mPagerHeaderNextButton;
    private ImageView mPagerHeaderPreviousButton;
    private WidgetViewHolder mPagerHeaderWidgetViewHolder;

    // The media displayed currently (could be different than mPlayingMediaBundle)
    private Bundle mDisplayedMediaBundle;

    // The current playing media.
    private Bundle mPlayingMediaBundle;

    /**
     * Only the three actions added to PLAYER_RECEIVER_FILTER can arrive here; any other action is
     * reported through Assert.failUnhandledValue.
     */
    private final BroadcastReceiver mPlayerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            switch (intent.getAction()) {

                case "com.brivalor.playerservice.ACTION_CUE_POINT_RECEIVED":
                    Bundle mediaBundle = intent.getBundleExtra("com.brivalor.extra.media");
                    onMediaCuePointReceived(mediaBundle);
                    break;

                // Enhanced media goes through onMediaCuePointUpdated, which asserts that the
                // bundle carries a true "NpeDone" flag.
                case "com.brivalor.playerservice.ACTION_ON_MEDIA_ENHANCED":
                    mediaBundle = intent.getBundleExtra("com.brivalor.extra.media");
                    onMediaCuePointUpdated(mediaBundle);
                    break;

                case "com.brivalor.playerservice.ACTION_SOURCE_CHANGED":
                    // A missing podcast extra yields null, which onPodcastChanged treats as radio
                    // and answers by hiding the back-to-live button.
                    Bundle podcastBundle = intent.getBundleExtra( "com.brivalor.extra.podcast");
                    onPodcastChanged(podcastBundle);
                    break;

                default:
                    Assert.failUnhandledValue(getTag(), intent.getAction());
                    break;
            }
        }
    };

    /**
     * Each onStart binds once: the callback reads the current media and podcast, then unbinds, so
     * later changes reach this widget only through mPlayerReceiver.
     */
    private final ServiceConnection mPlayerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // Get the service
            PlayerService player = ((PlayerService.LocalBinder) service).getService();

            // Media
            Bundle mediaBundle = player.getMedia();
            // Uses the same path as a cue-point broadcast, so a freshly started widget shows the
            // current track without waiting for the next event.
            onMediaCuePointReceived(mediaBundle);

            // Podcast
            Bundle podcastBundle = player.getPodcast();
            onPodcastChanged(podcastBundle);

            // Do not keep the connection opened
            try {
                // Unbinding inside the callback keeps the connection short-lived; any exception
                // here is only logged, so the callback never propagates it.
                getActivity().unbindService(this);
            }
            catch (Exception ex) {
                Log.w(TAG, ex);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        // Create a filter for the player receiver
        PLAYER_RECEIVER_FILTER = new  IntentFilter();
        PLAYER_RECEIVER_FILTER.addAction("com.brivalor.playerservice.ACTION_CUE_POINT_RECEIVED");
        PLAYER_RECEIVER_FILTER.addAction("com.brivalor.playerservice.ACTION_ON_MEDIA_ENHANCED");
        PLAYER_RECEIVER_FILTER.addAction("com.brivalor.playerservice.ACTION_SOURCE_CHANGED");

        // Created on the thread running onCreate and used only to post and cancel the header hide
        // timeout.
        mHandler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedState) {
        View view = super.onCreateView(inflater, parent, savedState);

        // Also runs initNestedWidgets, so mNestedWidgetBundles is filled before
        // onActivityCreatedPager may call updateNestedWidgets.
        onCreateViewPager(view);

        mBackToLiveButton = view.findViewById(R.id.stdApp_nowPlaying_button_backToLive);
        if (mBackToLiveButton != null) {
            // Hidden until onPodcastChanged receives a non-null podcast; INVISIBLE rather than
            // GONE keeps its layout space.
            mBackToLiveButton.setVisibility(View.INVISIBLE);
            mBackToLiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((MainActivity) getActivity()).playStationFromUi();
                }
            });
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);

        // Must be set before onStart, because onStart registers the receiver through it.
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(getActivity());

        onActivityCreatedPager(savedState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The bind is asynchronous, so the snapshot arrives later in mPlayerConnection, while the
        // receiver registered next covers changes from this point on.
        syncPlayerData();
        mLocalBroadcastManager.registerReceiver(mPlayerReceiver, PLAYER_RECEIVER_FILTER);
    }

    @Override
    public void onStop() {
        // Mirrors the registration in onStart, so a stopped fragment receives no player
        // broadcasts.
        mLocalBroadcastManager.unregisterReceiver(mPlayerReceiver);
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the displayed media is saved; the playing media is fetched again from the service
        // on the next onStart.
        onSaveInstanceStatePager(outState);
    }

    @Override
    public void onDestroyView() {
        mBackToLiveButton = null;
        // Cancels the hide timer and releases the enhancer and header references before the view
        // goes away, so no posted task or parse callback touches a dead view.
        onDestroyViewPager();
        super.onDestroyView();
    }

    @Override
    public int getLayout() {
        return R.layout.stdapp_nowplaying;
    }

    @Override
    public boolean shouldBeDisplayed(Bundle appConfigBundle, Bundle stationBundle, Bundle widgetBundle) {
        // The widget applies only to a station whose "Mount" string is non-empty;
        // PlayerControlsFragment enables its overlay button by the same test.
        return ((stationBundle != null) &&
                !TextUtils.isEmpty(stationBundle.getString("Mount")));
    }

    private void onCreateViewPager(View view) {
        // The header is optional in the layout; when it is absent, every header field stays null
        // and updatePagerHeader skips those steps.
        mPagerHeader = view.findViewById(R.id.stdApp_widgetPager_header);

        if (mPagerHeader != null) {

            // Built on the whole widget view, not just the header; updatePagerHeader feeds it the
            // selected page's bundle to show its title.
            mPagerHeaderWidgetViewHolder = new WidgetViewHolder(view);

            // Previous page button
            mPagerHeaderPreviousButton = mPagerHeader.findViewById(R.id.stdApp_widgetPager_button_previous);
            if (mPagerHeaderPreviousButton != null) {
                mPagerHeaderPreviousButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        goToPreviousPage();
                    }
                });
            }

            // Next page button
            mPagerHeaderNextButton = mPagerHeader.findViewById(R.id.stdApp_widgetPager_button_next);
            if (mPagerHeaderNextButton != null) {
                mPagerHeaderNextButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        goToNextPage();
                    }
                });
            }

            mPagerHeaderHideRunnable = new Runnable() {
                @Override
                public void run() {
                    // The visibility check stops the slide-out animation from replaying when the
                    // header is already gone.
                    if ((mPagerHeader != null) && (mPagerHeader.getVisibility() != View.GONE)) {
                        mPagerHeader.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_bottom));
                        mPagerHeader.setVisibility(View.GONE);
                    }
                }
            };
        }

        initNestedWidgets();

    }

    private void onActivityCreatedPager(Bundle savedState) {
        // Needs the activity, so it is created here and released in onDestroyViewPager; only a
        // successful parse triggers a refresh, while cancel and failure are ignored.
        mArtistEnhancer = new ArtistEnhancer(getActivity());
        mArtistEnhancer.setParserListener(new Parser.ParserListener() {
            @Override
            public void onParseSuccess(Parser parser) {
                onArtistParseSuccess();
            }

            @Override
            public void onParseCancelled(Parser parser) {
            }

            @Override
            public void onParseFailed(Parser parser, int errorCode) {
            }
        });

        // Restoring the displayed media lets the later equality checks compare incoming media
        // against what the restored pages were showing.
        if (savedState != null) {
            mDisplayedMediaBundle = savedState.getBundle(SAVE_DISPLAYED_MEDIA);
        }

        // Only a fresh creation fills the pages here; after a restore the refresh waits for the
        // next media event, such as the snapshot from syncPlayerData in onStart.
        if (savedState == null) {
            updateNestedWidgets();
        }
    }

    public void onSaveInstanceStatePager(Bundle outState) {
        // May store null when no media has been displayed yet; the restore then reads null back.
        outState.putBundle(SAVE_DISPLAYED_MEDIA, mDisplayedMediaBundle);
    }

    private void onDestroyViewPager() {
        // Remove the pending hide task from the handler
        if ((mHandler != null) && (mPagerHeaderHideRunnable != null)) {
            mHandler.removeCallbacks(mPagerHeaderHideRunnable);
            mPagerHeaderHideRunnable = null;
        }

        if (mArtistEnhancer != null) {
            mArtistEnhancer.release();
            mArtistEnhancer = null;
        }

        // Unset the pager header
        if (mPagerHeaderPreviousButton != null) {
            mPagerHeaderPreviousButton.setOnClickListener(null);
            mPagerHeaderPreviousButton = null;
        }

        if (mPagerHeaderNextButton != null) {
            mPagerHeaderNextButton.setOnClickListener(null);
            mPagerHeaderNextButton = null;
        }

        if (mPagerHeaderWidgetViewHolder != null) {
            mPagerHeaderWidgetViewHolder.release();
            mPagerHeaderWidgetViewHolder = null;
        }

        mPagerHeader = null;
    }


    private void onPodcastChanged(Bundle podcastBundle) {
        // On podcast data
        //  "Back to live" button => VISIBLE
        // On radio data
        //  "Back to live" button => INVISIBLE
        if (mBackToLiveButton != null) {
            // Non-null podcast data means podcast playback, so the button offers a way back to the
            // live station; null means radio.
            mBackToLiveButton.setVisibility((podcastBundle == null) ? View.INVISIBLE : View.VISIBLE);
        }
    }

    /**
     * Get player up to date data using a service connection
     */
    private void syncPlayerData() {
        Context context = getActivity();
        Intent intent = new Intent(context, PlayerService.class);
        // BIND_AUTO_CREATE lets the bind start PlayerService if it is not running;
        // mPlayerConnection unbinds once the data is read.
        context.bindService(intent, mPlayerConnection, Context.BIND_AUTO_CREATE);
    }

    private void onMediaCuePointReceived(Bundle mediaBundle) {

        // The toast fires only for a different, non-null media that arrives while another page is
        // selected, because those pages are not refreshed immediately.
        if ((mediaBundle != null) &&
                !MediaBundle.equals(mDisplayedMediaBundle, mediaBundle) &&
                (getSelectedPageIdx() != 0)) {
            Toast.makeText(getActivity(), R.string.stdApp_nowPlaying_updateAvailable, Toast.LENGTH_LONG).show();
        }

        // If the cue point repeats the displayed track and that track already has enhanced artist
        // data, the enriched displayed bundle is kept so the raw incoming one does not drop the
        // artist details; otherwise any running artist parse belongs to the old track and is
        // cancelled.
        if (MediaBundle.equals(mDisplayedMediaBundle, mediaBundle) && isArtistEnhanced(mDisplayedMediaBundle)) {
            mPlayingMediaBundle = mDisplayedMediaBundle;
        }

        else {
            if (mArtistEnhancer != null) {
                mArtistEnhancer.cancel();
            }

            mPlayingMediaBundle = mediaBundle;
        }

        // Other pages refresh later, when onNestedWidgetSelected(0) finds that the displayed and
        // playing media differ.
        if (getSelectedPageIdx() == 0) {
            updateNestedWidgets();
        }
    }

    /**
     * Handles an enhanced version of a track: a repeat of an already enhanced displayed track is
     * ignored, otherwise the new bundle becomes the playing media.
     */
    private void onMediaCuePointUpdated(Bundle mediaBundle) {

        if (MediaBundle.equals(mDisplayedMediaBundle, mediaBundle) && isArtistEnhanced(mDisplayedMediaBundle)) {
            mPlayingMediaBundle = mDisplayedMediaBundle;
            return;
        }

        // Updates are allowed only for songs enhanced by NPE
        Assert.assertTrue(mediaBundle.getBoolean("NpeDone"));

        // Pages refresh when page 0 is selected or when they already show this track; for example,
        // an enhanced bundle for displayed track A while the user reads its biography updates that
        // page in place.
        mPlayingMediaBundle = mediaBundle;

        // Update now playing media page
        if ((getSelectedPageIdx() == 0) || MediaBundle.equals(mDisplayedMediaBundle, mPlayingMediaBundle)) {
            updateNestedWidgets();
        }

        // Launch artist enhancement
        Bundle artistBundle = MediaBundle.getArtist(mediaBundle);
        // Artist enhancement starts only when an artist is known, the enhancer has a URL and the
        // artist is not yet enhanced; success arrives in onArtistParseSuccess.
        if ((mArtistEnhancer != null) && (artistBundle != null)) {
            mArtistEnhancer.setArtist(artistBundle);

            // Get bio, discography images, etc.
            if ((mArtistEnhancer.getUrl() != null) &&
                    !mArtistEnhancer.isAlreadyEnhanced()) {
                mArtistEnhancer.parseAsync();
            }
        }
    }

    @Override
    public void onNestedWidgetListChanged() {
        // A changed page list can change the page count, so button visibility and the header
        // timeout are recomputed.
        updatePagerHeader();
    }

    @Override
    public void onNestedWidgetSelected(int nestedWidgetIdx) {
        updatePagerHeader();

        // Returning to page 0 applies media that arrived elsewhere: with A displayed on page 2, B
        // arrives and becomes playing, so selecting page 0 finds A differs from B and rebuilds the
        // pages.
        if ((nestedWidgetIdx == 0) && !MediaBundle.equals(mDisplayedMediaBundle, mPlayingMediaBundle)) {
            updateNestedWidgets();
        }
    }

    /**
     * A media bundle counts as enhanced only when its "Artist" sub-bundle has "NpeDone" set to
     * true; null media or a missing artist yield false.
     */
    private static boolean isArtistEnhanced(Bundle mediaBundle) {

        if (mediaBundle == null) {
            return false;
        }

        Bundle artistBundle = mediaBundle.getBundle("Artist");
        return (artistBundle != null) && artistBundle.getBoolean("NpeDone");
    }

    private void onArtistParseSuccess() {
        // An empty or missing artist result is ignored; otherwise the same refresh rule as
        // onMediaCuePointUpdated applies.
        Bundle artistBundle = mArtistEnhancer.getArtist();
        if ((artistBundle == null) || artistBundle.isEmpty()) {
            return;
        }

        if ((getSelectedPageIdx() == 0) || MediaBundle.equals(mDisplayedMediaBundle, mPlayingMediaBundle)) {
            updateNestedWidgets();
        }
    }

    private void updatePagerHeader() {
        int pageIdx = getSelectedPageIdx();

        // Previous button
        if (mPagerHeaderPreviousButton != null) {
            // Example with four pages: at index 3 the previous button is visible and the next
            // button is hidden, since 3 < 4 - 1 is false.
            mPagerHeaderPreviousButton.setVisibility((pageIdx > 0) ? View.VISIBLE : View.INVISIBLE);
        }

        // Next button
        if (mPagerHeaderNextButton != null) {
            mPagerHeaderNextButton.setVisibility((pageIdx < (getPageCount()-1)) ? View.VISIBLE : View.INVISIBLE);
        }

        // Page title
        if (mPagerHeaderWidgetViewHolder != null) {
            mPagerHeaderWidgetViewHolder.update(getSelectedPageWidgetBundle());
        }

        // Automatic timeout
        if ((mPagerHeader != null) && (mHandler != null)) {
            // Removing the pending hide before posting again restarts the countdown on every page
            // change, so the header hides 3000 ms after the last change.
            mHandler.removeCallbacks(mPagerHeaderHideRunnable);

            // The slide-in animation plays only when the header is not already visible.
            if (mPagerHeader.getVisibility() != View.VISIBLE) {
                mPagerHeader.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_top));
                mPagerHeader.setVisibility(View.VISIBLE);
            }

            mHandler.postDelayed(mPagerHeaderHideRunnable, PAGER_HEADER_VISIBILITY_TIMEOUT_MS);
        }
    }

    /**
     * Creates the nested widgets bundles.
     */
    private void initNestedWidgets() {
        // Clearing first lets the list be rebuilt on each view creation; it ends with four entries
        // in this order, so index 0 is the now-playing page.
        mNestedWidgetBundles.clear();

        // Now playing
        Bundle nestedWidgetBundle = new Bundle();
        nestedWidgetBundle.putString("Class", NowPlayingMediaFragment.class.getName());
        // This label is replaced by the now-playing label when updateWidget fills the bundle.
        nestedWidgetBundle.putInt("Label", R.string.tritonApp_media_label);
        mNestedWidgetBundles.add(nestedWidgetBundle);

        // Biography
        nestedWidgetBundle = new Bundle();
        nestedWidgetBundle.putString("Class", BiographyFragment.class.getName());
        nestedWidgetBundle.putInt("Label", R.string.tritonApp_biography_label);
        mNestedWidgetBundles.add(nestedWidgetBundle);

        // Image recycler
        nestedWidgetBundle = new Bundle();
        nestedWidgetBundle.putString("Class", ImageRecyclerFragment.class.getName());
        nestedWidgetBundle.putInt("Label", R.string.tritonApp_imageRecycler_label);
        mNestedWidgetBundles.add(nestedWidgetBundle);

        // Album recycler
        nestedWidgetBundle = new Bundle();
        nestedWidgetBundle.putString("Class", AlbumRecyclerFragment.class.getName());
        nestedWidgetBundle.putInt("Label", R.string.tritonApp_discography_label);
        mNestedWidgetBundles.add(nestedWidgetBundle);

        // Normalize the bundles
        FragmentActivity context = getActivity();
        for (Bundle widgetBundleLoop : mNestedWidgetBundles) {
            FragmentUtil.normalize(context, widgetBundleLoop);
        }
    }

    /**
     * Writes the current data into a page bundle in place, chosen by its "Class" value; an unknown
     * class is reported through Assert.
     */
    private void updateWidget(Bundle widgetBundle) {
        if (widgetBundle == null) {
            return;
        }

        // Null when nothing is playing or the media has no artist; biography then receives null
        // and both recyclers receive null lists.
        Bundle artistBundle = MediaBundle.getArtist(mPlayingMediaBundle);
        String fragmentClass = widgetBundle.getString("Class");

        // "Now playing"
        if (fragmentClass.equals(NowPlayingMediaFragment.class.getName())) {
            widgetBundle.putInt("Label", R.string.tritonApp_nowPlaying_label);
            widgetBundle.putBundle("Bundle", mPlayingMediaBundle); //(Media bundle)
        }

        // Biography
        else if (fragmentClass.equals(BiographyFragment.class.getName())) {
            widgetBundle.putBundle("Bundle", artistBundle);    //(Artist bundle)
        }

        // Album or image recycler
        else if (fragmentClass.equals(AlbumRecyclerFragment.class.getName())) {
            widgetBundle.putParcelableArrayList("items", (artistBundle != null) ? artistBundle.getParcelableArrayList("Albums") : null);
        }

        else if (fragmentClass.equals(ImageRecyclerFragment.class.getName())) {
            widgetBundle.putParcelableArrayList("items", (artistBundle != null) ? artistBundle.getParcelableArrayList("Images") : null);
        }

        else {
            Assert.failUnhandledValue(getTag(), fragmentClass);
        }
    }

    private void updateExistingWidget(Bundle widgetBundle) {
        if (widgetBundle == null) {
            return;
        }

        // Only pages the pager has already created get the new data pushed into them; others read
        // it from the bundle when created.
        Widget widget = findNestedWidget(widgetBundle);
        if (widget == null) {
            return;
        }

        // Now playing
        if (widget instanceof NowPlayingMediaFragment) {
            Bundle mediaBundle = widgetBundle.getBundle("Bundle");
            ((NowPlayingMediaFragment) widget).setMediaBundle(mediaBundle);
        }

        // Biography
        else if (widget instanceof BiographyFragment) {
            Bundle artistBundle = widgetBundle.getBundle("Bundle");
            ((BiographyFragment) widget).setArtistBundle(artistBundle);
        }

        // Image recycler
        else if (widget instanceof ImageRecyclerFragment) {
            ArrayList imageList = widgetBundle.getParcelableArrayList("items");
            ((ImageRecyclerFragment) widget).setItems(imageList);
        }

        // Album recycler
        else if (widget instanceof AlbumRecyclerFragment) {
            ArrayList albumList = widgetBundle.getParcelableArrayList("items");
            ((AlbumRecyclerFragment) widget).setItems(albumList);
        }

        else {
            Assert.failUnhandledValue(getTag(), widget.getClass().getName());
        }
    }

    private void updateNestedWidgets() {
        // A null activity means the fragment is detached, so nothing is rebuilt.
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity == null) {
            return;
        }

        ArrayList<Bundle> visibleWidgets = new ArrayList<>();
        Bundle stationBundle = mainActivity.getStation();
        Bundle appConfigBundle = mainActivity.getAppConfig();
        for (Bundle widgetBundleLoop : mNestedWidgetBundles) {
            updateWidget(widgetBundleLoop);
            // The instance only answers shouldBeDisplayed for this bundle and is not added to the
            // pager.
            Fragment fragmentLoop = FragmentUtil.instantiateFromBundle(getActivity(), widgetBundleLoop);
            // The now-playing page is always kept, so it stays at index 0 of the visible list
            // whatever the other pages decide.
            if (FragmentUtil.shouldBeDisplayed(fragmentLoop, appConfigBundle, stationBundle, widgetBundleLoop) || (fragmentLoop instanceof NowPlayingMediaFragment)) {
                visibleWidgets.add(widgetBundleLoop);
                updateExistingWidget(widgetBundleLoop);
            }
        }

        setNestedWidgetBundleList(visibleWidgets);
        // Recording what is now shown drives the toast and refresh checks in the media callbacks
        // and in onNestedWidgetSelected.
        mDisplayedMediaBundle = mPlayingMediaBundle;
    }
}
