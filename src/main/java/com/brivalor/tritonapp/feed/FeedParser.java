/*
 * Downloads an RSS or Atom document and turns it into a Bundle of feed fields plus an "Items" list
 * of per-entry Bundles. The feed URL travels in the data bundle under "Url", and
 * createParserAsyncTask hands a FeedParserTask this parser and the enhancer flag, which becomes
 * header-only mode. The task picks Atom or RSS from the root element and walks the XML with a pull
 * parser. Each entry is seeded from a default item copied from the feed header, and the results go
 * through FeedBundle and FeedItemBundle normalisation. HTML descriptions lose their img tags, and
 * the first image wide enough becomes the "Image" bundle.
 */
package com.brivalor.tritonapp.feed;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.brivalor.tritonapp.parser.Parser;
import com.brivalor.tritonapp.parser.XmlParser;
import com.brivalor.util.Log;
import com.brivalor.util.XmlPullParserUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FeedParser extends XmlParser {

    /**
     * Captures the src value of an img tag quoted with single or double quotes; group 0 is the
     * whole tag, which is then searched for a width and finally removed from the text.
     */
    private final static Pattern HTML_IMG_PATTERN = Pattern.compile("<img[^>]+src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>");
    /**
     * Applied only inside one matched img tag; group 1 is the raw width text, parsed later as an
     * int.
     */
    private final static Pattern HTML_IMG_WIDTH_PATTERN = Pattern.compile("width\\s*=\\s*['\"]([^'\"]+)");

    /**
     * Width threshold for images taken from width attributes; an image with no stated width always
     * passes, because every caller defaults the width to Integer.MAX_VALUE.
     */
    private static final int IMAGE_MIN_WIDTH = 96;

    /**
     * <p>Constructor.</p>
     *
     * @param context A context.
     */
    public FeedParser(Context context) {
        super(context);
    }


    /**
     * <p>Get the downloaded feed.<p>
     * @return A Bundle with a parsed feed.
     */
    public Bundle getFeed() {
        return getDataBundle();
    }


    /**
     * <p>Set the Bundle that holds the url of the feed.</p>
     *
     * @param bundle A Bundle with the "Url" key set.
     */
    @Override
    public void setDataBundle(Bundle bundle){
        super.setDataBundle(bundle);
        // Reads the URL back from mDataBundle, the field the superclass call just set, and calls
        // super.setUrl rather than this.setUrl, which would build a new bundle and come straight
        // back here without end.
        super.setUrl(bundle == null?null:mDataBundle.getString("Url"));
    }


    /**
     * <p>Set the url of the feed.</p>
     *
     * @param url The absolute url of an RSS or Atom feed.
     */
    @Override
    public void setUrl(String url) {
        // Wraps the URL in a fresh bundle under "Url", so both entry points leave the data bundle
        // and the superclass URL in agreement.
        Bundle b = new Bundle();
        b.putString("Url", url);
        setDataBundle(b);
    }

    @Override
    protected long getHttpCacheMaxAge() {
        // Feed responses may be reused from the HTTP cache for 5 minutes (300000 ms), while the
        // image bundles built by createImageBundle ask for one hour.
        return DateUtils.MINUTE_IN_MILLIS * 5;
    }

    @Override
    protected ParserTask createParserAsyncTask() {
        // Enhancer mode is passed as headerOnly, so an enhancer parse stops at the first entry or
        // item and returns only feed-level fields.
        return new FeedParserTask(this, getEnhancerMode());
    }



    /**
     * Background worker for one document: mDefaultFeedItem and mDefaultImageBundle are filled when
     * the first entry or item is reached and reused for every later one.
     */
    static class FeedParserTask extends XmlParser.XmlParserTask {
        /**
         * Each format string is stored under "TimeFormat" beside the raw date text in "RawTime",
         * so the date can be parsed later; RSS dates follow the RFC 822 style.
         */
        private static final String RSS_TIME_FORMAT = "EEE, dd MMM yyyy HH:mm:ss Z";
        private static final String ATOM_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

        private final boolean mHeaderOnly;
        /**
         * Template copied into every entry bundle; it is null until the first entry or item is
         * met.
         */
        private Bundle mDefaultFeedItem;
        /**
         * Feed-level image captured when the template is built; an entry that ends without its own
         * "Image" receives this bundle.
         */
        private Bundle mDefaultImageBundle;

        FeedParserTask(Parser parser, boolean headerOnly) {
            super(parser);
            mHeaderOnly = headerOnly;
        }

        @Override
        protected String getTag() {
            return Log.makeTag("FeedParserTask");
        }

        /**
         * <p>This method is executed in-background.</p>
         *
         * @param parser A PullParser configured on a RSS or Atom feed.
         * @return A normalised feed Bundle.
         * @throws XmlPullParserException
         * @throws IOException
         */
        @Override
        protected Bundle doInBackgroundXmlParse(XmlPullParser parser) throws XmlPullParserException, IOException {
            Bundle b = null;

            // The parser is expected to sit on the root start tag here, since isAtom reads its
            // name and attributes.
            if(isAtom(parser)){
                b = readAtomFeed(parser);
            }else{
                b = readRssFeed(parser);
            }

            // Normalise the bundle
            FeedBundle.normalise(b);

            return b;
        }

        private static boolean isAtom(XmlPullParser parser){
            // <feed xmlns="http://www.w3.org/2005/Atom" xml:lang="en-US" xmlns:opensearch="http://a9.com/-/spec/opensearch/1.1/" gd:etag="W/&quot;DEAMSX44fSp7ImA9WxZVGEU.&quot;" gd:kind="blogger#comment">
            if(parser.getName().equals("feed")){
                // Only a root named "feed" whose default namespace contains "atom" in any letter
                // case counts as Atom; a namespace ending in "/2005/Atom", for example, lowercases
                // to a match.
                String xmlns = parser.getAttributeValue(null, "xmlns");
                if(xmlns != null) {
                    if (xmlns.toLowerCase(Locale.ENGLISH).contains("atom")) {
                        return true;
                    }
                }
            }

            // Any other root, such as rss, goes to the RSS reader.
            return false;
        }

        /**
         * @param parser A PullParser configured on an  Atom feed.
         */
        private Bundle readAtomFeed(XmlPullParser parser) throws XmlPullParserException, IOException {
            // The list is placed in the bundle before parsing and filled in place, so an early
            // header-only return still carries an empty "Items" list.
            ArrayList<Bundle> feedItemList = new ArrayList<>();
            Bundle b = new Bundle();
            b.putString("TimeFormat", ATOM_TIME_FORMAT);
            b.putParcelableArrayList("Items", feedItemList);

            int eventType;
            while (true) {
                eventType = parser.next();
                // Child elements are consumed whole by the readers and by skip, so the first
                // END_TAG seen here closes the feed element.
                if (eventType == XmlPullParser.END_TAG) {
                    break;
                }

                // Read "feed"
                if (eventType == XmlPullParser.START_TAG) {
                    String tag = parser.getName();
                    if (tag == null){
                        XmlPullParserUtil.skip(parser);
                    }else if (tag.equals("entry")) {
                        // Header-only mode returns at the first entry, so only feed elements
                        // placed before it are present.
                        if(mHeaderOnly){
                            return b;
                        }

                        // The template is built once, from whatever header fields were read before
                        // the first entry; header elements that come after entries never reach the
                        // items.
                        if(mDefaultFeedItem == null){
                            createDefaultFeedItem(b);
                        }

                        Bundle feedItem = readAtomEntry(parser, mDefaultFeedItem);
                        feedItemList.add(feedItem);
                    }else if (tag.equals("title")) {
                        XmlParser.putStringInBundle(parser, b, "Title");
                    }else if (tag.equals("subtitle")) {
                        // Subtitle goes to "Description" when its type is text or plain, and
                        // otherwise, including when the type attribute is missing, to
                        // "DescriptionHtml".
                        putStringInBundle(parser, b, "Description", "DescriptionHtml");
                    }else if (tag.equals("updated")) {
                        XmlParser.putStringInBundle(parser, b, "RawTime");
                    }else if (tag.equals("id")) {
                        putUrlStringInBundle(parser, b, "Id");
                    }else {
                        XmlPullParserUtil.skip(parser);
                    }
                }
            }

            return b;
        }

        /**
         * @param parser A PullParser configured on the "entry" tag.
         * @param defaultFeedItem A Bundle with default values to use.
         */
        private Bundle readAtomEntry(XmlPullParser parser, Bundle defaultFeedItem) throws XmlPullParserException, IOException {
            // The Bundle copy constructor gives each entry its own top-level map seeded from the
            // template, so puts for one entry leave the template and other entries untouched.
            Bundle b = new Bundle(defaultFeedItem);
            b.putString("TimeFormat", ATOM_TIME_FORMAT);
            parser.require(XmlPullParser.START_TAG, null, "entry");
            // Lets updated win over published in either order: a published read first is
            // overwritten by updated, and a published after updated is skipped.
            boolean updated = false;

            // Read content
            int eventType;
            while (true) {
                eventType = parser.next();
                if (eventType == XmlPullParser.END_TAG) {
                    break; // "entry" end tag
                }

                if (eventType == XmlPullParser.START_TAG) {
                    String tag = parser.getName();
                    if (tag == null) {
                        XmlPullParserUtil.skip(parser);
                    }else if (tag.equals("title")) {
                        XmlParser.putStringInBundle(parser, b, "Title");
                    }else if (tag.equals("content")) {
                        String type = parser.getAttributeValue(null, "type");
                        // Only explicit text or plain content is stored as plain text; html, xhtml
                        // or a missing type go through image extraction into "DescriptionHtml".
                        if (TextUtils.equals(type, "text") || TextUtils.equals(type, "plain")) {
                            XmlParser.putStringInBundle(parser, b, "Description");
                        }else{
                            putStringAndImgInBundle(parser, b, "DescriptionHtml", "Image");
                        }
                    }else if (tag.equals("link")) {
                        putAtomLinkInBundle(parser, b, "LinkUrl");
                    }else if (tag.equals("id")) {
                        XmlParser.putStringInBundle(parser, b, "Id");
                    }else if (tag.equals("updated")) {
                        XmlParser.putStringInBundle(parser, b, "RawTime");
                        updated = true;
                    }else if (tag.equals("published") && !updated) {
                        XmlParser.putStringInBundle(parser, b, "RawTime");
                    }else{
                        XmlPullParserUtil.skip(parser); // author, category, altLink, summary, thumbnail
                    }
                }
            }

            // Add the default none-null image ?
            if (mDefaultImageBundle != null && !b.containsKey("Image")){
                // Runs after the whole entry is read, so an image found in the content takes
                // precedence over the feed image.
                b.putBundle("Image", mDefaultImageBundle);
            }

            // Normalise the bundle
            FeedItemBundle.normalise(b);

            return b;
        }


        /**
         * <link rel="alternate" type="text/html" href="...">
         * <link rel="self" type="application/atom+xml" href="...">
         * <link rel="edit" type="application/atom+xml" href="...">
         */
        private static void  putAtomLinkInBundle(XmlPullParser parser, Bundle b, String key) throws XmlPullParserException, IOException {
            // An alternate link is always stored, a link without rel only while the key is still
            // empty, and self, edit or other rels are skipped; a no-rel link followed by an
            // alternate link leaves the alternate URL.
            String rel = parser.getAttributeValue(null, "rel");
            if(TextUtils.equals(rel, "alternate")){
                putUrlStringInBundle(parser, b, key);
            }else if(rel == null && b.getString(key) == null) {
                putUrlStringInBundle(parser, b, key);
            }else{
                 XmlPullParserUtil.skip(parser);
            }
        }

        /**
         * <p>Create the default feed item to be used by the entry parser.</p>
         * @param b A feed Bundle.
         */
        private void createDefaultFeedItem(Bundle b) {
            // Normalising first means the template and default image reflect the normalised
            // header; b is the same bundle that is returned later.
            FeedBundle.normalise(b);

            mDefaultImageBundle = b.getBundle("Image");
            // The copy keeps feed-level keys such as "TimeFormat" and "RawTime" as item defaults,
            // while the removals below drop keys that describe the feed itself.
            mDefaultFeedItem = new Bundle(b);

            String feedTitle = b.getString("Title");
            mDefaultFeedItem.putString("FeedTitle", feedTitle);
            mDefaultFeedItem.remove("Items");
            mDefaultFeedItem.remove("Image");
            mDefaultFeedItem.remove("IdHash");
            mDefaultFeedItem.remove("Id");
            mDefaultFeedItem.remove("Description");
            mDefaultFeedItem.remove("DescriptionHtml");
            mDefaultFeedItem.remove("Title");
        }

        /**
         * @param parser A PullParser configured on an RSS feed.
         */
        private Bundle readRssFeed(XmlPullParser parser) throws XmlPullParserException, IOException {
            // Stays null if the document has no channel element, and that null is what gets passed
            // on to FeedBundle.normalise.
            Bundle b = null;

            int eventType;
            while (true) {
                eventType = parser.next();
                if (eventType == XmlPullParser.END_TAG) {
                    break;
                }

                if (eventType == XmlPullParser.START_TAG) {
                    String tag = parser.getName();
                    if(tag == null){
                        XmlPullParserUtil.skip(parser);
                    }else if (tag.equals("channel")) {
                        b = readRssChannel(parser);
                        // With headerOnly, readRssChannel has already returned at the first item,
                        // leaving the parser inside the channel, so reading stops here as well.
                        if(mHeaderOnly){
                            return b;
                        }
                    }else{
                        XmlPullParserUtil.skip(parser);
                    }
                }
            }

            return b;
        }

        /**
         * @param parser A PullParser configured on the "channel" tag of an RSS feed.
         */
        private Bundle readRssChannel(XmlPullParser parser) throws XmlPullParserException, IOException {
            // As in the Atom reader, "Items" is attached before parsing so that a header-only
            // return still holds an empty list.
            ArrayList<Bundle> feedItemList = new ArrayList<>();
            Bundle b = new Bundle();
            b.putParcelableArrayList("Items", feedItemList);
            b.putString("TimeFormat", RSS_TIME_FORMAT);

            int eventType;
            while (true) {
                eventType = parser.next();
                if (eventType == XmlPullParser.END_TAG) {
                    break;
                }


                if (eventType == XmlPullParser.START_TAG) {
                    String tag = parser.getName();
                    if (tag == null) {
                        XmlPullParserUtil.skip(parser);
                    }else if (tag.equals("item")) {
                        // Header-only mode returns at the first item with the channel fields read
                        // so far.
                        if(mHeaderOnly){
                            return b;
                        }

                        if(mDefaultFeedItem == null){
                            createDefaultFeedItem(b);
                        }

                        Bundle feedItem = readRssItem(parser, mDefaultFeedItem);
                        feedItemList.add(feedItem);
                    }else if (tag.equals("title")) {
                        XmlParser.putStringInBundle(parser, b, "Title");
                    }else if (tag.equals("description")) {
                        putStringAndImgInBundle(parser, b, "DescriptionHtml", "Image");
                    }else if (tag.equals("pubDate") && !b.containsKey("RawTime")) {
                        XmlParser.putStringInBundle(parser, b, "RawTime");
                    }else if (tag.equals("lastBuildDate")) {
                        XmlParser.putStringInBundle(parser, b, "RawTime");
                    }else if ((tag.equals("image") && !b.containsKey("Image"))) {
                        Bundle bundle = readRssImage(parser);
                        // readRssImage returns null for a narrow or non-http image; nothing is
                        // stored then, and a later itunes:image can still fill the key.
                        if(bundle != null){
                            b.putBundle("Image", bundle );
                        }
                    }else if (tag.equals("itunes:image") && !b.containsKey("Image")) {
                        putItunesImageInBundle(parser, b, "Image");
                    }else {
                        XmlPullParserUtil.skip(parser);
                    }
                }
            }

            return b;
        }

        /**
         * @param parser A PullParser configured on the "item" tag.
         * @param defaultFeedItem A Bundle with default values to use.
         */
        private Bundle readRssItem(XmlPullParser parser, Bundle defaultFeedItem) throws XmlPullParserException, IOException {
            Bundle b = new Bundle(defaultFeedItem);
            b.putString("TimeFormat", RSS_TIME_FORMAT);
            parser.require(XmlPullParser.START_TAG, null, "item");
            // -1 means no duration yet; once a duration parses, a later itunes:duration is
            // skipped, while a parsed media:content duration overwrites an earlier one.
            int duration = -1;

            // Acts on the shared template rather than on this item's copy, so every later item is
            // copied without an "Image" key.
            defaultFeedItem.remove("Image");

            // Read content
            int eventType;
            while (true) {
                eventType = parser.next();
                if (eventType == XmlPullParser.END_TAG) {
                    break; // "item" end tag
                }

                if (eventType == XmlPullParser.START_TAG) {
                    String tag = parser.getName();
                    if(tag == null){
                        XmlPullParserUtil.skip(parser);
                    }else if (tag.equals("title")) {
                        XmlParser.putStringInBundle(parser, b, "Title");
                    }else if (tag.equals("description")) {
                        putStringAndImgInBundle(parser, b, "DescriptionHtml", "Image");
                    }else if (tag.equals("link")) {
                        putUrlStringInBundle(parser, b, "LinkUrl");
                    }else if (tag.equals("guid")) {
                        XmlParser.putStringInBundle(parser, b, "Id");
                    }else if (tag.equals("pubDate")) {
                        XmlParser.putStringInBundle(parser, b, "RawTime");
                    }else if (tag.equals("media:content"))  {
                        String type = parser.getAttributeValue(null, "type");
                        // Only audio media:content is used; because a later enclosure is skipped
                        // once "MediaUrl" is set, its URL, type and size take precedence.
                        if(type != null && type.startsWith("audio/")){
                            String url = parser.getAttributeValue(null, "url");  if(!TextUtils.isEmpty(url)) b.putString("MediaUrl", url);
                            type = parser.getAttributeValue(null, "type");  if(!TextUtils.isEmpty(type)) b.putString("MimeType", type);

                            // -1 serves as the "absent" value, so FileSize is stored only when the
                            // attribute yields a number.
                            int fileSize = getIntAttribute(parser, "fileSize", -1);
                            if(fileSize != -1) b.putInt("FileSize", fileSize);

                            String durationStr = parser.getAttributeValue(null, "duration");
                            if(!TextUtils.isEmpty(durationStr)){
                                duration = durationStrToInt(durationStr);
                                if(duration != -1) {
                                    b.putInt("Duration", duration);
                                }
                            }

                            // Attributes are read at the start tag before skip consumes the rest
                            // of the element.
                            XmlPullParserUtil.skip(parser);
                        }else{
                            XmlPullParserUtil.skip(parser);
                        }
                    }else if (tag.equals("enclosure") && !b.containsKey("MediaUrl")) {
                        // An enclosure is used only while no "MediaUrl" exists, and its length
                        // attribute is stored as "FileSize".
                        String url = parser.getAttributeValue(null, "url");  if(!TextUtils.isEmpty(url)) b.putString("MediaUrl", url);
                        String type = parser.getAttributeValue(null, "type");  if(!TextUtils.isEmpty(type)) b.putString("MimeType", type);

                        int length = getIntAttribute(parser, "length", -1);
                        if(length != -1) b.putInt("FileSize", length);
                        XmlPullParserUtil.skip(parser);
                    }else if (tag.equals("media:thumbnail") && !b.containsKey("Image")) {
                        String url = parser.getAttributeValue(null, "url");
                        // The Integer.MAX_VALUE fallback lets a thumbnail with no width pass the
                        // check; a width of 75 fails, leaving the key free for itunes:image.
                        int width = getIntAttribute(parser, "width", Integer.MAX_VALUE);
                        if(width >= IMAGE_MIN_WIDTH){
                            Bundle bundle = createImageBundle(url);
                            if(bundle != null){
                                b.putBundle("Image", bundle);
                            }
                        }

                        XmlPullParserUtil.skip(parser);

                    }else if (tag.equals("itunes:image") && !b.containsKey("Image")) {
                        putItunesImageInBundle(parser, b, "Image");
                    }else if (duration == -1 && tag.equals("itunes:duration")) {
                        // readText consumes the element, so no skip is needed on this branch.
                        String durationStr = XmlPullParserUtil.readText(parser);
                        if(durationStr != null){
                            duration = durationStrToInt(durationStr);
                            if(duration != -1) {
                                b.putInt("Duration", duration);
                            }
                        }
                    }else {
                        XmlPullParserUtil.skip(parser); // category, summary, content, slash:*
                    }
                }
            }

            // Add the default none-null image ?
            if (mDefaultImageBundle != null && !b.containsKey("Image"))
                b.putBundle("Image", mDefaultImageBundle);

            // Normalise the bundle
            FeedItemBundle.normalise(b);

            return b;
        }


        /**
         * <p>Converts a duration in seconds, "mm:ss" or "hh:mm:ss" to milliseconds.</p>
         * @return The duration in milliseconds or -1 if it can't be parsed.
         */
        private static int durationStrToInt(String str) {
            int result;
            try {
                // A plain number counts as seconds: "90" gives 90000.
                result = Integer.parseInt(str) * 1000;
            }catch (NumberFormatException ex) {
                try {
                    int idx1 = str.indexOf(':');
                    int idx2 = str.lastIndexOf(':');
                    String hoursStr = "0", minutesStr, secondsStr;
                    // Two colons mean hours:minutes:seconds and one colon means minutes:seconds,
                    // so "1:02:03" gives 3723000 and "5:30" gives 330000; with no colon both
                    // indexes are -1, substring(0, -1) throws, and the outer catch returns -1.
                    if (idx1 != idx2) {
                        hoursStr = str.substring(0, idx1);
                        minutesStr = str.substring(idx1 + 1, idx2);
                    }else {
                        minutesStr = str.substring(0, idx2);
                    }
                    secondsStr = str.substring(idx2 + 1);

                    int hours = Integer.parseInt(hoursStr);
                    int minutes = Integer.parseInt(minutesStr);
                    int seconds = Integer.parseInt(secondsStr);
                    result  = (hours * 3600000) + (minutes * 60000) + (seconds * 1000);
                }catch (Exception ex2){
                    result = -1;
                }
            }
            return result;
        }


        /**
         * Reads the url and width children of an RSS image element; width stays Integer.MAX_VALUE
         * when absent, so only a stated width below IMAGE_MIN_WIDTH rejects the image.
         */
        private Bundle readRssImage(XmlPullParser parser) throws XmlPullParserException, IOException {
            String url = null;
            int width = Integer.MAX_VALUE;

            // Read content
            int eventType;
            while (true) {
                eventType = parser.next();
                if (eventType == XmlPullParser.END_TAG) {
                    break;
                }

                if (eventType == XmlPullParser.START_TAG) {
                    String tag = parser.getName();
                    if(tag == null){
                        XmlPullParserUtil.skip(parser);
                    }else if (tag.equals("url")) {
                        url = XmlPullParserUtil.readUrlText(parser);
                    }else if (tag.equals("width")) {
                        width = XmlPullParserUtil.readInt(parser, Integer.MAX_VALUE);
                    }else{
                        XmlPullParserUtil.skip(parser);
                    }
                }
            }

            // A width of 88 gives null; with no width the result is createImageBundle's, which is
            // still null for a missing or non-http url.
            return (width >= IMAGE_MIN_WIDTH)?createImageBundle(url):null;
        }


        /**
         * <p>Reads the text at the current location in the supplied parser and stores it
         * under the text key or the html key, depending on the "type" attribute.</p>
         * @param parser  The parser from which to read the value.
         * @param textKey A key for plain text.
         * @param htmlKey A key for html text.
         */
        private static void putStringInBundle(XmlPullParser parser, Bundle b, String textKey, String htmlKey) throws XmlPullParserException, IOException {
            // A missing type attribute also selects the HTML key.
            String type = parser.getAttributeValue(null, "type");
            if (TextUtils.equals(type, "text") || TextUtils.equals(type, "plain")) {
                XmlParser.putStringInBundle(parser, b, textKey);
            }else{
                XmlParser.putStringInBundle(parser, b, htmlKey);
            }
        }


        public static void putItunesImageInBundle(XmlPullParser parser, Bundle b, String key) throws XmlPullParserException, IOException {
            // href is read before skip moves past the start tag; a missing or non-http href stores
            // nothing and leaves any existing value under the key. No width check applies here.
            String url = parser.getAttributeValue(null, "href");
            Bundle bundle = createImageBundle(url);
            if(bundle != null){
                b.putBundle(key, bundle);
            }
            XmlPullParserUtil.skip(parser);
        }


        /**
         * <p>Reads the text at the current location in the supplied parser,
         * extracts the first large enough image and removes the img tags.</p>
         * @param parser A parser to be read.
         * @param textKey  A key for the text without img tags.
         * @param imgKey A key for the image Bundle.
         */
        private static void putStringAndImgInBundle(XmlPullParser parser, Bundle b, String textKey, String imgKey) throws XmlPullParserException, IOException {
            String txt = XmlPullParserUtil.readText(parser);
            // With no text, neither key is touched.
            if(txt == null){
                return;
            }

            // Extract the image url and remove the <img> tag
            Matcher imgTagMatcher = HTML_IMG_PATTERN.matcher(txt);

            // Walks the img tags in order; the first whose width passes and whose src starts with
            // http becomes the image, and the loop stops.
            while (imgTagMatcher.find()) {
                String uri = imgTagMatcher.group(1);
                String imgTag = imgTagMatcher.group(0);
                int width = Integer.MAX_VALUE;
                Matcher imgWidthMatcher = HTML_IMG_WIDTH_PATTERN.matcher(imgTag);
                if(imgWidthMatcher.find()) {
                    try {
                        // A non-numeric width such as "50%" throws and leaves the width at
                        // Integer.MAX_VALUE, so that image is kept.
                        width = Integer.valueOf(imgWidthMatcher.group(1));
                    }catch (NumberFormatException e){
                        // Unknown width: keep the image
                    }
                }

                // The comparison is strictly greater here, so width="96" is skipped and width="97"
                // is kept.
                if(width > IMAGE_MIN_WIDTH){
                    Bundle bundle = createImageBundle(uri);
                    if (bundle != null) {
                        // Overwrites any image already under the key, for example one that
                        // media:thumbnail stored earlier in the same item.
                        b.putBundle(imgKey, bundle);
                        break;
                    }
                }
            }

            // replaceAll resets the matcher and removes every img tag, including rejected ones and
            // those after the break: "a<img src='x'>b" becomes "ab".
            String stringValue = imgTagMatcher.replaceAll("");
            b.putString(textKey, stringValue);
        }

        /**
         * Returns null unless the url starts with "http", which also covers https; otherwise it
         * returns a single variant holding the url, with a one-hour HTTP cache age (3600000 ms).
         */
        public static Bundle createImageBundle(String url) {
            Bundle result = null;
            if (url != null) {
                if (url.startsWith("http")) {
                    Bundle b = new Bundle();
                    b.putString("Url", url);
                    ArrayList<Bundle> imageBundleList = new ArrayList<>();
                    imageBundleList.add(b);

                    result = new Bundle();
                    result.putLong("HttpCacheMaxAge", DateUtils.HOUR_IN_MILLIS);
                    result.putParcelableArrayList("ImageVariants", imageBundleList);
                }
            }
            return result;
        }
    }
}
