/*
 * Tests the XmlParser base through RootParser, whose task only records the tag it starts on and
 * the first tag whose name holds a colon. FeedParser is also run on a small feed written to a
 * temporary folder. Every parse goes through the parse helper: it fails at once on a failure or
 * cancel callback, pumps the main looper for up to about 5 s, then asserts that success was
 * reported. A ContentServer is reached as an HTTP proxy through the proxy system properties.
 */
package com.brivalor.tritonapp.parser;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.brivalor.stubs.ContentServer;
import com.brivalor.tritonapp.feed.FeedParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class XmlParserTest {
    private static final String FEED_URL = "http://podcasts.example/wstd/morning.xml";
    private final ContentServer mServer = new ContentServer();
    private boolean mDone;


    @Before
    public void startServer() throws Exception {
        mServer.start();
        // Plain http requests for FEED_URL are sent to mServer through Java's HTTP proxy
        // properties.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(mServer.getPort()));
    }


    @After
    public void stopServer() {
        mServer.stop();
    }


    @Test
    public void taskStartsOnTheRootTagWithoutNamespaces() {
        RootParser parser = new RootParser(RuntimeEnvironment.getApplication());
        parser.setUrl(FEED_URL);
        parse(parser);

        Bundle result = parser.getDataBundle();
        assertEquals("rss", result.getString("Root"));
        // The name keeps its itunes: prefix, which is what XmlPullParser.getName returns when
        // namespace processing is off.
        assertEquals("itunes:image", result.getString("Prefixed"));
        // Outside enhancer mode, NpeDone is not expected in the result.
        assertFalse(result.containsKey("NpeDone"));
    }


    @Test
    public void enhancerModeMergesIntoTheSameBundle() {
        RootParser parser = new RootParser(RuntimeEnvironment.getApplication());
        Bundle data = new Bundle();
        data.putString("Id", "feed");
        // Enhancer mode is set together with a pre-filled bundle, and isAlreadyEnhanced must be
        // false before the parse.
        parser.setEnhancerMode(true);
        parser.setDataBundle(data);
        parser.setUrl(FEED_URL);
        assertFalse(parser.isAlreadyEnhanced());
        parse(parser);

        // The parsed values are merged into the caller's own Bundle. Id stays "feed" even though
        // RootParser's task puts "parsed", so the merge does not overwrite this existing key.
        assertSame(data, parser.getDataBundle());
        assertEquals("feed", data.getString("Id"));
        assertEquals("rss", data.getString("Root"));
        assertTrue(data.getBoolean("NpeDone"));
        assertTrue(parser.isAlreadyEnhanced());
    }


    @Test
    public void feedItemsWithUnreadableSizesAreKept() throws Exception {
        Path root = Files.createTempDirectory("content");
        Files.createDirectories(root.resolve("podcasts.example"));
        // Item one's length, "unknown", is not a number. Item two's fileSize, 3000000000, is
        // larger than Integer.MAX_VALUE (2147483647). Both items must still come through with
        // their media URLs.
        Files.write(root.resolve("podcasts.example/sizes.xml"), ("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Sizes</title>"
                + "<item><title>One</title><enclosure url=\"http://podcasts.example/1.mp3\" type=\"audio/mpeg\" length=\"unknown\"/></item>"
                + "<item><title>Two</title><media:content url=\"http://podcasts.example/2.mp3\" type=\"audio/mpeg\" fileSize=\"3000000000\"/></item>"
                + "</channel></rss>").getBytes(StandardCharsets.UTF_8));
        ContentServer server = new ContentServer(root.toFile());
        server.start();
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        try {
            FeedParser parser = new FeedParser(RuntimeEnvironment.getApplication());
            parser.setUrl("http://podcasts.example/sizes.xml");
            parse(parser);

            ArrayList<Bundle> items = parser.getFeed().getParcelableArrayList("Items");
            assertEquals("http://podcasts.example/1.mp3", items.get(0).getString("MediaUrl"));
            assertEquals("http://podcasts.example/2.mp3", items.get(1).getString("MediaUrl"));
            // The oversized size is dropped rather than kept as a wrapped or truncated number.
            assertFalse(items.get(1).containsKey("FileSize"));
        }
        finally {
            // Stops the extra server even if an assertion fails. mServer is still stopped by
            // stopServer.
            server.stop();
        }
    }


    private void parse(Parser parser) {
        mDone = false;
        parser.setParserListener(new Parser.ParserListener() {
            public void onParseSuccess(Parser p) { mDone = true; }
            // Fails the test at once, with the error code in the message, rather than waiting out
            // the loop.
            public void onParseFailed(Parser p, int errorCode) { fail("failed " + errorCode); }
            public void onParseCancelled(Parser p) { fail("cancelled"); }
        });
        parser.parseAsync();
        for (int i = 0; i < 500 && !mDone; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(10); } catch (InterruptedException e) { break; }
        }
        // Reached with mDone still false only when no callback fired within about 500 rounds of 10
        // ms.
        assertTrue(mDone);
    }


    /** Records the root tag and the first prefixed tag under the channel. */
    static class RootParser extends XmlParser {
        RootParser(Context context) {
            super(context);
        }

        @Override
        protected ParserTask createParserAsyncTask() {
            return new XmlParserTask(this) {
                @Override
                protected Bundle doInBackgroundXmlParse(XmlPullParser parser) throws org.xmlpull.v1.XmlPullParserException, java.io.IOException {
                    Bundle bundle = new Bundle();
                    // require throws XmlPullParserException unless the current event is the
                    // START_TAG of rss, so the task must be handed the parser already on the root
                    // tag.
                    parser.require(XmlPullParser.START_TAG, sXmlNamespace, "rss");
                    bundle.putString("Root", parser.getName());
                    // Differs from the "feed" Id that the enhancer test puts in its bundle, which
                    // shows whether the merge overwrites an existing key.
                    bundle.putString("Id", "parsed");
                    // Stops at the first start tag whose name contains a colon. If there is none,
                    // the loop runs to END_DOCUMENT and no Prefixed key is written.
                    while (parser.next() != XmlPullParser.END_DOCUMENT) {
                        if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().contains(":")) {
                            bundle.putString("Prefixed", parser.getName());
                            break;
                        }
                    }
                    return bundle;
                }
            };
        }
    }
}
