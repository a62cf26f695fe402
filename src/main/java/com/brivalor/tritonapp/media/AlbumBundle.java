/*
 * Defines the keys of an album bundle and normalizes such a bundle: an album with no image takes
 * its artist's main image, then a default id is set from the title and the artist name.
 */
package com.brivalor.tritonapp.media;

import android.os.Bundle;

import com.brivalor.tritonapp.data.TdBundle;

/**
 * Bundle keys that define an album.
 */
public abstract class AlbumBundle extends TdBundle {

    public static final String ARRAYLIST_MEDIABUNDLE = "Tracks";
    public static final String ARRAYLIST_STR_GENRE = "Genres";
    public static final String ARTISTBUNDLE = "Artist";
    public static final String INT_DURATION = "Duration";
    public static final String IMAGEBUNDLE = "Image";
    public static final String INT_YEAR = "Year";
    public static final String STR_TITLE = "Title";

    /**
     * Same key text as ArtistBundle.STR_NPE_STATIC_URL and as the "NpeStaticUrl" key read
     * literally by FavoriteMediaDatabase.
     */
    public static final String STR_NPE_STATIC_URL = "NpeStaticUrl";

    public static final String STR_NPE_ID = "NpeId";


    /**
     * Normalize keys and sub-bundles of an album bundle.
     */
    public static void normalize(Bundle bundle) {

        if (bundle == null) {
            return;
        }

        // Image
        normalizeImageBundle(bundle);

        //  ID
        Bundle artistBundle = bundle.getBundle(ARTISTBUNDLE);
        // A missing artist sub-bundle gives a null artist name rather than an exception.
        String artistName = artistBundle == null ? null : artistBundle.getString(ArtistBundle.STR_NAME);
        putDefaultId(bundle, bundle.getString(STR_TITLE), artistName);
    }


    private static void normalizeImageBundle(Bundle bundle) {

        if (bundle == null) {
            return;
        }

        // If an image bundle already exists, nothing to do.
        if (bundle.getBundle(IMAGEBUNDLE) != null) {
            return;
        }

        else {
            // Try to take the artist main image
            Bundle artistBundle = bundle.getBundle(ARTISTBUNDLE);
            // Null when there is no artist or the artist has no main image; the "Image" key then
            // stays absent.
            Bundle imageBundle = ArtistBundle.getMainImageBundle(artistBundle);

            if (imageBundle != null) {
                bundle.putBundle(IMAGEBUNDLE, imageBundle);
            }
        }
    }
}
