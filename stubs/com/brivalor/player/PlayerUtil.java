// Stand-in for the maker's com.brivalor.player.PlayerUtil (not available): the route selector, plus the
// plain HTTP the player stand-ins share (http:// URLs, answered through the JVM proxy setting).
package com.brivalor.player;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaRouteSelector;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class PlayerUtil {
    private static final int TIMEOUT_MS = 10000;
    private static final List<String> INT_KEYS = Arrays.asList("cue_time_duration", "track_album_year");
    private static final List<String> LONG_KEYS = Arrays.asList("cue_time_start");


    public static MediaRouteSelector createRemotePlaybackRouteSelector() {
        return new MediaRouteSelector.Builder()
                .addControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK)
                .build();
    }


    static String getMountStreamUrl(String mount) {
        return TextUtils.isEmpty(mount) ? null : "http://stream.example/" + mount + ".mp3";
    }


    /** A mount's cue point history: JVM property "brivalor.cuePointServerUrl" (default http://cuepoints.example/) + mount + ".json". */
    static String getMountCuePointUrl(String mount) {
        return TextUtils.isEmpty(mount) ? null : System.getProperty("brivalor.cuePointServerUrl", "http://cuepoints.example/") + mount + ".json";
    }


    /**
     * Opens a stream and reads its first byte.
     * @return 0 or the error code the app maps (HTTP code, 408 timeout, 213 empty, 216 invalid URL, 217 network).
     */
    static int openStream(String url, long[] length) {
        HttpURLConnection connection = null;
        try {
            connection = open(url);
            int code = connection.getResponseCode();
            if (code >= 400) {
                return code;
            }
            length[0] = connection.getContentLengthLong();
            return (connection.getInputStream().read() < 0) ? 213 : 0;
        } catch (Exception e) {
            return toErrorCode(e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }


    /**
     * Downloads and parses a cue point history (JSON array of cue point objects).
     * @return The cue points, newest first, or null with the error code in error[0].
     */
    static List<Bundle> readCuePoints(String url, int[] error) {
        HttpURLConnection connection = null;
        try {
            connection = open(url);
            int code = connection.getResponseCode();
            if (code >= 400) {
                error[0] = code;
                return null;
            }
            return parseCuePoints(readString(connection.getInputStream()));
        } catch (Exception e) {
            error[0] = toErrorCode(e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }


    static Bundle readNewestCuePoint(String url) {
        List<Bundle> cuePoints = readCuePoints(url, new int[1]);
        return (cuePoints == null || cuePoints.isEmpty()) ? null : cuePoints.get(0);
    }


    /** Duration in ms: the one in the settings' metadata, else the length at 128 kbit/s. */
    static int getDuration(Bundle settings, long length) {
        Bundle metadata = settings.getBundle("mediaItemMetadata");
        long duration = (metadata == null) ? 0 : metadata.getLong("android.media.metadata.DURATION");
        return (int) Math.min(Integer.MAX_VALUE, (duration > 0) ? duration : length / 16);
    }


    /** Only http:// URLs: they are the ones the content server answers through the JVM proxy setting. */
    private static HttpURLConnection open(String url) throws Exception {
        if (TextUtils.isEmpty(url) || !url.startsWith("http://")) {
            throw new MalformedURLException(url);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        return connection;
    }


    private static int toErrorCode(Exception e) {
        if (e instanceof SocketTimeoutException) {
            return 408;
        } else if (e instanceof MalformedURLException || e instanceof IllegalArgumentException) {
            return 216;
        }
        return 217;
    }


    private static String readString(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }


    private static List<Bundle> parseCuePoints(String json) throws Exception {
        JSONArray array = new JSONArray(json);
        List<Bundle> cuePoints = new ArrayList<>();

        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            Bundle cuePoint = new Bundle();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (INT_KEYS.contains(key)) {
                    cuePoint.putInt(key, object.getInt(key));
                } else if (LONG_KEYS.contains(key)) {
                    cuePoint.putLong(key, object.getLong(key));
                } else {
                    cuePoint.putString(key, object.getString(key));
                }
            }
            cuePoints.add(cuePoint);
        }

        // Newest first
        Collections.sort(cuePoints, new Comparator<Bundle>() {
            @Override
            public int compare(Bundle a, Bundle b) {
                return Long.compare(b.getLong("cue_time_start"), a.getLong("cue_time_start"));
            }
        });
        return cuePoints;
    }
}
