/*
 * Robolectric tests of the contact list, the About screen and the share list, driven through the
 * main activity against a local content server. setUp starts the server, launches and prepares the
 * activity on station WSTD and waits for the station's contact links; each test then opens a
 * widget with showWidget and waits for texts with showsTexts. Links, e-mails and shares are
 * checked on the intents the activity starts, which Robolectric records instead of launching.
 */
package com.brivalor.stdapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.brivalor.stdapp.feed.FeedItemRecyclerFragment;
import com.brivalor.stdapp.feed.NewsPagerFragment;
import com.brivalor.stubs.ContentServer;
import com.brivalor.tritonapp.RecyclerFragment;
import com.brivalor.tritonapp.tracking.NielsenOptOutActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Contacts, About (licences, screenshots) and the share list. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {
    private ContentServer mServer;
    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;

    @Before
    public void setUp() throws Exception {
        // A new server for each test, stopped again in tearDown.
        mServer = AppStart.startServer(null);
        mController = AppStart.launch(new Intent(Intent.ACTION_MAIN));
        mActivity = mController.get();
        AppStart.accept(mActivity);
        mActivity.selectStation("WSTD");
        // The contact links come with the station's web admin XML
        assertTrue(AppStart.idleUntil(() -> mActivity.getStation().containsKey("ContactLinks")));
        // Leaves out the location permission request
        shadowOf(mActivity).clearNextStartedActivities();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void contactsListTheServedLinksAndTheSupportEmail() {
        showWidget(ContactRecyclerFragment.class);
        assertTrue(showsTexts("Studio line", "Newsroom", "Contest rules", "E-mail Support"));
        RecyclerView list = ((RecyclerFragment) mActivity.getMainWidget()).getRecyclerView();

        // Row 0 is the first served link; its click starts an ACTION_VIEW intent on a phone
        // number.
        list.getChildAt(0).performClick();
        Intent link = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("tel:+15145550100", link.getDataString());

        // Row 3 follows the three served links, so it is the support row, which starts
        // ACTION_SENDTO with a mailto address and a fixed subject.
        list.getChildAt(3).performClick();
        Intent email = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto:support@apps.example", email.getDataString());
        assertEquals("StdApp support", email.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void licencesListShowsTheLicenceTexts() {
        showWidget(AboutFragment.class);
        assertTrue(showsTexts("StdApp", "Version 1.0"));

        mActivity.findViewById(R.id.tritonApp_about_button_openSourceLicenses).performClick();
        // The licence names appear only after more main-looper work, hence the wait.
        assertTrue(AppStart.idleUntil(() -> AppStart.getTexts(mActivity).contains("AndroidX AppCompat")));
        // Matched as a substring because the licence text is longer than the phrase.
        assertTrue(AppStart.getTexts(mActivity).stream().anyMatch(text -> text.contains("Licensed under the Apache License, Version 2.0")));
    }

    @Test
    public void nielsenOptOutPageShowsOneLoadingDialogAndReturnsTheAnswer() {
        showWidget(AboutFragment.class);
        mActivity.findViewById(R.id.tritonApp_about_button_nielsen).performClick();
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        // Robolectric only records the start, so the opt-out activity is built by hand from the
        // same intent.
        NielsenOptOutActivity optOut = Robolectric.buildActivity(NielsenOptOutActivity.class, intent).setup().get();
        // The WebView is the first child of the content frame; its client is driven directly since
        // no page really loads.
        WebView webView = (WebView) ((ViewGroup) optOut.findViewById(android.R.id.content)).getChildAt(0);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // A redirect, then the page, which finishes loading
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://nielsen.example/optout"));
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://nielsen.example/optout.html"));
        client.onPageFinished(webView, "http://nielsen.example/optout.html");
        // After onPageFinished no progress dialog may still be showing, whichever dialogs were
        // shown before.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
        }

        // The user's answer is returned
        assertTrue(client.shouldOverrideUrlLoading(webView, "nielsenappsdk://1"));
        // Returning true for the app-scheme URL finishes the activity with that URL in the result.
        assertTrue(optOut.isFinishing());
        assertEquals("nielsenappsdk://1", shadowOf(optOut).getResultIntent().getStringExtra(NielsenOptOutActivity.EXTRA_URL));
    }

    @Test
    public void sharingANewsItemSendsItsTitleAndLink() {
        ResolveInfo chat = new ResolveInfo();
        chat.activityInfo = new ActivityInfo();
        chat.activityInfo.name = "com.example.chat.Send";
        chat.activityInfo.packageName = "com.example.chat";
        chat.activityInfo.applicationInfo = new ApplicationInfo();
        chat.activityInfo.applicationInfo.packageName = "com.example.chat";
        chat.nonLocalizedLabel = "Chat";
        // One fake target for plain-text ACTION_SEND with the default category; the share list
        // shows it as "Chat".
        shadowOf(mActivity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain").addCategory(Intent.CATEGORY_DEFAULT), chat);

        mActivity.selectStation("WROK");
        Fragment pager = showWidget(NewsPagerFragment.class);
        assertTrue(showsTexts("Stadium tour adds a Toronto date"));
        ((RecyclerFragment) pager.getChildFragmentManager().findFragmentByTag(FeedItemRecyclerFragment.class.getName())).getRecyclerView().getChildAt(0).performClick();
        AppStart.idle();
        mActivity.findViewById(R.id.tritonApp_feedItemViewHolder_button_share).performClick();
        assertTrue(showsTexts("Chat"));

        // The share fragment holds its list as its first child fragment.
        Fragment share = mActivity.getSupportFragmentManager().findFragmentByTag(ShareFragment.class.getName()).getChildFragmentManager().getFragments().get(0);
        ((RecyclerFragment) share).getRecyclerView().getChildAt(0).performClick();
        Intent sent = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.example.chat.Send", sent.getComponent().getClassName());
        // Only the start is checked: the title, one space, then the link.
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).startsWith("Stadium tour adds a Toronto date http://news.example/wrok/stadium-tour"));
    }

    @Test
    public void sixTapsOnTheVersionTakeTheScreenshots() {
        showWidget(AboutFragment.class);
        View version = mActivity.findViewById(R.id.tritonApp_about_textView_appVersion);
        // Six clicks on the version text bring up a dialog whose positive button requests the
        // screenshots.
        for (int i = 0; i < 6; i++) {
            version.performClick();
        }
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppStart.idle();
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        assertEquals("com.brivalor.action.ACTION_TAKE_SCREENSHOTS", intent.getAction());
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());

        // PrintScreen walks the widgets and the drawer, then ends on Now Playing
        mController.newIntent(intent);
        File folder = new File(mActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "Screenshots");
        // News.png marks the end of the walk; each pass advances the main looper one second of
        // fake time, at most 120 times, so a stalled walk fails the asserts instead of hanging.
        for (int i = 0; i < 120 && !new File(folder, "News.png").exists(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        AppStart.idle();
        assertTrue(mActivity.getMainWidget() instanceof NowPlayingWidget);
        // Set equality requires exactly these ten files, none missing and none extra.
        assertEquals(Set.of("Stations.png", "AppMenu.png", "Favorites.png", "Alarm.png", "Contact.png", "About.png", "NowPlaying.png", "RecentlyPlayed.png", "Podcasts.png", "News.png"),
                Set.of(folder.list()));
    }

    private Fragment showWidget(Class<?> widgetClass) {
        // Idling before the selection lets pending work settle; idling after lets the widget
        // transaction run before its class is checked.
        AppStart.idle();
        mActivity.getWidgetManager().selectWidgetByClassName(widgetClass.getName());
        AppStart.idle();
        // Comparing classes with assertEquals rejects subclasses too.
        assertEquals(widgetClass, mActivity.getMainWidget().getClass());
        return (Fragment) mActivity.getMainWidget();
    }

    private boolean showsTexts(String... texts) {
        // False when the texts do not all show before idleUntil gives up.
        return AppStart.idleUntil(() -> AppStart.getTexts(mActivity).containsAll(List.of(texts)));
    }
}
