/*
 * Each test launches MainActivity through the shared start helper against the stub content server,
 * with the sample config or a named variant, and checks what the config and the user's choices
 * lead to. The checks cover the gate dialog shown, the main widget, the action bar title, the
 * drawer lock and menu, deep links, recreation and the ad banner request. Tests that launch more
 * than once share one server and the app's stored state, so a later launch sees what an earlier
 * one saved, such as an accepted policy. tearDown stops whichever server mServer holds; the test
 * that starts several servers stops each one and clears the field itself.
 */
package com.brivalor.stdapp;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;

import com.brivalor.stubs.ContentServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;

/** The start of MainActivity against the content server, its gate dialogs, main widget, drawer, deep link and DFP banner. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    /**
     * Holds the last started server; null when a test has stopped it or never started one.
     */
    private ContentServer mServer;

    @After
    public void tearDown() {
        if (mServer != null) {
            mServer.stop();
        }
    }


    @Test
    public void privacyPolicyGatesTheStationBrowser() throws Exception {
        mServer = AppStart.startServer(null);

        // Decline finishes
        MainActivity declined = launchToPrivacyPolicy();
        // The negative button on the privacy policy finishes the activity.
        AppStart.clickDialogButton(AppStart.getGateDialog(declined), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(declined.isFinishing());

        // Accept shows the station browser with the stations, on the default station (drawer locked)
        MainActivity activity = launchToPrivacyPolicy();
        AppStart.accept(activity);
        assertTrue(activity.getMainWidget() instanceof StationBrowserWidget);
        // Searched inside the widget container, so the drawer's list with the same id is not
        // matched.
        AbsListView stations = activity.findViewById(R.id.stdApp_main_viewGroup_widgetContainer).findViewById(R.id.tritonApp_listWidget_absListView);
        // The stations arrive asynchronously; only items with a DisplayName are counted.
        assertTrue(AppStart.idleUntil(() -> getItemTexts(stations, "DisplayName").size() == 3));
        assertEquals("Stations", activity.getSupportActionBar().getTitle());
        DrawerLayout drawerLayout = activity.findViewById(R.id.stdApp_main_drawerLayout);
        // With the station browser as the main widget, the start drawer is locked closed.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawerLayout.getDrawerLockMode(GravityCompat.START));

        // Not asked again
        MainActivity again = AppStart.launch(new Intent(Intent.ACTION_MAIN)).get();
        // The acceptance from the second launch was kept, so this launch loads with no gate
        // dialog.
        assertNull(AppStart.getGateDialog(again));
        assertTrue(AppStart.isLoaded(again));
    }


    @Test
    public void unreachableConfigShowsTheLoadingErrorDialog() throws Exception {
        // The proxy points at a closed port
        int port;
        // Binding port 0 gets a free port from the OS; closing the socket leaves nothing listening
        // there, so requests through the proxy are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // No content server is started, so mServer stays null and tearDown does nothing.
        AppStart.setProxy(port);

        MainActivity activity = AppStart.launch(new Intent(Intent.ACTION_MAIN)).get();
        DialogFragment dialog = AppStart.getGateDialog(activity);
        // Loading the config fails, so the loading error dialog is the gate.
        assertEquals("AppLoadingErrorDialog", dialog.getTag());
        assertFalse(AppStart.isLoaded(activity));

        AppStart.clickDialogButton(dialog, AlertDialog.BUTTON_POSITIVE);
        // Its positive button finishes the activity.
        assertTrue(activity.isFinishing());
    }


    @Test
    public void configCanReplaceUninstallOrUpdateTheApp() throws Exception {
        // Each pair is a config variant file and the tag of the dialog it should show.
        String[][] cases = {{"config_app_replaced.json", "AppMovedDialog"}, {"config_uninstall.json", "UninstallAppDialog"},
                {"config_update.json", "UpdateAppDialog"}};
        for (String[] c : cases) {
            mServer = AppStart.startServer(c[0]);
            MainActivity activity = AppStart.launch(new Intent(Intent.ACTION_MAIN)).get();
            DialogFragment dialog = AppStart.getGateDialog(activity);
            // c[0] is the assertion message, naming the variant that failed.
            assertEquals(c[0], c[1], dialog.getTag());
            assertTrue(dialog.getDialog().isShowing());
            assertFalse(AppStart.isLoaded(activity));
            // startServer copies the stubs to a new temp directory per variant, so each server is
            // stopped before the next one starts; clearing the field keeps tearDown from stopping
            // it twice.
            mServer.stop();
            mServer = null;
        }
    }


    @Test
    public void oneStationIsSelectedOnNowPlaying() throws Exception {
        // With one station in the config, accepting the policy skips the station browser.
        mServer = AppStart.startServer("config_one_station.json");
        MainActivity activity = launchToPrivacyPolicy();
        AppStart.accept(activity);
        assertTrue(activity.getMainWidget() instanceof NowPlayingWidget);
        assertEquals("Now Playing", activity.getSupportActionBar().getTitle());
        assertEquals("WSTD", activity.getStation().getString("Id"));
    }


    @Test
    public void deepLinkSelectsTheStationAndTheDrawerSwitchesWidgets() throws Exception {
        mServer = AppStart.startServer(null);
        // ACTION_VIEW with this extra is the deep link; the extra names the station.
        Intent deepLink = new Intent(Intent.ACTION_VIEW).putExtra("com.brivalor.intent.extra.STATION_ID", "WROK");
        MainActivity activity = AppStart.launch(deepLink).get();
        AppStart.accept(activity);
        assertEquals("WROK", activity.getStation().getString("Id"));
        assertTrue(activity.getMainWidget() instanceof NowPlayingWidget);

        // The drawer lists the station name, the station widgets, the station links and the app widgets
        activity.openDrawer();
        AbsListView menu = activity.findViewById(R.id.stdApp_main_drawer_menu).findViewById(R.id.tritonApp_listWidget_absListView);
        List<String> expected = List.of("Rock 98.5", "Now Playing", "Recently Played", "Podcasts", "News", "Website", "Events",
                "Stations", "Favorites", "Alarm", "Contact", "About");
        // getItemTexts takes Text1 where present, else Label, giving the station name, its
        // widgets, its links and then the app widgets, in order.
        assertTrue(AppStart.idleUntil(() -> activity.isDrawerOpened() && expected.equals(getItemTexts(menu, "Text1", "Label"))));

        // Picking one replaces the main widget and the title
        int about = expected.indexOf("About");
        // getView with a null convertView builds a row for the click; the position is used for
        // both the index and the item id.
        menu.performItemClick(menu.getAdapter().getView(about, null, menu), about, menu.getItemIdAtPosition(about));
        // A pick also closes the drawer.
        assertTrue(AppStart.idleUntil(() -> activity.getMainWidget() instanceof AboutFragment && !activity.isDrawerOpened()));
        assertEquals("About", activity.getSupportActionBar().getTitle());
    }


    @Test
    public void runningAppFollowsDeepLinksAndKeepsItsMainWidgetWhenRecreated() throws Exception {
        mServer = AppStart.startServer(null);
        ActivityController<MainActivity> controller = AppStart.launch(new Intent(Intent.ACTION_MAIN));
        AppStart.accept(controller.get());
        // The default station must differ, so the deep link has something to change.
        assertNotEquals("WROK", controller.get().getStation().getString("Id"));

        // An intent without action is ignored; a deep link to another station selects it
        controller.newIntent(new Intent());
        // Both intents are delivered before idling, so only the final state, the second intent's
        // station, is checked.
        controller.newIntent(new Intent(Intent.ACTION_VIEW).putExtra("com.brivalor.intent.extra.STATION_ID", "WROK"));
        AppStart.idle();
        assertEquals("WROK", controller.get().getStation().getString("Id"));
        assertTrue(controller.get().getMainWidget() instanceof NowPlayingWidget);

        // Recreated (e.g. rotated), it keeps its main widget
        controller.recreate();
        // recreate destroys and rebuilds the activity; controller.get() then returns the new
        // instance.
        AppStart.idle();
        assertTrue(controller.get().getMainWidget() instanceof NowPlayingWidget);
    }


    @Test
    public void stationDfpIdAsksTheAdServiceForItsBanner() throws Exception {
        mServer = AppStart.startServer(null);
        MainActivity activity = AppStart.launch(new Intent(Intent.ACTION_MAIN)).get();
        AppStart.accept(activity);
        View banner = activity.findViewById(R.id.stdApp_main_dfpBanner);

        // A station without DfpId asks for nothing
        activity.selectStation("WROK");
        AppStart.idle();
        // Baseline count, so the check below counts only the request for WSTD.
        int requests = ShadowLog.getLogsForTag("PublisherAdView").size();

        // WSTD's unit is asked for a 320x50 banner; the ad service has none, the banner stays hidden
        activity.selectStation("WSTD");
        AppStart.idle();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("PublisherAdView");
        // Exactly one new request for WSTD.
        assertEquals(requests + 1, logs.size());
        assertTrue(logs.get(requests).msg.endsWith("[320x50] banner for /0000/stdapp/wstd"));
        // The first TdDfpBanner log of the test.
        assertEquals("No banner: 3", ShadowLog.getLogsForTag("TdDfpBanner").get(0).msg);
        assertEquals(View.GONE, banner.getVisibility());

        activity.selectStation("WROK");
        AppStart.idle();
        // Switching back to a station without DfpId adds no request.
        assertEquals(requests + 1, ShadowLog.getLogsForTag("PublisherAdView").size());
    }


    /**
     * Used for first launches: asserts the privacy policy is the gate and the app has not loaded.
     */
    private static MainActivity launchToPrivacyPolicy() {
        MainActivity activity = AppStart.launch(new Intent(Intent.ACTION_MAIN)).get();
        assertEquals("PrivacyPolicyDialog", AppStart.getGateDialog(activity).getTag());
        assertFalse(AppStart.isLoaded(activity));
        return activity;
    }


    /** Per item of the list, the first value found under the keys (a string resource is resolved); items without any are skipped. */
    private static List<String> getItemTexts(AbsListView list, String... keys) {
        List<String> texts = new ArrayList<>();
        // A list without adapter yields an empty result, so callers polling with idleUntil keep
        // waiting.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Bundle item = (Bundle) list.getAdapter().getItem(i);
            for (String key : keys) {
                Object value = item.get(key);
                if (value != null) {
                    // Integer values are string resource ids resolved through the list's context;
                    // break keeps only the first key found, so Text1 wins over Label.
                    texts.add((value instanceof Integer) ? list.getContext().getString((Integer) value) : value.toString());
                    break;
                }
            }
        }
        return texts;
    }
}
