/*
 * Runs AppConfigParser end to end against a local ContentServer. Java's http.proxyHost and
 * http.proxyPort properties send the plain http CONFIG_URL requests to that server, so the example
 * host needs no real DNS or network. The parse helper attaches a listener that records which
 * callback fired, starts parseAsync, and pumps the main looper until a result arrives or the wait
 * runs out. The tests check the parsed stations and the failure path.
 */
package com.brivalor.tritonapp.app;

import android.os.Bundle;
import android.os.Looper;

import com.brivalor.stubs.ContentServer;
import com.brivalor.tritonapp.parser.Parser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppConfigParserTest {
    private static final String CONFIG_URL = "http://apps.example/android/config/StdApp/";
    private final ContentServer mServer = new ContentServer();
    private String mResult;


    @Before
    public void startServer() throws Exception {
        mServer.start();
        // HttpURLConnection reads these system properties for http URLs, so every request for
        // CONFIG_URL reaches mServer's port.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(mServer.getPort()));
    }


    @After
    public void stopServer() {
        mServer.stop();
    }


    @Test
    public void configGivesAllItsStationsNormalised() {
        AppConfigParser parser = parse(CONFIG_URL + "config.json");
        assertEquals("success", mResult);

        ArrayList<Bundle> stations = parser.getAppConfig().getParcelableArrayList("Stations");
        // Checks a lower bound rather than an exact count, so stations added to the served config
        // do not break the test.
        assertTrue(stations.size() >= 2);
        for (Bundle station : stations) {
            assertNotNull(station.getString("Id"));
            // TapBanners is checked on each station, so every station has been normalised and not
            // only the first.
            assertNotNull(station.getString("TapBanners")); // Set by StationBundle.normalize
        }
        assertNotNull(parser.getAppConfig().getBundle("DefaultStation"));
    }


    @Test
    public void missingDocumentOrUrlEndsInParseFailed() {
        parse(CONFIG_URL + "missing.json");
        assertEquals("failed", mResult);

        // A null URL is expected to be reported through onParseFailed rather than by throwing from
        // setUrl or parseAsync.
        parse(null);
        assertEquals("failed", mResult);
    }


    private AppConfigParser parse(String url) {
        // Cleared on each call, so the second parse in missingDocumentOrUrlEndsInParseFailed
        // cannot pass on the first call's "failed".
        mResult = null;
        AppConfigParser parser = new AppConfigParser(RuntimeEnvironment.getApplication());
        parser.setParserListener(new Parser.ParserListener() {
            public void onParseSuccess(Parser p) { mResult = "success"; }
            public void onParseFailed(Parser p, int errorCode) { mResult = "failed"; }
            public void onParseCancelled(Parser p) { mResult = "cancelled"; }
        });
        parser.setUrl(url);
        parser.parseAsync();
        // At most 500 rounds with a 10 ms sleep each, so roughly 5 s plus idle time. If no
        // callback fires, mResult stays null and the caller's assertEquals fails.
        for (int i = 0; i < 500 && mResult == null; i++) {
            // Idling runs whatever has been posted to the main looper, so a callback delivered
            // there can fire. The sleep gives the background work time to finish.
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(10); } catch (InterruptedException e) { break; }
        }
        return parser;
    }
}
