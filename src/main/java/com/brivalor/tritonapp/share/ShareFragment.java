/*
 * Lists the apps that can receive a plain-text send, lets the user pick one, and starts that app
 * with a message built from string resources and the shared item's bundle. requestItemsUpdate runs
 * FetchAppListTask, which queries the package manager off the main thread, sorts apps by label,
 * drops ignored packages and passes bundles to setItems for the ResolveInfoAdapter. onItemClick
 * reads the stored ResolveInfo back and, by package prefix, sends a link, an HTML e-mail or
 * length-limited text, then reports the share and closes a parent WidgetDialogFragment. onCreate
 * must run first, because mShareType and mShareBundle drive every switch.
 */
package com.brivalor.tritonapp.share;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.brivalor.tritonapp.R;
import com.brivalor.tritonapp.RecyclerFragment;
import com.brivalor.tritonapp.adapter.RecyclerAdapter;
import com.brivalor.tritonapp.adapter.ResolveInfoAdapter;
import com.brivalor.tritonapp.app.ApplicationUtil;
import com.brivalor.tritonapp.app.MainActivity;
import com.brivalor.tritonapp.app.WidgetDialogFragment;
import com.brivalor.tritonapp.viewholder.ViewHolder;
import com.brivalor.util.Assert;
import com.brivalor.util.Debug;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Display social network share buttons.
 */
public abstract class ShareFragment extends RecyclerFragment {

    /**
     * Type of information that will be shared.
     */
    public enum ShareType {
        /**
         * Each constant selects its own subject, HTML and text resources in the launch methods and
         * its own placeholders in getFormattedText; only NEWS and PODCAST supply a link on the
         * Facebook path.
         */
        ALBUM,          // Share an album info
        APPLICATION,    // Share the application link
        MEDIA_SONG,     // Share a song info
        NEWS,           // Share news article or information
        PODCAST,        // Share a podcast episode
    }

    /**
     * Argument keys read in onCreate: a serialized ShareType and a Bundle describing the shared
     * item.
     */
    public static final String ARG_ENUM_SHARE_TYPE = "ShareType";
    public static final String ARG_BUNDLE_SHARED_ITEM = "SharedItem";

    // Social network package names (not very exhaustive!)
    public static final String FACEBOOK_PACKAGE = "com.facebook.katana";
    /**
     * Entries are prefixes tested with startsWith, so any package that begins with one of these
     * strings is left out of the list.
     */
    public static final String[] IGNORED_PACKAGES = {
            "com.dropbox.android",
            "com.google.android.googlequicksearchbox",      // Google Search
            "com.google.android.apps.translate"
    };
    /**
     * Prefixes with a trailing dot, so "com.twitter.android" matches but a package named exactly
     * "com.twitter" does not; a match caps the message at 140 characters.
     */
    public static final String[] TWITTER_PACKAGES = {
            "com.twitter.",                                 // Twitter
            "com.handmark.tweetcaster.",                    // TweetCaster
            "com.levelup.touiteur.",                        // Touiteur
            "com.seesmic.ui.Composer",                      // Seesmic
            "com.tweetdeck.",                               // TweetDeck
            "com.twidroid.",                                // Twidroid
            "jp.r246.twicca.",                              // Twicca
    };
    /**
     * A package starting with this prefix gets the same 140-character cap as the Twitter clients.
     */
    public static final String[] SMS_PACKAGES = {
            "com.android.mms"           // SMS
    };
    /**
     * A prefix match sends the message as an HTML e-mail with a subject instead of plain text.
     */
    public static final String[] EMAIL_PACKAGES = {
            "com.google.android.gm",    // GMail
    };

    /**
     * Kept so onDestroyView can cancel a running fetch.
     */
    private FetchAppListTask mFetchAppListTask;
    /**
     * Cached on the first call to getFormattedText and reused for every later message.
     */
    private String mAppName;
    private String mAppStoreUrl;
    private Bundle mShareBundle;
    private ShareType mShareType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get fragment arguments
        Bundle args = getArguments();
        // The fragment must be created with arguments; getArguments() is dereferenced without a
        // check.
        mShareType = (ShareType) args.getSerializable(ARG_ENUM_SHARE_TYPE);
        mShareBundle = args.getBundle(ARG_BUNDLE_SHARED_ITEM);

