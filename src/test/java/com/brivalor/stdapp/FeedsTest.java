/*
 * Tests drive the station's feed widgets through the shared start helper. Each test starts the
 * stub content server with the sample config, launches MainActivity and accepts the privacy
 * policy, then selects a station and a feed pager widget with showFeeds. Pages are looked up in
 * the pager's child fragment manager by class name, rows are clicked by child index, and expected
 * texts are awaited by polling the screen. mPager is set only by showFeeds, so getPage and
 * clickRow need it to run first. tearDown stops the server unless a test has already stopped it
 * and cleared the field.
 */
package com.brivalor.stdapp;

import android.content.Intent;
import android.view.View;

import com.brivalor.stdapp.feed.FeedItemRecyclerFragment;
import com.brivalor.stdapp.feed.FeedPagerFragment;
import com.brivalor.stdapp.feed.FeedRecyclerFragment;
import com.brivalor.stdapp.feed.NewsPagerFragment;
import com.brivalor.stdapp.feed.PodcastPagerFragment;
import com.brivalor.stubs.ContentServer;
import com.brivalor.tritonapp.RecyclerFragment;
import com.brivalor.tritonapp.player.PlayerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.*;

/** The station's Podcasts and News widgets: feeds -> items -> item page -> play. */
@RunWith(RobolectricTestRunner.class)
public class FeedsTest {
    private ContentServer mServer;
    private MainActivity mActivity;
    /**
     * Set by showFeeds; getPage and clickRow read their pages from its child fragment manager.
     */
    private FeedPagerFragment mPager;

    @Before
    public void setUp() throws Exception {
        // null serves the sample config unchanged.
        mServer = AppStart.startServer(null);
        mActivity = AppStart.launch(new Intent(Intent.ACTION_MAIN)).get();
        AppStart.accept(mActivity);
    }

    @After
    public void tearDown() {
        // null when a test has stopped the server itself, so it is not stopped twice.
        if (mServer != null) {
            mServer.stop();
        }
    }

    @Test
    public void podcastEpisodesAreListedAndOnePlaysSeekable() {
        showFeeds("WSTD", PodcastPagerFragment.class);
        assertTrue(showsTexts("The Std Morning Show", "Std Weekend Countdown"));

        clickRow(FeedRecyclerFragment.class, 0);
        assertTrue(showsTexts("Morning Show: May 1", "12:34", "Morning Show: April 30", "1:02:03"));
        // The feeds list is page 0, so index 1 is the items page; an item's own page becomes index
        // 2 below.
        assertEquals(1, mPager.getSelectedPageIdx());

        // The episode's page plays it
        clickRow(FeedItemRecyclerFragment.class, 1);
        assertEquals(2, mPager.getSelectedPageIdx());
        View button = mActivity.findViewById(R.id.tritonApp_feedItem_button_playback);
        // The button may not be enabled when the page first shows, so the test polls for it before
        // clicking.
        assertTrue(AppStart.idleUntil(button::isEnabled));

        PlayerService service = AppStart.getService(PlayerService.class);
        button.performClick();
        assertTrue(AppStart.idleUntil(() -> service.getPodcast() != null && service.getPlayerState() == 203));
        // AppStart.idle appends each intent it hands to a service, so the last one is the intent
        // the click sent, with its podcast Bundle.
        Intent intent = AppStart.sStartedIntents.get(AppStart.sStartedIntents.size() - 1);
        assertEquals(PlayerService.ACTION_SET_SOURCE, intent.getAction());
        assertEquals("http://podcasts.example/wstd/morning-ep1.mp3", intent.getBundleExtra(PlayerService.EXTRA_PODCAST).getString("MediaUrl"));
        assertTrue(service.isSeekable());
        // 3723000 ms is 1 h 2 min 3 s, the length listed as "1:02:03".
        assertEquals(3723000, service.getDuration());

        // The same button pauses and resumes
        button.performClick();
        assertTrue(AppStart.idleUntil(() -> service.getPlayerState() == 206));
        button.performClick();
        assertTrue(AppStart.idleUntil(() -> service.getPlayerState() == 203));
    }

    @Test
    public void rssAndAtomNewsFeedsListTheirItems() {
        showFeeds("WSTD", NewsPagerFragment.class);
        assertTrue(showsTexts("Std Radio News", "Std Radio Traffic"));

        clickRow(FeedRecyclerFragment.class, 0);
        assertTrue(showsTexts("City opens new bike lanes", "Jazz festival announces lineup"));
        // Opening the second feed replaces the item list, so the first feed's headline must be
        // gone from the screen.
        clickRow(FeedRecyclerFragment.class, 1);
        assertTrue(showsTexts("Bridge closed for repairs", "Heavy rain expected tonight"));
        assertFalse(AppStart.getTexts(mActivity).contains("City opens new bike lanes"));
    }

    @Test
    public void unreachableFeedShowsTheErrorState() {
        // The proxy properties still name the stopped server's port, so the feed requests fail;
        // clearing the field keeps tearDown from stopping it again.
        mServer.stop();
        mServer = null;

        showFeeds("WTLK", NewsPagerFragment.class);
        assertTrue(showsTexts(mActivity.getString(R.string.stdApp_recycler_empty)));
        // In the error state the page shows its empty text and hides its recycler view.
        assertNotEquals(View.VISIBLE, getPage(FeedItemRecyclerFragment.class).getRecyclerView().getVisibility());
    }

    private void showFeeds(String stationId, Class<?> pagerClass) {
        // Each step is idled so the station change and the widget switch are processed before the
        // main widget is read.
        mActivity.selectStation(stationId);
        AppStart.idle();
        mActivity.getWidgetManager().selectWidgetByClassName(pagerClass.getName());
        AppStart.idle();
        mPager = (FeedPagerFragment) mActivity.getMainWidget();
        // Checks the exact class, not just a FeedPagerFragment subclass.
        assertEquals(pagerClass, mPager.getClass());
    }

    private RecyclerFragment getPage(Class<? extends RecyclerFragment> pageClass) {
        // Pages are tagged with their class name; a missing page gives null, and clickRow would
        // then throw.
        return (RecyclerFragment) mPager.getChildFragmentManager().findFragmentByTag(pageClass.getName());
    }

    private void clickRow(Class<? extends RecyclerFragment> pageClass, int position) {
        // getChildAt counts the laid-out rows, not adapter positions.
        getPage(pageClass).getRecyclerView().getChildAt(position).performClick();
        AppStart.idle();
    }

    private boolean showsTexts(String... texts) {
        // Polls for up to 10 s; containsAll ignores order and any other texts on screen.
        return AppStart.idleUntil(() -> AppStart.getTexts(mActivity).containsAll(List.of(texts)));
    }
}
