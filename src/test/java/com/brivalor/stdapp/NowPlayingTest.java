/*
 * Tests launch MainActivity on a station, by deep link or by selection from the station browser,
 * and poll the Now Playing and song history widgets as the player service and the stub content
 * server fill them. A pager's pages are found by the Class string of the Bundles in its nested
 * widget list, then the nested fragment's view; getText returns null until a text arrives, which
 * lets idleUntil poll for it. launchStation starts the server, accepts the privacy policy and
 * opens the drawer before each test goes on. tearDown clears the cue point server property that
 * one test sets and stops the server.
 */
package com.brivalor.stdapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.brivalor.stubs.ContentServer;
import com.brivalor.tritonapp.app.WidgetPagerWidget;
import com.brivalor.tritonapp.player.PlayerService;
import com.brivalor.tritonapp.view.TdImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;

/** The playing station's cue point and its NPE document on Now Playing; the station's song history. */
@RunWith(RobolectricTestRunner.class)
public class NowPlayingTest {
    private ContentServer mServer;
    /**
     * Set by launchStation.
     */
    private MainActivity mActivity;

    @After
    public void tearDown() {
        // System properties are JVM-wide and would otherwise reach later tests.
        System.clearProperty("brivalor.cuePointServerUrl");
        if (mServer != null) {
            mServer.stop();
        }
    }


    @Test
    public void cuePointAndItsNpeDocumentFillNowPlaying() throws Exception {
        launchStation("WROK", null);
        // The player state is awaited before the widget is read.
        assertTrue(AppStart.idleUntil(() -> AppStart.getService(PlayerService.class).getPlayerState() == 203));
        NowPlayingWidget widget = (NowPlayingWidget) mActivity.getMainWidget();

        // WROKFM's newest cue point
        assertTrue(AppStart.idleUntil(() -> getText(widget, NowPlayingMediaFragment.class, R.id.tritonApp_mediaViewHolder_textView_title) != null));
        assertEquals("Northern Lights", getText(widget, NowPlayingMediaFragment.class, R.id.tritonApp_mediaViewHolder_textView_title));
        assertEquals("The Maple Echoes", getText(widget, NowPlayingMediaFragment.class, R.id.tritonApp_artistViewHolder_textView_name));

        // The cover is drawn in its own colours
        ImageView cover = getPageView(widget, NowPlayingMediaFragment.class).findViewById(R.id.tritonApp_mediaViewHolder_imageView);
        assertTrue(AppStart.idleUntil(() -> cover.getDrawable() != null));
        // A null colour filter means the drawable is shown without a tint.
        assertNull(cover.getColorFilter());

        // Its NPE document adds the biography, images and discography pages
        assertTrue(AppStart.idleUntil(() -> widget.getPageCount() == 4));
        assertTrue(getText(widget, BiographyFragment.class, R.id.tritonApp_artistViewHolder_textView_biography)
                .startsWith("The Maple Echoes are a four-piece pop band from Montreal."));
        assertEquals(List.of(NowPlayingMediaFragment.class.getName(), BiographyFragment.class.getName(),
                ImageRecyclerFragment.class.getName(), AlbumRecyclerFragment.class.getName()), getPageClasses(widget));
        // Index 3 is the discography page, in the order checked above; its items list holds two
        // entries.
        assertEquals(2, widget.getNestedWidgetManager().getWidgetList().get(3).getParcelableArrayList("items").size());

        // Its view destroyed and created again (e.g. back from the back stack), a page change still shows the pager header
        mActivity.getSupportFragmentManager().beginTransaction().detach(widget).commitNow();
        // Detach then attach, each run at once by commitNow, destroys and recreates the widget's
        // view.
        mActivity.getSupportFragmentManager().beginTransaction().attach(widget).commitNow();
        // The pages are rebuilt after the new view is created, so their count is awaited again.
        assertTrue(AppStart.idleUntil(() -> widget.getPageCount() == 4));
        widget.goToPage(1);
        AppStart.idle();
        // getView() returns the recreated view, so the header checked is the new one.
        assertEquals(View.VISIBLE, widget.getView().findViewById(R.id.stdApp_widgetPager_header).getVisibility());
    }


    @Test
    public void imageDetachedWhileDownloadingIsShownWhenAttachedAgain() throws Exception {
        launchStation(null, null);
        ViewGroup container = mActivity.findViewById(R.id.stdApp_main_viewGroup_widgetContainer);
        // Built outside any widget and added to the container directly.
        TdImageView image = new TdImageView(mActivity);
        container.addView(image);
        image.setMainImageUrl("http://podcasts.example/wstd/morning.png", 0);

        // e.g. a list row scrolled out and back in
        container.removeView(image);
        container.addView(image);
        // Removed and added again while its download is pending, the image must still receive its
        // drawable.
        assertTrue(AppStart.idleUntil(() -> image.getDrawable() != null));
    }


