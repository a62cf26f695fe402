/*
 * Base for the enhancers that read the NPE JSON documents into Android bundles. The parser's
 * request URL is never set directly: setDataBundle takes it from the bundle's "NpeStaticUrl".
 * Responses are cached for one day. The nested NpeParserTask holds shared readers for albums,
 * artists, genres, images and tracks, and each reader turns one JSON shape into a bundle. Album
 * readers call artist, image, genre and track readers, and the artist reader calls back into the
 * album reader for "albums". syncTaskData merges a task's result into the current bundle. It keeps
 * the identifying fields already there and marks the bundle "NpeDone".
 */
package com.brivalor.tritonapp.media.npe;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.brivalor.tritonapp.graphics.ImageBundle;
import com.brivalor.tritonapp.media.AlbumBundle;
import com.brivalor.tritonapp.media.ArtistBundle;
import com.brivalor.tritonapp.media.MediaBundle;
import com.brivalor.tritonapp.parser.JsonParser;
import com.brivalor.tritonapp.parser.Parser;
import com.brivalor.util.Assert;
import com.brivalor.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class NpeParser extends JsonParser {

    /**
     * 60 * 60 * 24 * 1000 = 86,400,000, which is one day when read as milliseconds. ImageEnhancer
     * also stores this value in image bundles as "HttpCacheMaxAge".
     */
    public static final long HTTP_CACHE_MAX_AGE = 60L * 60L * 24L * 1000L; // 1 Day


    public NpeParser(Context context) {
        super(context);
        setEnhancerMode(true);
    }


    @Override
    protected void syncTaskData(Bundle taskBundle) {
        if (mDataBundle != null) {
            // Backup the injected fields that must be preserved for the enhancement process.
            String id = mDataBundle.getString("Id");
            String npeId = mDataBundle.getString("NpeId");
            String npeStaticUrl = mDataBundle.getString("NpeStaticUrl");

            // Merge both the incoming and current data.
            mDataBundle.putAll(taskBundle);
            mDataBundle.putBoolean("NpeDone", true);

            // Restore the values that were overwritten by the task data.
            if (!TextUtils.isEmpty(id)) {
                mDataBundle.putString("Id", id);
            }

            if (!TextUtils.isEmpty(npeId)) {
                mDataBundle.putString("NpeId", npeId);
            }

            if (npeStaticUrl != null) {
                mDataBundle.putString("NpeStaticUrl", npeStaticUrl);
            }

            Assert.assertTrue(getTag(), mDataBundle.getBoolean("NpeDone"));
        }
    }


    @Override
    public void setUrl(String url) {
        Assert.fail();
        super.setUrl(url);
    }


    @Override
    public void setDataBundle(Bundle dataBundle) {
        super.setDataBundle(dataBundle);

        String url = null;
        if (dataBundle != null) {
            url = mDataBundle.getString("NpeStaticUrl");
        }
        super.setUrl(url);
    }


    @Override
    protected long getHttpCacheMaxAge() {
        return HTTP_CACHE_MAX_AGE;
    }



    /**
     * Shared JSON-to-bundle readers. Most come as a pair: a JSONObject or JSONArray form, and a
     * (root, name) form that first looks up the named child. A missing child reaches the first
     * form as null, which returns null.
     */
    protected static abstract class NpeParserTask extends JsonParserTask {
        public NpeParserTask(Parser parser) {
            super (parser);
        }


        /**
         * Always returns a bundle for a non-null object, even if every field is absent. The image
         * is stored under "Image", and MediaEnhancer treats an album without one as unusable.
         */
        protected Bundle parseAlbum(JSONObject albumJsonObject) throws JSONException {
            if (albumJsonObject == null) {
                return null;
            }

            Bundle albumBundle = new Bundle();

            // { "cover":{<imageBundle>},
            //   "duration":<duration>,    (unit: seconds)
            //   "id":<id>,
            //   "release":<date>,         (example: "2014-10-09T10:46:22.384Z")
            //   "staticURL":<url>,
            //   "title":<title> }

            // Id (static id)
            putStringInBundle(albumJsonObject, "id", albumBundle, "NpeId");

            // Static URL
            putStringInBundle(albumJsonObject, "staticURL", albumBundle, "NpeStaticUrl");

            // Album name
            putStringInBundle(albumJsonObject, "title", albumBundle, "Title");

            // Album release year (format: 2014-10-09T10:46:22.384...)
            putYearInBundle(albumJsonObject, "release", albumBundle, "Year");

            // Album duration in milliseconds (convert from seconds)
            if (hasKey(albumJsonObject, "duration")) {
                // Seconds become milliseconds, for example 242 becomes 242000.
                albumBundle.putInt("Duration", albumJsonObject.getInt("duration") * 1000);
            }

            // Only the fallback album that MediaEnhancer builds carries this key. Its cover URL is
            // an external search, so it must not receive a rewrite_id.
            boolean useItunes = hasKey(albumJsonObject, "useItunes");
            // Artists
            Bundle artistBundle = parseArtistArray(albumJsonObject, "artists");
            if (artistBundle != null) {
                albumBundle.putBundle("Artist", artistBundle);
            }

            // Image
            Bundle imageBundle = parseImage(albumJsonObject, "cover");
            if (imageBundle != null) {
                ImageBundle.normalize(imageBundle);

                // Store album props in the image bundle
                String albumId = hasKey(albumJsonObject, "id") ? albumBundle.getString("NpeId") : "";
                String albumTitle = hasKey(albumJsonObject, "title") ? albumJsonObject.getString("title") : "";
                String albumArtist = hasKey(albumJsonObject, "artist") ? albumJsonObject.getString("artist") : "";

                albumBundle.putBundle("Image", imageBundle);
                imageBundle.putString("NpeAlbumId", albumId);
                imageBundle.putString("NpeArtist", albumArtist);
                imageBundle.putString("NpeTitle", albumTitle);

                if (!useItunes) {
                    appendStaticUrlRewriteId(imageBundle, "NpeStaticUrl", albumId);
                }
            }

            // Genre array
            ArrayList<String> genreArray = parseGenreArray(albumJsonObject, "genres");
            if (genreArray != null && !genreArray.isEmpty()) {
                albumBundle.putStringArrayList("Genres", genreArray);
            }

            // Tracks (the album's Artist field is injected afterwards into the tracks without one)
            ArrayList<Bundle> tracks = parseMediaArray(albumJsonObject, "tracks");
            if (tracks != null && !tracks.isEmpty()) {
                // parseMediaArray already normalized each track. Tracks without an artist inherit
                // the album's one and are normalized again so the added artist is taken into
                // account. If the album has no artist, they receive a null "Artist".
                for (Bundle track : tracks) {
                    if (track.getBundle("Artist") == null)
                        track.putBundle("Artist", artistBundle);
                    MediaBundle.normalize(track);
                }
                albumBundle.putParcelableArrayList("Tracks", tracks);
            }

            return albumBundle;
        }


        protected Bundle parseAlbum(JSONObject rootJsonObject, String subObjectName) throws JSONException {
            return parseAlbum(getJsonObject(rootJsonObject, subObjectName));
        }


        /**
         * Each parsed album is normalized before it is collected. An empty result becomes null so
         * callers test only for null.
         */
        protected ArrayList<Bundle> parseAlbumArray(JSONArray albumJsonArray) throws JSONException {
            if (albumJsonArray == null) {
                return null;
            }

            ArrayList<Bundle> resultAlbums = new ArrayList<>();

            int nbAlbums = albumJsonArray.length();
            for (int albumIdx = 0; albumIdx < nbAlbums; albumIdx++) {

                JSONObject albumJsonObject = albumJsonArray.getJSONObject(albumIdx);
                Bundle albumBundle = parseAlbum(albumJsonObject);
                if (albumBundle != null) {
                    // Normalize the album
                    AlbumBundle.normalize(albumBundle);
                    resultAlbums.add(albumBundle);
                }
            }

            return (!resultAlbums.isEmpty()) ? resultAlbums : null;
        }


        protected ArrayList<Bundle> parseAlbumArray(JSONObject rootJsonObject, String subArrayName) throws JSONException {
            return parseAlbumArray(getJsonArray(rootJsonObject, subArrayName));
        }


        /**
         * Nested albums are read through parseAlbumArray, which recurses into parseAlbum and then
         * into its tracks and cover. Pictures are tagged with the artist id only when the artist
         * has one.
         */
        protected Bundle parseArtist(JSONObject artistJsonObject) throws JSONException {
            if (artistJsonObject == null) {
                return null;
            }

            Bundle artistBundle = new Bundle();

            // { "name":<name>,
            //   "albums":[<album0>,<album1>],
            //   "staticURL":<url> }

            // Id
            putStringInBundle(artistJsonObject, "id", artistBundle, "NpeId");

            // Name
            putStringInBundle(artistJsonObject, "name", artistBundle, "Name");

            // Static URL
            putStringInBundle(artistJsonObject, "staticURL", artistBundle, "NpeStaticUrl");

            // Albums
            ArrayList<Bundle> albumArray = parseAlbumArray(artistJsonObject, "albums");
            if (albumArray != null && !albumArray.isEmpty()) {
                artistBundle.putParcelableArrayList("Albums", albumArray);
            }

            // Biography (line breaks are doubled to separate paragraphs)
            if (!artistJsonObject.isNull("biography")) {
                String biography = artistJsonObject.getString("biography");
                if (!TextUtils.isEmpty(biography)) {
                    artistBundle.putString("Biography", biography.replace("\n", "\n\n").replace("\n\n\n\n", "\n\n"));
                }
            }

            // 0..N Pictures
            ArrayList<Bundle> images = parseImageArray(artistJsonObject, "pictures");
            if (images != null && !images.isEmpty()) {
                String artistId = artistBundle.getString("NpeId");
                if (artistId != null) {
                    // Add the artist id to each image.
                    for (Bundle imageBundle : images) {
                        imageBundle.putString("NpeArtistId", artistId);
                        // The rewrite_id is added to the image's static URL so that each picture
                        // URL carries this artist's id.
                        appendStaticUrlRewriteId(imageBundle, "NpeStaticUrl", artistId);
                    }
                }
                artistBundle.putParcelableArrayList("Images", images);
            }

            return artistBundle;
        }

        /**
         * Appends rewrite_id=<id> as a query parameter through Uri.Builder, keeping any existing
         * query. With a null bundle, an empty id or no URL under urlKey, the bundle is left
         * unchanged.
         */
        private static void appendStaticUrlRewriteId(Bundle imageBundle, String urlKey, String rewriteId) {
            if (imageBundle == null || TextUtils.isEmpty(rewriteId)) {
                return;
            }

            // Add the rewrite_id parameter to the static URL
            String staticUrl = imageBundle.getString(urlKey);
            if (staticUrl != null) {
                Uri.Builder uriBuilder = Uri.parse(staticUrl).buildUpon();
                uriBuilder.appendQueryParameter("rewrite_id", rewriteId);
                staticUrl = uriBuilder.build().toString();
                imageBundle.putString(urlKey, staticUrl);
            }
        }


        protected Bundle parseArtist(JSONObject rootJsonObject, String subObjectName) throws JSONException {
            return parseArtist(getJsonObject(rootJsonObject, subObjectName));
        }


        /**
         * Only one artist is kept. The first entry that parses is normalized and returned, and
         * later entries are never read. parseArtist returns null only for a null object, so this
         * is normally element 0. An empty array gives null.
         */
        protected Bundle parseArtistArray(JSONArray artistArray) throws JSONException {
            if (artistArray == null) {
                return null;
            }

            int nbArtists = artistArray.length();
            for (int artistIdx = 0; artistIdx < nbArtists; artistIdx++) {

                JSONObject artistJsonObject = artistArray.getJSONObject(artistIdx);
                Bundle artistBundle = parseArtist(artistJsonObject);
                if (artistBundle != null) {
                    // Normalize the artist
                    ArtistBundle.normalize(artistBundle);

                    // ONLY USE FIRST ARTIST
                    return artistBundle;
                }
            }

            return null;
        }


        protected Bundle parseArtistArray(JSONObject rootJsonObject, String subArrayName) throws JSONException {
            return parseArtistArray(getJsonArray(rootJsonObject, subArrayName));
        }


        /**
         * Keeps entries whose "name" is present and non-null, in array order. A non-object element
         * makes getJSONObject throw JSONException, and a list with no names becomes null.
         */
        protected ArrayList<String> parseGenreArray(JSONArray genreJsonArray) throws JSONException {
            if (genreJsonArray == null) {
                return null;
            }

            // genres: [ {"name":<name0>}, {"name":<name1>}, {"name":<nameN>} ]
            ArrayList<String> resultGenreArray = new ArrayList<>();

            int nbGenres = genreJsonArray.length();
            for (int i = 0; i < nbGenres; i++) {
                String genreName = null;

                JSONObject jsonObject = genreJsonArray.getJSONObject(i);
                if (jsonObject != null && !jsonObject.isNull("name")) {
                    genreName = jsonObject.getString("name");
                }

                if (genreName != null) {
                    resultGenreArray.add(genreName);
                }
            }

            return (!resultGenreArray.isEmpty()) ? resultGenreArray : null;
        }


        protected ArrayList<String> parseGenreArray(JSONObject rootJsonObject, String subArrayName) throws JSONException {
            return parseGenreArray(getJsonArray(rootJsonObject, subArrayName));
        }


        /**
         * Reads only "id" and "staticURL". ImageEnhancer's task overrides the (root, name) form to
         * add variants.
         */
        protected Bundle parseImage(JSONObject imageJsonObject) throws JSONException {
            if (imageJsonObject == null) {
                return null;
            }

            // Id (static id)
            Bundle imageBundle = new Bundle();
            putStringInBundle(imageJsonObject, "id", imageBundle, "NpeId");

            // Static URL
            putStringInBundle(imageJsonObject, "staticURL", imageBundle, "NpeStaticUrl");
            return imageBundle;
        }


        protected Bundle parseImage(JSONObject rootJsonObject, String subObjectName) throws JSONException {
            return parseImage(getJsonObject(rootJsonObject, subObjectName));
        }


        /**
         * Each image is normalized as it is collected, so parseArtist tags and rewrites URLs on
         * normalized bundles.
         */
        protected ArrayList<Bundle> parseImageArray(JSONArray pictureJsonArray) throws JSONException {
            if (pictureJsonArray == null) {
                return null;
            }

            ArrayList<Bundle> resultImages = new ArrayList<>();

            int nbPictures = pictureJsonArray.length();
            for (int pictureIdx = 0; pictureIdx < nbPictures; pictureIdx++) {

                JSONObject imageJsonObject = pictureJsonArray.getJSONObject(pictureIdx);
                Bundle imageBundle = parseImage(imageJsonObject);
                if (imageBundle != null) {
                    // Normalize the image
                    ImageBundle.normalize(imageBundle);
                    resultImages.add(imageBundle);
                }
            }

            return (!resultImages.isEmpty()) ? resultImages : null;
        }


        protected ArrayList<Bundle> parseImageArray(JSONObject rootJsonObject, String subArrayName) throws JSONException {
            return parseImageArray(getJsonArray(rootJsonObject, subArrayName));
        }


        /**
         * Leaves out "DiscIdx" when "disc" is absent. A track's own artists, when present, take
         * precedence over the album artist that parseAlbum fills in later.
         */
        protected Bundle parseMedia(JSONObject trackJsonObject) throws JSONException {
            if (trackJsonObject == null) {
                return null;
            }

            // {   "disc": 1,
            //     "duration": 242,    (unit: seconds)
            //     "id": "53639bcb0cf22f6bc6aa071a",
            //     "staticURL": <url>,
            //     "title": "Got What I Got" }

            Bundle trackBundle = new Bundle();

            // Disc index
            putIntInBundle(trackJsonObject, "disc", trackBundle, "DiscIdx");

            // Id (static id)
            putStringInBundle(trackJsonObject, "id", trackBundle, "NpeId");

            // Static URL
            putStringInBundle(trackJsonObject, "staticURL", trackBundle, "NpeStaticUrl");

            // Title
            putStringInBundle(trackJsonObject, "title", trackBundle, "Title");

            // Track duration in milliseconds (convert from seconds)
            if (hasKey(trackJsonObject, "duration")) {
                trackBundle.putInt("Duration", trackJsonObject.getInt("duration") * 1000);
            }

            // Artists (nb: inject into the track bundle)
            Bundle artistBundle = parseArtistArray(trackJsonObject, "artists");
            if (artistBundle != null) {
                trackBundle.putBundle("Artist", artistBundle);
            }

            return trackBundle;
        }


        protected Bundle parseMedia(JSONObject rootJsonObject, String subObjectName) throws JSONException {
            return parseMedia(getJsonObject(rootJsonObject, subObjectName));
        }


        /**
         * Track numbers are derived from array order and reset whenever the disc changes. Discs
         * 1,1,2,2 give TrackIds 1,2,1,2. A missing disc reads as Bundle's default 0, and
         * alternating discs 1,2,1 restart the count each time, giving 1,1,1. The order of the JSON
         * array therefore matters.
         */
        protected ArrayList<Bundle> parseMediaArray(JSONArray trackJsonArray) throws JSONException {
            if (trackJsonArray == null) {
                return null;
            }

            ArrayList<Bundle> resultMediaArray = new ArrayList<>();

            int currentDiscIdx = -1;
            int currentTrackIdx = 0;
            int nbTracks = trackJsonArray.length();
            for (int trackIdx = 0; trackIdx < nbTracks; trackIdx++) {

                JSONObject trackJsonObject = trackJsonArray.getJSONObject(trackIdx);
                if (trackJsonObject != null) {

                    Bundle trackBundle = parseMedia(trackJsonObject);
                    if (trackBundle != null) {
                        // Track numbers restart at 1 on each new disc
                        int discIdx = trackBundle.getInt("DiscIdx");
                        if (currentDiscIdx != discIdx) {
                            currentDiscIdx = discIdx;
                            currentTrackIdx = 0;
                        }
                        currentTrackIdx++;
                        trackBundle.putInt("TrackId", currentTrackIdx);

                        MediaBundle.normalize(trackBundle);
                        resultMediaArray.add(trackBundle);
                    }
                }
            }

            return (!resultMediaArray.isEmpty()) ? resultMediaArray : null;
        }


        protected ArrayList<Bundle> parseMediaArray(JSONObject rootJsonObject, String subArrayName) throws JSONException {
            return parseMediaArray(getJsonArray(rootJsonObject, subArrayName));
        }


        /**
         * Takes the first four characters as the year, so "2014-10-09T10:46:22.384Z" gives 2014.
         * Strings shorter than four characters are ignored. A non-numeric prefix is logged as a
         * warning and stores nothing.
         */
        private void putYearInBundle(JSONObject rootJsonObject, String srcFieldName, Bundle bundle, String destFieldName) throws JSONException {
            if (hasKey(rootJsonObject, srcFieldName)) {
                String dateStr = rootJsonObject.getString(srcFieldName);
                if (dateStr != null && dateStr.length() >= 4) {
                    try {
                        bundle.putInt(destFieldName, Integer.valueOf(dateStr.substring(0, 4)));
                    }
                    catch (NumberFormatException nfe) {
                        Log.w(getTag(), nfe);
                    }
                }
            }
        }
    }
}
