/*
 * Robolectric tests of the station browser, favourite stations and favourite songs, driven through
 * MainActivity against the stub content server. Lists are read through their adapters: getRows
 * turns each item Bundle into its section label or station name, giving interleaved header and
 * station rows. Rows are found by searching the shown views recursively for their text, then
 * clicking the row or its star button and idling the looper. The tests check that the chosen sort
 * survives leaving and reopening the browser, that a known location adds a distance sort, and that
 * starring moves stations into a Favorites section at the top.
 */
package com.brivalor.stdapp;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.brivalor.stubs.ContentServer;
import com.brivalor.tritonapp.app.TritonApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The station browser (sort, favourite stations, selection) and the favourite songs, through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class StationBrowserFavoritesTest {
    private ContentServer mServer;
    private MainActivity mActivity;

    @Before
    public void setUp() throws Exception {
        mServer = AppStart.startServer(null);
        mActivity = AppStart.launch(new Intent(Intent.ACTION_MAIN)).get();
        AppStart.accept(mActivity);
    }

    @After
    public void tearDown() {
        // Stopped without a null check because setUp always starts it.
        mServer.stop();
    }

    @Test
    public void sortsByNameAndGenreKeepsTheChoiceAndPickingSelects() {
        // The browser is the main widget right after launch.
        StationBrowserWidget browser = (StationBrowserWidget) mActivity.getMainWidget();
        AbsListView stations = browser.findStationListWidget().getAbsListView();
        // Items alternate a section header and a station. The initial order groups stations by
        // first letter of the name.
        assertEquals(List.of("R", "Rock 98.5", "S", "Std Radio 101.1", "T", "Talk 690"), getRows(stations));

        // Without a known location there is no distance sort
        assertEquals(3, sortBy(browser, "Genre"));
        // After sorting by genre, the headers become genre names, so each row pair reads genre
        // then station.
        assertEquals(List.of("Pop", "Std Radio 101.1", "Rock", "Rock 98.5", "Talk", "Talk 690"), getRows(stations));
        assertEquals("Sorted by Genre", ((TextView) mActivity.findViewById(R.id.tritonApp_stationBrowser_textView_sortBy)).getText().toString());

        // Picking a station selects it
        click(stations, "Rock 98.5");
        // Picking a station replaces the main widget with NowPlayingWidget, so the test waits for
        // that switch.
        assertTrue(AppStart.idleUntil(() -> mActivity.getMainWidget() instanceof NowPlayingWidget));
        assertEquals("WROK", mActivity.getStation().getString("Id"));
        TritonApp app = (TritonApp) RuntimeEnvironment.getApplication();
        // The skin's normal station-button drawable takes a station-specific colour once WROK is
        // selected.
        assertEquals(0xFFB71C1C, ((ColorDrawable) app.getSkinDrawable(R.drawable.stdapp_btn_state_normal_station)).getColor());

        // The sort is kept; with a known location (Vancouver) the distance sort is offered
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(49.25);
        location.setLongitude(-123.1);
        // Makes the shadow LocationManager report this fix as the last known network location.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
        mActivity.getWidgetManager().selectWidgetByClassName(StationBrowserWidget.class.getName());
        // Reselecting the browser creates a new widget instance, so the test waits until it has a
        // view before reading its list.
        assertTrue(AppStart.idleUntil(() -> mActivity.getMainWidget() instanceof StationBrowserWidget && ((StationBrowserWidget) mActivity.getMainWidget()).getView() != null));
        StationBrowserWidget again = (StationBrowserWidget) mActivity.getMainWidget();
        AbsListView stationsAgain = again.findStationListWidget().getAbsListView();
        // Rows are still in genre order, which shows the sort was kept across the new instance.
        assertEquals(List.of("Pop", "Std Radio 101.1", "Rock", "Rock 98.5", "Talk", "Talk 690"), getRows(stationsAgain));
        // With a location the sort list offers four entries instead of three.
        assertEquals(4, sortBy(again, "Distance"));
        // Headers now name each station's city, ordered nearest first from the fix set above.
        assertEquals(List.of("Vancouver", "Talk 690", "Toronto", "Rock 98.5", "Montreal", "Std Radio 101.1"), getRows(stationsAgain));
    }

    @Test
    public void starredStationsStandOnTopAcrossRefreshes() {
        AbsListView stations = ((StationBrowserWidget) mActivity.getMainWidget()).findStationListWidget().getAbsListView();

        star(stations, "Std Radio 101.1");
        assertTrue(AppStart.idleUntil(() -> getRows(stations).get(0).equals("Favorites")));
        // The starred station moves under a Favorites header, and its empty S section is dropped.
        assertEquals(List.of("Favorites", "Std Radio 101.1", "R", "Rock 98.5", "T", "Talk 690"), getRows(stations));
        // The starred station's star is drawn otherwise than an unstarred one
        ImageView starred = findRow(stations, "Std Radio 101.1").findViewById(R.id.tritonApp_stationViewHolder_compoundButton_favorite);
        ImageView unstarred = findRow(stations, "Rock 98.5").findViewById(R.id.tritonApp_stationViewHolder_compoundButton_favorite);
        // Neither star is tinted, so starred and unstarred must differ by the drawable state they
        // show, checked below.
        assertNull(starred.getColorFilter());
        assertNull(unstarred.getColorFilter());
        assertNotSame(starred.getDrawable().getCurrent().getConstantState(), unstarred.getDrawable().getCurrent().getConstantState());

        // The next star after that refresh
        star(stations, "Rock 98.5");
        // The first row is already Favorites, so the wait is on the row count. Moving Rock 98.5
        // empties the R section, leaving 5 rows.
        assertTrue(AppStart.idleUntil(() -> getRows(stations).size() == 5));
        assertEquals(List.of("Favorites", "Rock 98.5", "Std Radio 101.1", "T", "Talk 690"), getRows(stations));

        // Starring Std Radio 101.1 again unstars it, returning it to a recreated S section for 6
        // rows.
        star(stations, "Std Radio 101.1");
        assertTrue(AppStart.idleUntil(() -> getRows(stations).size() == 6));
        assertEquals(List.of("Favorites", "Rock 98.5", "S", "Std Radio 101.1", "T", "Talk 690"), getRows(stations));
    }

    @Test
    public void starredSongIsListedInFavoritesUntilUnstarred() {
        mActivity.selectStation("WSTD");
        // Waits until the now-playing view shows the song title, which arrives after the widget
        // switch.
        assertTrue(AppStart.idleUntil(() -> mActivity.getMainWidget() instanceof NowPlayingWidget && findText(getMainView(), "City Rain") != null));
        ImageView star = getMainView().findViewById(R.id.tritonApp_mediaViewHolder_compoundButton_favorite);
        // The song star stays disabled until the song can be starred, so clicking earlier would do
        // nothing.
        assertTrue(AppStart.idleUntil(star::isEnabled));
        Drawable.ConstantState unstarred = star.getDrawable().getCurrent().getConstantState();
        star.performClick();
        AppStart.idle();
        // The star changes look, not hidden under a colour filter
        assertNull(star.getColorFilter());
        assertNotSame(unstarred, star.getDrawable().getCurrent().getConstantState());

        // Favorites (as picked in the drawer) lists it
        mActivity.getWidgetManager().selectWidgetByClassName(FavoritesWidget.class.getName());
        assertTrue(AppStart.idleUntil(() -> mActivity.getMainWidget() instanceof FavoritesWidget && findText(getMainView(), "City Rain") != null));
        FavoritesWidget favorites = (FavoritesWidget) mActivity.getMainWidget();
        AbsListView songs = getChild(favorites, FavoriteMediaListWidget.class).getAbsListView();
        // Exactly one song, the one just starred, is listed.
        assertEquals(1, songs.getAdapter().getCount());

        // Picking it shows its page, whose star removes it
        click(songs, "City Rain");
        MediaFragment page = getChild(favorites, MediaFragment.class);
        View pageStar = page.getView().findViewById(R.id.tritonApp_mediaViewHolder_compoundButton_favorite);
        // The page's star is checked because the song is a favourite. Clicking it unstars the
        // song, and the list empties.
        assertTrue(AppStart.idleUntil(() -> ((Checkable) pageStar).isChecked()));
        pageStar.performClick();
        assertTrue(AppStart.idleUntil(() -> songs.getAdapter().getCount() == 0));
    }

    private View getMainView() {
        return ((Fragment) mActivity.getMainWidget()).getView();
    }

    @SuppressWarnings("unchecked")
    private static <T> T getChild(Fragment parent, Class<T> childClass) {
        for (Fragment child : parent.getChildFragmentManager().getFragments()) {
            if (childClass.isInstance(child)) {
                return (T) child;
            }
        }
        return null;
    }

    /** The section labels and station names of the list, in order. */
    private static List<String> getRows(AbsListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Bundle item = (Bundle) list.getAdapter().getItem(i);
            // Header items carry Text1 and station items carry DisplayName, so the key that is
            // present decides the row text.
            rows.add(item.containsKey("Text1") ? item.getString("Text1") : item.getString("DisplayName"));
        }
        return rows;
    }

    /** Opens the sort list, picks the sort and returns the number of sorts offered. */
    private int sortBy(StationBrowserWidget browser, String label) {
        // The toggle opens the sort list, whose own widget is looked up from the browser.
        mActivity.findViewById(R.id.tritonApp_stationBrowser_toggleButton_sortBy).performClick();
        AbsListView sorts = browser.findSortListWidget().getAbsListView();
        click(sorts, label);
        // The sort list hides after a pick, and its adapter count is read after that.
        assertTrue(AppStart.idleUntil(() -> !sorts.isShown()));
        return sorts.getAdapter().getCount();
    }

    private static void star(AbsListView list, String text) {
        findRow(list, text).findViewById(R.id.tritonApp_stationViewHolder_compoundButton_favorite).performClick();
        // Idles so the star's effect on the list is applied before the caller reads rows.
        AppStart.idle();
    }

    private static void click(AbsListView list, String text) {
        findRow(list, text).performClick();
        AppStart.idle();
    }

    /** The shown row of the list holding the text. */
    private static View findRow(AbsListView list, String text) {
        // Rows can be rebound after a data change, so the text is awaited before it is looked up.
        AppStart.idleUntil(() -> findText(list, text) != null);
        View view = findText(list, text);
        // Climbs from the matching TextView to the list's direct child, which is the row view that
        // takes the click.
        while (view.getParent() != list) {
            view = (View) view.getParent();
        }
        return view;
    }

    private static TextView findText(View view, String text) {
        // contentEquals compares characters, so a styled CharSequence still matches. The search is
        // depth-first and returns the first match.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
