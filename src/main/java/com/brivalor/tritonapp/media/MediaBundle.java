package com.brivalor.tritonapp.media;

import android.os.Bundle;
import android.text.TextUtils;

import com.brivalor.tritonapp.data.BundleUtil;
import com.brivalor.tritonapp.data.TdBundle;

/**
 * Provides helper methods to set or access fields of a media bundle.
 *
 * @see TrackAdapter
 */
public abstract class MediaBundle extends TdBundle {

    /**
     * Keys of a media bundle. The nested album, artist and image bundles use their own keys, such
     * as "Name", "Title" and "Image".
     */
    public static final String ALBUMBUNDLE = "Album";         // Bundle   Album
    public static final String ARTISTBUNDLE = "Artist";       // Bundle   Artist
    public static final String BOOL_ENHANCED = "NpeDone";     // boolean  True when the media is enhanced
    public static final String IMAGEBUNDLE = "Image";         // Bundle   Image
    public static final String INT_DISC_IDX = "DiscIdx";      // int      Index of the disc
    public static final String INT_DURATION = "Duration";     // int      Duration
    public static final String INT_TRACK_IDX = "TrackId";     // int      Index of the track
    public static final String LONG_TIMESTAMP_END = "TimestampEnd";     // long     End time
    public static final String LONG_TIMESTAMP_START = "Timestamp";  // long     Start time
    public static final String SORT_ID_TITLE = "SortByTitle"; // int      Special ID used to sort by title
    public static final String STR_NPE_ID = "NpeId";           // str      ID used to make NPE requests
    public static final String STR_NPE_STATIC_URL = "NpeStaticUrl";    // str      NPE static URL
    public static final String STR_TITLE = "Title";            // str      Title of the media


    /**
     * Gets the name of the artist (if there is one)
     */
    public static String getArtistName(Bundle mediaBundle) {

        // Returns null when the media bundle or its artist bundle is missing.
        Bundle artistBundle = getArtist(mediaBundle);
        if (artistBundle == null) {
            return null;
        }

        return artistBundle.getString("Name");
    }

    /**
     * Gets the artist info bundle (if there is one)
     */
    public static Bundle getArtist(Bundle mediaBundle) {

        if (mediaBundle == null) {
            return null;
        }

        return mediaBundle.getBundle(ARTISTBUNDLE);
    }

    /**
     * Returns null when the media bundle or its album bundle is missing.
     */
    public static String getAlbumTitle(Bundle mediaBundle) {

        Bundle albumBundle = getAlbum(mediaBundle);
        if (albumBundle == null) {
            return null;
        }

        return albumBundle.getString("Title");
    }

    /**
     * Gets the album info bundle (if there is one)
     */
    public static Bundle getAlbum(Bundle mediaBundle) {

        if (mediaBundle == null) {
            return null;
        }

        return mediaBundle.getBundle(ALBUMBUNDLE);
    }

    /**
     * Set the name of the artist.
     */
    public static void putMainArtistName(Bundle mediaBundle, String name) {

        // A null or empty name is ignored, so this method never clears an existing artist name.
        if (mediaBundle == null || TextUtils.isEmpty(name)) {
            return;
        }

        // Recover or allocate the artist info bundle
        Bundle artistBundle = mediaBundle.getBundle(ARTISTBUNDLE);
        // The artist bundle is attached first, and the name is then written into that same
        // instance.
        if (artistBundle == null) {
            artistBundle = new Bundle();
            mediaBundle.putBundle(ARTISTBUNDLE, artistBundle);
        }

        artistBundle.putString("Name", name);
    }

    /**
     * Adjust the duration, timestamps and image fields
     */
    public static void normalize(Bundle bundle) {

        if (bundle == null) {
            return;
        }

        // Timestamps and duration are adjusted first, then the image, then the default ID. The
        // default ID is built from the artist name and the title; the name is null when there is
        // no artist.
        BundleUtil.normalizeStartEndDuration(bundle,
                LONG_TIMESTAMP_START,
                LONG_TIMESTAMP_END,
                INT_DURATION
        );

        normalizeImageBundle(bundle);
        putDefaultId(bundle, getArtistName(bundle), bundle.getString(STR_TITLE));
    }

    /**
     * If the item doesn't have an image, uses the album image, or else the artist main image.
     */
    private static void normalizeImageBundle(Bundle bundle) {

        if (bundle == null) {
            return;
        }

        // An existing image always wins. Otherwise the album image is preferred over the artist
        // main image. When neither exists, the bundle is left without an image.
        Bundle imageBundle = bundle.getBundle(IMAGEBUNDLE);
        if (imageBundle != null) {
            // Already done
            return;
        }

        // Try to get the image from the album
        Bundle albumBundle = bundle.getBundle(ALBUMBUNDLE);
        if (albumBundle != null) {
            // The album bundle stores its image under "Image", the same string as IMAGEBUNDLE.
            imageBundle = albumBundle.getBundle("Image");
            if (imageBundle != null) {
                bundle.putBundle(IMAGEBUNDLE, imageBundle);
                return;
            }
        }

        // Try to get the image from the artist
        Bundle artistBundle = bundle.getBundle(ARTISTBUNDLE);
        if (artistBundle != null) {
            imageBundle = ArtistBundle.getMainImageBundle(artistBundle);
            if (imageBundle != null) {
                bundle.putBundle(IMAGEBUNDLE, imageBundle);
            }
        }
    }

    /**
     * Default comparator class that performs a title string comparison.
     */
    public static class Comparator extends TdBundle.Comparator {
        @Override
        public int internalCompare(Bundle bundle1, Bundle bundle2) {
            // Only titles are compared, so two items with the same title sort as equal.
            return compareStrField(bundle1, bundle2, STR_TITLE);
        }
    }
}
