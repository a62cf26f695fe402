/*
 * Defines the keys of an artist bundle, returns its main image, and normalizes it by passing the
 * image-list and main-image keys to BundleUtil.syncArrayAndMainItem and setting a default id from
 * the name.
 */
package com.brivalor.tritonapp.media;

import android.os.Bundle;

import com.brivalor.tritonapp.data.BundleUtil;
import com.brivalor.tritonapp.data.TdBundle;

/**
 * Bundle keys that define an artist.
 */
public abstract class ArtistBundle extends TdBundle {

    public static final String ARRAYLIST_ALBUMBUNDLE = "Albums";
    public static final String BOOL_ENHANCED = "NpeDone";

    // Biography
    public static final String STR_BIOGRAPHY = "Biography";
    public static final String STR_NAME = "Name";

    // Images Bundle Keys
    public static final String ARRAYLIST_IMAGEBUNDLE = "Images";
    public static final String IMAGEBUNDLE_MAIN = "MainImage";

    public static final String STR_NPE_STATIC_URL = "NpeStaticUrl";

    public static final String STR_NPE_ID = "NpeId";


    /**
     * Get the main image of the artist.
     */
    public static Bundle getMainImageBundle(Bundle artistBundle) {
        // Accepts a null artist, so AlbumBundle can pass a missing artist sub-bundle straight in.
        return artistBundle == null ? null : artistBundle.getBundle(IMAGEBUNDLE_MAIN);
    }


    /**
     * Normalize the specified bundle.
     */
    public static void normalize(Bundle bundle) {

        if (bundle == null) {
            return;
        }

        BundleUtil.syncArrayAndMainItem(
                bundle, ArtistBundle.ARRAYLIST_IMAGEBUNDLE, ArtistBundle.IMAGEBUNDLE_MAIN);

        // The name is the only bundle value given to putDefaultId here, where AlbumBundle passes
        // both title and artist name.
        putDefaultId(bundle, bundle.getString(STR_NAME), "");
    }
}
