/*
 * Turns the "song" object of the fetched JSON into a media bundle. Track fields sit at the top
 * level, the first artist sits under "Artist", and the album sits under "Album". When the song's
 * album is missing or has no cover image, a substitute album JSON is built from the track title
 * and artist name. That JSON is run through the same inherited parseAlbum, so its cover's static
 * URL is an iTunes search query. The album gets the song's artist and is normalized before it is
 * attached.
 */
package com.brivalor.tritonapp.media.npe;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.brivalor.tritonapp.app.MainActivity;
import com.brivalor.tritonapp.media.AlbumBundle;
import com.brivalor.tritonapp.media.MediaBundle;
import com.brivalor.tritonapp.parser.Parser;
import com.brivalor.tritonapp.util.StringUtil;
import com.brivalor.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaEnhancer extends NpeParser {

    public MediaEnhancer(Context context) {
        super(context);
    }


    @Override
    protected ParserTask createParserAsyncTask() {
        return new MediaEnhancerTask(this);
    }


    public Bundle getMedia() {
        return getDataBundle();
    }


    private static class MediaEnhancerTask extends NpeParserTask {

        public MediaEnhancerTask(Parser parser) {
            super(parser);
        }


        @Override
        protected String getTag() {
            return Log.makeTag ("MediaEnhancerTask");
        }


        @Override
        protected Bundle doInBackgroundJsonParse(JSONObject rootJsonObject) throws JSONException {

            // A missing "song" object makes parseSong return null, which is then normalized and
            // returned as the result.
            Bundle mediaBundle = parseSong(rootJsonObject, "song");

            // Normalize the track
            MediaBundle.normalize(mediaBundle);

            return mediaBundle;
        }


        private Bundle parseSong(JSONObject responseJsonObject, String subObjectName) throws JSONException {

            JSONObject songJsonObject = getJsonObject(responseJsonObject, subObjectName);
            if (songJsonObject == null || isCancelled()) {
                return null;
            }

            Bundle songBundle = new Bundle();

            // Track parsing
            Bundle trackBundle = parseMedia(songJsonObject, "track");
            if (trackBundle != null) {
                // Track keys such as "Title", "Duration", "NpeId" and "NpeStaticUrl" are copied
                // flat into the song bundle rather than nested.
                songBundle.putAll(trackBundle);
            }

            // Artist array parsing
            Bundle artistBundle = parseArtistArray(songJsonObject, "artists");
            if (artistBundle != null) {
                songBundle.putBundle("Artist", artistBundle);
            }

            // Album parsing
            Bundle albumBundle = parseAlbum(songJsonObject, "album");
            // An album without cover art is discarded and rebuilt below from an iTunes search.
            if (albumBundle != null && albumBundle.getBundle("Image") == null) {
                albumBundle = null;
            }

            // Album building
            if (albumBundle == null && trackBundle != null && artistBundle != null) {
                // Build a fallback album whose cover points to an iTunes search for the artist and title.
                // The id is derived from the artist and title so that the result can be cached.

                JSONObject previewJsonObject = new JSONObject();
                JSONObject playlistJsonObject = new JSONObject();
                JSONObject albumJsonObject = new JSONObject();

                String title = trackBundle.getString("Title");
                String artist = artistBundle.getString("Name");
                // The id wraps the scrubbed "artist_title" string between fixed markers, so the
                // same song always produces the same id.
                String id = "xyz_" + StringUtil.scrubString(artist + "_" + title) + "_zyx";
                String encodedArtist;
                String encodedTitle;

                try {
                    encodedArtist = URLEncoder.encode(artist, "UTF-8");
                    encodedTitle = URLEncoder.encode(title, "UTF-8");
                }
                catch (UnsupportedEncodingException e) {
                    encodedTitle = title;
                    encodedArtist = artist;
                }

                // An empty or null app setting falls back to "No", so the explicit parameter is
                // always present in the query.
                String explicit = MainActivity.ALLOW_EXPLICIT_COVER_ART;
                if (TextUtils.isEmpty(explicit)) {
                    explicit = "No";
                }

                // The cover object's "staticURL" becomes the image's NpeStaticUrl in parseAlbum,
                // which makes the search URL the address the cover is fetched from.
                previewJsonObject.put("id", id);
                previewJsonObject.put("staticURL", "https://itunes.apple.com/search?entity=song&limit=10&term=" + encodedArtist + "%20" + encodedTitle + "&explicit=" + explicit);

                playlistJsonObject.put("cover", previewJsonObject);
                playlistJsonObject.put("id", id);
                playlistJsonObject.put("staticURL", "http://www.staticurl.com");
                playlistJsonObject.put("title", title);
                playlistJsonObject.put("artist", artist);
                // The presence of "useItunes" makes parseAlbum skip adding a rewrite_id to the
                // cover URL. The "title" and "artist" fields fill the image's NpeTitle and
                // NpeArtist.
                playlistJsonObject.put("useItunes", "true");

                albumJsonObject.put("album", playlistJsonObject);

                albumBundle = parseAlbum(albumJsonObject, "album");
            }

            if (albumBundle != null) {
                // The song's artist always replaces the album's own "Artist" entry, including a
                // null one. The fallback JSON has no "artists" array, so this is its only artist.
                albumBundle.putBundle("Artist", artistBundle);

                // Normalize the album
                AlbumBundle.normalize(albumBundle);

                songBundle.putBundle("Album", albumBundle);
            }

            return songBundle;
        }
    }
}