        // Default type in case none is specified
        if (mShareBundle == null) {
            // Without a shared bundle only APPLICATION is usable, since its branches never read
            // mShareBundle while every other type reads fields from it.
            mShareType = ShareType.APPLICATION;
        }
    }


    /**
     * Fetch the app list in a background thread.
     */
    @Override
    public void requestItemsUpdate() {
        // The loading state is shown before the task starts; the results arrive later through
        // onPostExecute.
        setLoading(true);
        mFetchAppListTask = new FetchAppListTask();
        mFetchAppListTask.execute();
    }


    @Override
    public void onDestroyView() {
        // Cancelling means AsyncTask will not call onPostExecute, so setItems is not run after the
        // view is gone.
        if (mFetchAppListTask != null) {
            mFetchAppListTask.cancel(true);
            mFetchAppListTask = null;
        }

        super.onDestroyView();
    }


    @Override
    protected RecyclerAdapter<?> createAdapter() {
        // The adapter is built over getItems(), the same list that FetchAppListTask fills through
        // setItems.
        return new ResolveInfoAdapter(getItemLayout(), getItems());
    }


    @Override
    public void onItemClick(ViewHolder viewHolder) {
        Bundle bundle = viewHolder.getBundle();
        // Same key that FetchAppListTask writes into each item bundle.
        ResolveInfo appInfo = bundle.getParcelable("ResolveInfo");

        launchSharingApp(appInfo);
        // The state-loss variant lets the dialog close even when the host's state has already been
        // saved.
        dismissDialog();
    }

    private void dismissDialog() {
        Fragment parent = getParentFragment();
        if (parent != null && parent instanceof WidgetDialogFragment) {
            ((WidgetDialogFragment) parent).dismissAllowingStateLoss();
        }
    }


    private static String getPackageName(ResolveInfo resolveInfo) {
        return resolveInfo.activityInfo.applicationInfo.packageName;
    }


    /**
     * Launch an app to share link, post on social network, etc.
     */
    private void launchSharingApp(ResolveInfo appInfo) {
        // Routing order: the Facebook prefix wins first, then e-mail, then plain text; for example
        // "com.google.android.gm" gets the HTML intent and "com.twitter.android" gets text capped
        // at 140.
        String packageName = appInfo.activityInfo.applicationInfo.packageName;

        // Facebook App
        if (packageName.startsWith(FACEBOOK_PACKAGE))
            launchShareLinkIntent(appInfo);

            // E-mail app
        else if (isEmailPackage(packageName))
            launchShareHtmlIntent(appInfo);

            // Other app
        else
            launchShareTextIntent(appInfo);

        // Tracking
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            // Reports the chosen app's visible label together with this application's name.
            activity.sendSocialNetworkSharing(
                    appInfo.loadLabel(activity.getPackageManager()).toString(),
                    ApplicationUtil.getName(activity));
        }
    }


    /**
     * Used by FetchAppListTask to filter the query results before they reach the list.
     */
    private static boolean isIgnoredApp(ResolveInfo resolveInfo) {
        final String packageName = ShareFragment.getPackageName(resolveInfo);

        for (String packageToIgnore : IGNORED_PACKAGES) {
            if (packageName.startsWith(packageToIgnore))
                return true;
        }
        return false;
    }


    /**
     * Known e-mail prefixes are tried first, then a name heuristic: "com.android.email" matches by
     * suffix, while "com.example.emailer" matches neither ".email." nor the ".email" suffix.
     */
    private boolean isEmailPackage(String packageName) {
        for (String emailPackage : EMAIL_PACKAGES) {
            if (packageName.startsWith(emailPackage))
                return true;
        }

        // Brute force to try to detect an e-mail app.
        if (packageName.contains(".email.") || packageName.endsWith(".email"))
            return true;

        return false;
    }


    /**
     * Format a text to share and replace variables by app, station or song information.
     *
     * @param resId Text resource.
     * @return Shareable text.
     */
    private String getFormattedText(int resId) {
        // Get the application name, the application store url and the station name.
        if (mAppName == null)
            mAppName = ApplicationUtil.getName(getActivity());
        // Both the store URL and the station name fill placeholders in every share type.
        if (mAppStoreUrl == null)
            mAppStoreUrl = ApplicationUtil.getGooglePlayUrl(getActivity());
        // The hosting activity must be a MainActivity with a station bundle holding "DisplayName".
        Bundle station = ((MainActivity) getActivity()).getStation();

        // Replace the OS, app and station name...
        String text = getResources().getString(resId)
                .replace("[OS_NAME]", "Android")
                .replace("[APP_NAME]", mAppName)
                .replace("[APP_URL]", mAppStoreUrl)
                .replace("[STATION_NAME]", station.getString("DisplayName"));

        // Replace the shared item data...
        switch (mShareType) {
            // Only the common placeholders above apply to the application link.
            case APPLICATION:
                break;

            // String.replace replaces every occurrence and throws on a null replacement, which is
            // why values come through getBundleString and default to "".
            case NEWS:
                text = text
                        .replace("[NEWS_TITLE]", getBundleString(mShareBundle, "Title"))
                        .replace("[NEWS_URL]", getBundleString(mShareBundle, "LinkUrl"));
                break;

            case PODCAST:
                text = text
                        .replace("[PODCAST_TITLE]", getBundleString(mShareBundle, "Title"))
                        .replace("[PODCAST_URL]", getBundleString(mShareBundle, "MediaUrl"));
                break;


            // A missing "Artist" bundle or name leaves artistName empty, so "[ARTIST_NAME]" is
            // replaced with nothing rather than left in the text.
            case MEDIA_SONG:
                String artistName = "";
                Bundle artistBundle = mShareBundle.getBundle("Artist");
                if (artistBundle != null) {
                    artistName = getBundleString(artistBundle, "Name");
                    if (artistName == null)
                        artistName = "";
                }

                text = text
                        .replace("[MEDIA_TITLE]", getBundleString(mShareBundle, "Title"))
                        .replace("[ARTIST_NAME]", artistName);
                break;

            // Same artist handling as MEDIA_SONG, but the title fills "[ALBUM_TITLE]".
            case ALBUM:
                String albumArtistName = "";
                Bundle albumArtistBundle = mShareBundle.getBundle("Artist");
                if (albumArtistBundle != null) {
                    albumArtistName = getBundleString(albumArtistBundle, "Name");
                    if (albumArtistName == null)
                        albumArtistName = "";
                }

                text = text
                        .replace("[ALBUM_TITLE]", getBundleString(mShareBundle, "Title"))
                        .replace("[ARTIST_NAME]", albumArtistName);
                break;


            default:
                Assert.failUnhandledValue(getTag(), mShareType);
                break;
        }

        return text;
    }


    private void launchShareTextIntent(ResolveInfo appInfo) {
        // Each share type has a full and a short text resource; the short one is only used when
        // the full one is too long.
        String htmlText, shortText = null;
        switch (mShareType) {

            case ALBUM:
                htmlText = getFormattedText(R.string.tritonApp_share_album_message_text);
                shortText = getFormattedText(R.string.tritonApp_share_album_message_text_short);
                break;

            case APPLICATION:
                htmlText = getFormattedText(R.string.tritonApp_share_app_message_text);
                shortText = getFormattedText(R.string.tritonApp_share_app_message_text_short);
                break;

            case NEWS:
                htmlText = getFormattedText(R.string.tritonApp_share_news_message_text);
                shortText = getFormattedText(R.string.tritonApp_share_news_message_text_short);
                break;

            case PODCAST:
                htmlText = getFormattedText(R.string.tritonApp_share_podcast_message_text);
                shortText = getFormattedText(R.string.tritonApp_share_podcast_message_text_short);
                break;

            case MEDIA_SONG:
                htmlText = getFormattedText(R.string.tritonApp_share_media_song_message_text);
                shortText = getFormattedText(R.string.tritonApp_share_media_song_message_text_short);
                break;

            default:
                htmlText = null;
                Assert.failUnhandledValue(getTag(), mShareType);
                break;
        }

        // Fallback chain: full text, then short text, then store URL, then app name. With a 140
        // cap, a 200-character full text and a 120-character short text send the short text; if
        // the short text were 150, the store URL is sent when it fits, otherwise the app name,
        // whose length is not checked.
        int maxMessageLength = getMaxMessageLength(getPackageName(appInfo));
        // Apps without a cap get Integer.MAX_VALUE, so their full text is always kept.
        if (htmlText.length() > maxMessageLength) {
            if (shortText.length() > maxMessageLength) {
                htmlText = ApplicationUtil.getGooglePlayUrl(getActivity());
                if (htmlText.length() > maxMessageLength)
                    htmlText = ApplicationUtil.getName(getActivity());
            } else {
                htmlText = shortText;
            }
        }

        // The intent names one activity, so the chosen app receives it without a chooser.
        Intent intent = createShareIntent(appInfo);
        intent.putExtra(Intent.EXTRA_TEXT, htmlText);
        getActivity().startActivity(intent);
    }


    private void launchShareHtmlIntent(ResolveInfo appInfo) {
        String subject = null;
        String htmlText = null;

        switch (mShareType) {
            // Share an album
            case ALBUM:
                // Subject and body come from HTML resources distinct from the ones used for
                // plain-text shares.
                subject = getFormattedText(R.string.tritonApp_share_album_subject);
                htmlText = getFormattedText(R.string.tritonApp_share_album_message_html);
                break;



            // Share the application link
            case APPLICATION:
                subject = getFormattedText(R.string.tritonApp_share_app_subject);
                htmlText = getFormattedText(R.string.tritonApp_share_app_message_html);
                break;

            // Share news article or information
            case NEWS:
                subject = getFormattedText(R.string.tritonApp_share_news_subject);
                htmlText = getFormattedText(R.string.tritonApp_share_news_message_html);
                break;

            // Share a podcast episode
            case PODCAST:
                subject = getFormattedText(R.string.tritonApp_share_podcast_subject);
                htmlText = getFormattedText(R.string.tritonApp_share_podcast_message_html);
                break;


            // Share a track
            case MEDIA_SONG:
                subject = getFormattedText(R.string.tritonApp_share_media_song_subject);
                htmlText = getFormattedText(R.string.tritonApp_share_media_song_message_html);
                break;

            default:
                Assert.failUnhandledValue(getTag(), mShareType);
                break;
        }


        Intent intent = createShareIntent(appInfo);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // Html.fromHtml turns the markup into styled text, so the mail body carries formatting
        // rather than raw tags.
        intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(htmlText));
        // Replaces the text/plain type set in createShareIntent; the component stays explicit, so
        // the same activity is started.
        intent.setType("message/rfc822");
        getActivity().startActivity(intent);
    }


    private void launchShareLinkIntent(ResolveInfo appInfo) {
        Activity activity = getActivity();

        String linkUrl;
        switch (mShareType) {
            // Share news article or information
            case NEWS:
                // NEWS and PODCAST read their link directly from the bundle; every other type
                // starts with no link.
                linkUrl = mShareBundle.getString("LinkUrl");
                break;

            // Share a podcast episode
            case PODCAST:
                linkUrl = mShareBundle.getString("MediaUrl");
                break;

            default:
                linkUrl = null;
                break;
        }

        // If a link url was specified, use it. Otherwise, use the app installation page.
        if (TextUtils.isEmpty(linkUrl))
            linkUrl = ApplicationUtil.getGooglePlayUrl(activity);

        Intent intent = createShareIntent(appInfo);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, linkUrl);
        // Only the URL is sent, with no formatted message.
        activity.startActivity(intent);
    }


    /**
     * Builds an explicit ACTION_SEND from the package and activity class of the chosen entry, so
     * the launch bypasses intent resolution.
     */
    private static Intent createShareIntent(ResolveInfo appInfo) {
        ComponentName componentName = new ComponentName(
                appInfo.activityInfo.applicationInfo.packageName,
                appInfo.activityInfo.name);

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // setFlags replaces any flags; this one clears the started activity from the task when the
        // task is reset from the launcher.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        intent.setComponent(componentName);
        return intent;
    }


    /**
     * Maps a missing key to "", which keeps the replace calls in getFormattedText from throwing.
     */
    private static String getBundleString(Bundle bundle, String key) {
        String value = bundle.getString(key);
        return value == null ? "" : value;
    }

    /**
     * Get the maximum message length according to the target package.
     *
     * @param packageName Package name if the social network or messaging app.
     * @return Maximum message length in UTF-16 Unicode characters.
     */
    private static int getMaxMessageLength(String packageName) {
        // A Twitter or SMS prefix caps the message at 140 characters; any other package has no
        // limit.
        for (String twitterPackage : TWITTER_PACKAGES) {
            if (packageName.startsWith(twitterPackage))
                return 140;
        }
        for (String smsPackage : SMS_PACKAGES) {
            if (packageName.startsWith(smsPackage))
                return 140;
        }
        return Integer.MAX_VALUE;
    }


    /**
     * Retrieve the app list in a background thread.
     */
    class FetchAppListTask extends AsyncTask<Void, Void, ArrayList<Bundle>> {
        /**
         * The PackageManager is captured when the task is created on the main thread, so
         * doInBackground never calls getActivity.
         */
        private final PackageManager mPackageManager = getActivity().getPackageManager();

        @Override
        protected ArrayList<Bundle> doInBackground(Void... params) {
            Debug.renameThread("FetchAppListTask");

            // Get the app list
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            PackageManager packageManager = mPackageManager;
            // CATEGORY_DEFAULT with MATCH_DEFAULT_ONLY limits the result to activities that accept
            // implicit text sends.
            List<ResolveInfo> appList = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

            // Order the list by app name
            Collections.sort(appList, new ResolveInfo.DisplayNameComparator(packageManager));

            // Generate the item list
            ArrayList<Bundle> items = new ArrayList<>();
            // Several activities from one package each become an item, and they share the same
            // "Id".
            for (ResolveInfo app : appList) {
                if (!isIgnoredApp(app)) {
                    Bundle appBundle = new Bundle();
                    appBundle.putString("Id", app.activityInfo.applicationInfo.packageName);
                    appBundle.putParcelable("ResolveInfo", app);
                    items.add(appBundle);
                }
            }
            return items;
        }


        @Override
        protected void onPostExecute(ArrayList<Bundle> items) {
            // Runs on the main thread after a fetch that was not cancelled, replacing the
            // adapter's items.
            setItems(items);
        }
    }

}