    @Test
    public void songHistoryListsTheServedTracksNewestFirstAndOpensASong() throws Exception {
        launchStation(null, "WSTD");
        // The song history entry joins the drawer only later, so it is awaited.
        assertTrue(AppStart.idleUntil(() -> getDrawerClasses().contains(MediaHistoryWidget.class.getName())));
        AbsListView drawer = mActivity.findViewById(R.id.stdApp_main_drawer_menu).findViewById(R.id.tritonApp_listWidget_absListView);
        int position = getDrawerClasses().indexOf(MediaHistoryWidget.class.getName());
        // The index from getDrawerClasses is used as the child index, so it assumes the drawer's
        // rows start at adapter position 0.
        drawer.performItemClick(drawer.getChildAt(position), position, 0);
        assertTrue(AppStart.idleUntil(() -> mActivity.getMainWidget() instanceof MediaHistoryWidget));

        // The ad of the history is left out
        MediaHistoryWidget widget = (MediaHistoryWidget) mActivity.getMainWidget();
        View header = widget.getView().findViewById(R.id.stdApp_widgetPager_header);
        // With only the list page, the pager header stays hidden.
        assertEquals(View.GONE, header.getVisibility());
        AbsListView list = getPageView(widget, MediaHistoryListWidget.class).findViewById(R.id.tritonApp_listWidget_absListView);
        assertTrue(AppStart.idleUntil(() -> list.getCount() == 3));
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            titles.add(((Bundle) list.getItemAtPosition(i)).getString("Title"));
        }
        // Newest first.
        assertEquals(List.of("City Rain", "Northern Lights", "Paper Boats"), titles);

        // Selecting one shows its page, then its biography, images and discography (once its row has enhanced it)
        assertTrue(AppStart.idleUntil(() -> ((Bundle) list.getItemAtPosition(1)).getBoolean("NpeDone")));
        // Clicked only after row 1 has NpeDone set.
        list.performItemClick(list.getChildAt(1), 1, 0);
        // Five pages: the list, the song's page, its biography, images and discography.
        assertTrue(AppStart.idleUntil(() -> widget.getPageCount() == 5));
        // Index 1 is the song's page.
        assertEquals(1, widget.getSelectedPageIdx());
        assertEquals(View.VISIBLE, header.getVisibility());
        assertEquals("Northern Lights", getText(widget, MediaFragment.class, R.id.tritonApp_mediaViewHolder_textView_title));
    }


    @Test
    public void missingHistoryLeavesTheSongHistoryOutOfTheDrawer() throws Exception {
        // With this cue point server URL the station's history is not available.
        System.setProperty("brivalor.cuePointServerUrl", "http://cuepoints.example/missing/");
        launchStation(null, "WSTD");

        // The history request was sent before the playback's
        assertTrue(AppStart.idleUntil(() -> AppStart.getService(PlayerService.class).getPlayerState() == 203));
        assertTrue(getDrawerClasses().contains(NowPlayingWidget.class.getName()));
        assertFalse(getDrawerClasses().contains(MediaHistoryWidget.class.getName()));
        // The station Bundle records that it has no song history.
        assertFalse(mActivity.getStation().getBoolean("HasSongHistory"));
    }


    /** Deep link to the station, or the station browser and then the station selected. */
    private void launchStation(String deepLinkStationId, String selectedStationId) throws Exception {
        mServer = AppStart.startServer(null);
        // null gives a plain ACTION_MAIN launch that shows the station browser.
        Intent intent = (deepLinkStationId == null) ? new Intent(Intent.ACTION_MAIN)
                : new Intent(Intent.ACTION_VIEW).putExtra("com.brivalor.intent.extra.STATION_ID", deepLinkStationId);
        mActivity = AppStart.launch(intent).get();
        AppStart.accept(mActivity);
        if (selectedStationId != null) {
            // Not idled here; tests poll for what follows.
            mActivity.selectStation(selectedStationId);
        }
        // Opened so tests can click the drawer's laid-out rows.
        mActivity.openDrawer();
    }


    private List<String> getDrawerClasses() {
        AbsListView drawer = mActivity.findViewById(R.id.stdApp_main_drawer_menu).findViewById(R.id.tritonApp_listWidget_absListView);
        List<String> classes = new ArrayList<>();
        for (int i = 0; i < drawer.getCount(); i++) {
            // Each drawer item's Class string names the widget it opens.
            classes.add(((Bundle) drawer.getItemAtPosition(i)).getString("Class"));
        }
        return classes;
    }


    private static List<String> getPageClasses(WidgetPagerWidget widget) {
        List<String> classes = new ArrayList<>();
        for (Bundle page : widget.getNestedWidgetManager().getWidgetList()) {
            classes.add(page.getString("Class"));
        }
        return classes;
    }


    private static View getPageView(WidgetPagerWidget widget, Class<?> pageClass) {
        int position = getPageClasses(widget).indexOf(pageClass.getName());
        // A page missing from the list, or not yet created, gives null instead of throwing.
        Fragment page = (position < 0) ? null : (Fragment) widget.findNestedWidget(widget.getNestedWidgetManager().getWidgetList().get(position));
        return (page == null) ? null : page.getView();
    }


    /** The text of the view of the page, null when the page or the text is not there. */
    private static String getText(WidgetPagerWidget widget, Class<?> pageClass, int viewId) {
        View page = getPageView(widget, pageClass);
        // The id must name a TextView in the page, or the cast fails.
        CharSequence text = (page == null) ? null : ((TextView) page.findViewById(viewId)).getText();
        // An empty text counts as not there.
        return (text == null || text.length() == 0) ? null : text.toString();
    }
}
