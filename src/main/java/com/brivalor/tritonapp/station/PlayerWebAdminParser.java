/*
 * Builds the request URL for a station's PlayerWebAdmin XML config and turns the fetched document
 * into contacts, links, a distributor targeting value and an explicit cover art flag. createUrl
 * adds the callsign and an optional stream id to a base URL. Parsing runs in
 * PlayerWebAdminParserTask, which createParserAsyncTask supplies. The task walks the config tree,
 * collects results in its own fields, packs them into a Bundle under its KEY_ constants and clears
 * those fields. syncTaskData then copies that Bundle into this parser's fields, and the getters
 * return them, or null before any sync.
 */
package com.brivalor.tritonapp.station;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.brivalor.tritonapp.parser.Parser;
import com.brivalor.tritonapp.parser.XmlParser;
import com.brivalor.util.Debug;
import com.brivalor.util.Log;
import com.brivalor.util.XmlPullParserUtil;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PlayerWebAdminParser extends XmlParser {

    /**
     * Base URL used by the two-argument createUrl.
     */
    public static final String DEFAULT_SERVER_URL = "http://pwa.example/xmlconfig.php";

    /**
     * These four fields are written only in syncTaskData; each stays null until then, or when the
     * XML lacked that section.
     */
    private ArrayList<Bundle> mContacts;
    private ArrayList<Bundle> mLinks;
    private String mDistributorTargeting;
    /**
     * Holds "Yes" or "No" as set by the task, not a boolean.
     */
    private String mAllowExplicitCoverArt;


    public PlayerWebAdminParser(Context context) {
        super(context);
    }


    @Override
    protected Parser.ParserTask createParserAsyncTask() {
        return new PlayerWebAdminParserTask(this);
    }


    @Override
    protected void syncTaskData(Bundle taskResult) {
        // The keys must match the ones doInBackgroundXmlParse uses when packing the result Bundle.
        mContacts = taskResult.getParcelableArrayList(PlayerWebAdminParserTask.KEY_ARRAYLIST_CONTACTS);
        mLinks = taskResult.getParcelableArrayList(PlayerWebAdminParserTask.KEY_ARRAYLIST_LINK);
        mDistributorTargeting = taskResult.getString(PlayerWebAdminParserTask.KEY_DISTRIBUTOR_TARGETING);
        mAllowExplicitCoverArt = taskResult.getString(PlayerWebAdminParserTask.KEY_ALLOW_EXPLICIT_COVER_ART);
    }


    @Override
    protected long getHttpCacheMaxAge() {
        // The age is in milliseconds: 60 * 60 * 1000 = 3,600,000, one hour in normal builds, and 0
        // in debug mode.
        return Debug.isDebugMode() ? 0 : 60 * 60 * 1000;
    }


    /**
     * Build the PlayerWebAdmin url with specific pattern.
     *
     * @param callsign The broadcaster's callsign.
     * @param streamId The mount point ID of the stream.
     * @return The result URL.
     */
    public static String createUrl(String baseServerUrl, String callsign, int streamId) {
        final Uri.Builder builder = Uri.parse(baseServerUrl).buildUpon();
        builder.appendQueryParameter("callsign", callsign);

        // A streamId of 0 leaves out the streamid parameter, giving just "?callsign=ABC"; any
        // other value, negative ones included, is appended.
        if (streamId != 0) {
            builder.appendQueryParameter("streamid", String.valueOf(streamId));
        }

        return builder.build().toString();
    }


    /**
     * Build the PlayerWebAdmin url with specific pattern.
     *
     * @param callsign The broadcaster's callsign.
     * @param streamId The mount point ID of the stream.
     * @return The result URL.
     */
    public static String createUrl(String callsign, int streamId) {
        return createUrl(DEFAULT_SERVER_URL, callsign, streamId);
    }


    /**
     * Gets the list of contacts.
     *
     * @return A list of contacts. Each contact is stored in a separate bundle.
     */
    public ArrayList<Bundle> getContactList() {
        return mContacts;
    }


    /**
     * Gets the list of links.
     *
     * @return A list of links. Each link is stored in a separate bundle.
     */
    public ArrayList<Bundle> getLinkList() {
        return mLinks;
    }


    /**
     * Gets the "distributor targeting" value.
     *
     * @return The Android distributor targeting value.
     */
    public String getDistributorTargeting() {
        return mDistributorTargeting;
    }


    /**
     * Gets the "allow explicit cover art" value.
     *
     * @return Whether the explicit album art are allowed or not: Yes=allowed, No=not allowed.
     */
    public String getAllowExplicitCoverArt() {
        return mAllowExplicitCoverArt;
    }


    /**
     * XML Parser AsyncTask
     */
    private static class PlayerWebAdminParserTask extends XmlParserTask {

        /**
         * Keys shared by the task's result Bundle and syncTaskData in the outer parser.
         */
        static final String KEY_ARRAYLIST_CONTACTS = "Contacts";
        static final String KEY_ARRAYLIST_LINK = "Links";
        static final String KEY_DISTRIBUTOR_TARGETING = "DistributorTargeting";
        static final String KEY_ALLOW_EXPLICIT_COVER_ART = "AllowExplicitCoverArt";

        /**
         * Working fields that the read* helpers set as side effects during a parse;
         * doInBackgroundXmlParse copies them into the result and then resets them.
         */
        private ArrayList<Bundle> mContacts;
        private ArrayList<Bundle> mLinks;
        private String mDistributorTargeting;
        private String mAllowExplicitCoverArt;


        public PlayerWebAdminParserTask(Parser parser) {
            super(parser);
        }


        @Override
        protected String getTag() {
            return Log.makeTag("PlayerWebAdminParserTask");
        }


        @Override
        protected Bundle doInBackgroundXmlParse(XmlPullParser xmlParser) throws XmlPullParserException, IOException {
            // The returned list is ignored; the results arrive through the fields that the helpers
            // set.
            readPlayerWebAdmin(xmlParser);
            final Bundle bundle = new Bundle();

            bundle.putParcelableArrayList(KEY_ARRAYLIST_CONTACTS, mContacts);
            bundle.putParcelableArrayList(KEY_ARRAYLIST_LINK, mLinks);
            bundle.putString(KEY_DISTRIBUTOR_TARGETING, mDistributorTargeting);
            bundle.putString(KEY_ALLOW_EXPLICIT_COVER_ART, mAllowExplicitCoverArt);

            // The Bundle now holds the values, so the task lets go of its own references.
            mContacts = null;
            mLinks = null;
            mDistributorTargeting = null;
            mAllowExplicitCoverArt = null;

            return bundle;
        }


        private ArrayList<Bundle> readPlayerWebAdmin(XmlPullParser parser) throws XmlPullParserException, IOException {
            ArrayList<Bundle> mobileList = null;
            // require throws XmlPullParserException unless the parser sits on a "config" start
            // tag, so parsing must begin at the root element.
            parser.require(XmlPullParser.START_TAG, sXmlNamespace, "config");

            // Each reader loops until the next END_TAG at its own level. Child elements are
            // consumed by a helper or by XmlPullParserUtil.skip, and text events are passed over.
            while (parser.next() != XmlPullParser.END_TAG) {
                if (isCancelled()) {
                    // On cancel an empty list is returned, but any fields already set are still
                    // packed by doInBackgroundXmlParse.
                    return new ArrayList<Bundle>();
                }

                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                final String tagName = parser.getName();

                if ((tagName != null) && tagName.equals("mobile")) {
                    // readMobile stores contacts and links in fields; the list it returns never
                    // has items added.
                    mobileList = readMobile(parser);

                } else if ((tagName != null) && tagName.equals("distributor_targeting")) {
                    readDistributorTargeting(parser);

                } else if ((tagName != null) && tagName.equals("now_playing_information")) {
                    readNowPlayingInformation(parser);

                } else {
                    XmlPullParserUtil.skip(parser);
                }
            }

            // Null when the config has no mobile element.
            return mobileList;
        }


        /**
         * Nothing is ever added to bundleList; the only effect is setting mAllowExplicitCoverArt.
         */
        private ArrayList<Bundle> readNowPlayingInformation(XmlPullParser parser) throws XmlPullParserException,
                IOException {
            final ArrayList<Bundle> bundleList = new ArrayList<Bundle>();
            parser.require(XmlPullParser.START_TAG, sXmlNamespace, "now_playing_information");

            while (parser.next() != XmlPullParser.END_TAG) {
                if (isCancelled()) {
                    return bundleList;
                }

                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                final String tagName = parser.getName();

                if (tagName == null) {
                    XmlPullParserUtil.skip(parser);

                } else if (tagName.equals("allow_explicit_album_art")) {
                    // The text must parse as an int, or Integer.valueOf throws
                    // NumberFormatException. A value of 1 gives "Yes"; 0, 2 or any other number
                    // gives "No".
                    final int allowArt = Integer.valueOf(XmlPullParserUtil.readText(parser));
                    mAllowExplicitCoverArt = (allowArt == 1) ? "Yes" : "No";

                } else {
                    XmlPullParserUtil.skip(parser);
                }
            }

            return bundleList;
        }


        /**
         * A contact element sets mContacts and a links element sets mLinks; a repeated element
         * replaces the earlier list.
         */
        private ArrayList<Bundle> readMobile(XmlPullParser parser) throws XmlPullParserException, IOException {
            final ArrayList<Bundle> bundleList = new ArrayList<Bundle>();
            parser.require(XmlPullParser.START_TAG, sXmlNamespace, "mobile");

            while (parser.next() != XmlPullParser.END_TAG) {
                if (isCancelled()) {
                    return bundleList;
                }

                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                final String tagName = parser.getName();

                if (tagName == null) {
                    XmlPullParserUtil.skip(parser);

                } else if (tagName.equals("contact")) {
                    mContacts = readContacts(parser);

                } // also accept the misspelled "customs_links" tag name
                else if (tagName.equals("custom_links") || tagName.equals("customs_links")) {
                    mLinks = readLinks(parser);
                } else {
                    XmlPullParserUtil.skip(parser);
                }
            }

            return bundleList;
        }


        /**
         * Pairs titles with infos in document order. A child named like "contact…title" sets the
         * current title, and the next "contact…info" emits a Bundle when both are non-empty. The
         * title is not reset, so a later info with no new title reuses the last one. Example:
         * contact1_title "Studio" then contact1_info "studio-line" gives Id "studio-line", Label
         * "Studio", Url "studio-line".
         */
        private ArrayList<Bundle> readContacts(XmlPullParser parser) throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, sXmlNamespace, "contact");
            final ArrayList<Bundle> bundleList = new ArrayList<Bundle>();
            // Starts as null so any info that comes before the first title is dropped.
            String title = null;
            String info;

            while (parser.next() != XmlPullParser.END_TAG) {
                if (isCancelled()) {
                    return bundleList;
                }

                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                final String name = parser.getName();

                if (name == null) {
                    XmlPullParserUtil.skip(parser);

                } else if (name.startsWith("contact") && name.endsWith("title")) {
                    title = XmlPullParserUtil.readText(parser);

                } else if (name.startsWith("contact") && name.endsWith("info")) {
                    info = XmlPullParserUtil.readText(parser);

                    if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(info)) {
                        final Bundle bundle = new Bundle();
                        // Id and Url both carry the info text.
                        bundle.putString("Id", info);
                        bundle.putString("Label", title);
                        bundle.putString("Url", info);
                        bundleList.add(bundle);
                    }
                } else {
                    XmlPullParserUtil.skip(parser);
                }
            }

            return bundleList;
        }


        /**
         * Unlike the other readers this one calls no require, so it accepts either spelling of the
         * links start tag. It uses the same title-then-value pairing as readContacts, with
         * "link…title" and "link…url" names.
         */
        private ArrayList<Bundle> readLinks(XmlPullParser parser) throws XmlPullParserException, IOException {
            final ArrayList<Bundle> bundleList = new ArrayList<Bundle>();
            String title = null;
            String url;

            while (parser.next() != XmlPullParser.END_TAG) {
                if (isCancelled()) {
                    return bundleList;
                }

                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                final String name = parser.getName();

                if (name == null) {
                    XmlPullParserUtil.skip(parser);

                } else if (name.startsWith("link") && name.endsWith("title")) {
                    title = XmlPullParserUtil.readText(parser);

                } else if (name.startsWith("link") && name.endsWith("url")) {
                    url = XmlPullParserUtil.readText(parser);

                    if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(url)) {
                        final Bundle bundle = new Bundle();
                        bundle.putString("Id", url);
                        bundle.putString("Label", title);
                        bundle.putString("Url", url);
                        bundleList.add(bundle);
                    }
                } else {
                    XmlPullParserUtil.skip(parser);
                }
            }

            return bundleList;
        }


        /**
         * Has no require check and reads only the "android" child; if that child appears more than
         * once, the last value wins.
         */
        private void readDistributorTargeting(XmlPullParser parser) throws XmlPullParserException, IOException {
            while (parser.next() != XmlPullParser.END_TAG) {
                if (isCancelled()) {
                    return;
                }

                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                final String name = parser.getName();

                if (name == null) {
                    XmlPullParserUtil.skip(parser);

                } else if (name.equals("android")) {
                    mDistributorTargeting = XmlPullParserUtil.readText(parser);

                } else {
                    XmlPullParserUtil.skip(parser);
                }
            }
        }
    }
}
