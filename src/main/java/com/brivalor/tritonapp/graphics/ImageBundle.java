package com.brivalor.tritonapp.graphics;

import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.brivalor.tritonapp.data.TdBundle;
import com.brivalor.util.Assert;

import java.util.ArrayList;

/**
 * Bundle used to store image informations.<br>
 * <br>
 * The key {@value #ARRAYLIST_IMAGEVARIANTBUNDLE} in that base bundle will contain
 * an {@link ArrayList} that represents all image variant.
 */
public abstract class ImageBundle extends TdBundle {
    /**
     * One hour; normalize stores this when a bundle has no LONG_HTTP_CACHE_MAX_AGE.
     */
    public static final long DEFAULT_HTTP_CACHE_MAX_AGE = DateUtils.HOUR_IN_MILLIS;
    public static final String ARRAYLIST_IMAGEVARIANTBUNDLE = "ImageVariants";                    // ArrayList<Bundle>
    public static final String INT_RESID = "ResId";                                               // Integer
    public static final String LONG_HTTP_CACHE_MAX_AGE = "HttpCacheMaxAge";                       // Long
    public static final String STR_NPE_ALBUM_ID = "NpeAlbumId";                                   // String
    public static final String STR_NPE_ARTIST = "NpeArtist";                                      // String
    public static final String STR_NPE_ARTIST_ID = "NpeArtistId";                                 // String
    public static final String STR_NPE_ID = "NpeId";                                              // String
    public static final String STR_NPE_STATIC_URL = "NpeStaticUrl";                               // String
    public static final String STR_NPE_TITLE = "NpeTitle";                                        // String


    /**
     * Used to add an image variant Bundle into {@link #ARRAYLIST_IMAGEVARIANTBUNDLE}
     * key.
     *
     * @param base   The base bundle.
     * @param bundle The bundle that will be added to the list of all variant
     *               image available.
     */
    public static void addImageVariant(Bundle base, Bundle bundle) {
        // Null or empty variant bundles are not added.
        if (base == null || bundle == null || bundle.isEmpty()) {
            return;
        }

        ArrayList<Bundle> imgArray = base.getParcelableArrayList(ARRAYLIST_IMAGEVARIANTBUNDLE);

        // The list is created and stored in base on first use.
        if (imgArray == null) {
            imgArray = new ArrayList<Bundle>();
            base.putParcelableArrayList(ARRAYLIST_IMAGEVARIANTBUNDLE, imgArray);
        }

        imgArray.add(bundle);
    }


    /**
     * Helper function used to find the best bundle variant from width size.
     *
     * @param base  The base bundle that contains the array of image variant.
     * @param w Required width to find an image variant.
     * @return The image variant if found, else the closer one, or null if the
     *         list is empty.
     */
    public static Bundle getImageVariantFromWidth(Bundle base, int w) {
        return getImageVariant(base, w, true);
    }


    /**
     * Helper function used to find the best bundle variant from height size.
     *
     * @param base  The base bundle that contains the array of image variant.
     * @param h Required height to find an image variant.
     * @return The image variant if found, else the closer one, or null if the
     *         list is empty.
     */
    public static Bundle getImageVariantFromHeight(Bundle base, int h) {
        return getImageVariant(base, h, false);
    }


    /**
     * Workaround method to get from an ArrayList of {@link ImageBundle} the height
     * or the width of these {@link ImageBundle}. This method should not be called
     * directly as there are some helper more simple method (
     * {@link #getImageVariantFromWidth(Bundle, int)} and
     * {@link #getImageVariantFromHeight(Bundle, int)}).
     *
     * @param base  The base bundle.
     * @param size  The requested size.
     * @param width Set to true if we're searching based on the width, else false.
     * @return A bundle that match as best as possible the requested size for the
     *         specified dimension depending on {@code width}.
     */
    private static Bundle getImageVariant(Bundle base, int size, boolean width) {
        // size must be positive.
        Assert.assertTrue(size > 0);

        if (base == null) {
            return null;
        }

        ArrayList<Bundle> imgArray = base.getParcelableArrayList(ARRAYLIST_IMAGEVARIANTBUNDLE);
        if (imgArray == null) {
            return null;
        }

        // A single variant is returned without checking its size.
        if (imgArray.size() == 1) {
            return imgArray.get(0);
        }

        Bundle bestBundle = null;           // Closest bundle > size
        Bundle secondBundle = null;         // Closest bundle < size
        int minDiff = Integer.MAX_VALUE;
        int maxDiff = Integer.MIN_VALUE;

        // Prefers the smallest variant above size, and falls back to the largest one below it. For
        // widths 100, 300 and 600: a request of 250 gives 300, 700 gives 600, and 300 gives 300
        // exactly.
        for (Bundle bundle : imgArray) {
            if (bundle == null) {
                continue;
            }

            // A variant without this key reads as 0, so it counts as smaller than any request.
            int dim = bundle.getInt(width ? ImageVariantBundle.INT_WIDTH : ImageVariantBundle.INT_HEIGHT);


            // Bundle is smaller than requested dimension
            int diff = dim - size;
            if (diff < 0) {
                if (diff > maxDiff) {
                    maxDiff = diff;
                    secondBundle = bundle;
                }
                continue;
            }

            // Bundle is greater than requested dimension
            if (diff > 0) {
                if (diff < minDiff) {
                    minDiff = diff;
                    bestBundle = bundle;
                }
                continue;
            }


            // Bundle dimension is exactly what we searched
            return bundle;
        }

        // Null when the list is empty or holds only null entries.
        return bestBundle != null ? bestBundle : secondBundle;
    }


    /**
     * This should be called to ensure that all internal values are set when
     * receiving a bundle from 3rd party.
     *
     * @param bundle The bundle to normalize. Will not be modified if values are
     *               valid.
     */
    public static void normalize(Bundle bundle) {
        if (bundle == null) {
            return;
        }

        // Values already present are kept; only missing ones are filled in.
        if (!bundle.containsKey(LONG_HTTP_CACHE_MAX_AGE)) {
            bundle.putLong(LONG_HTTP_CACHE_MAX_AGE, DEFAULT_HTTP_CACHE_MAX_AGE);
        }

        // Id falls back to STR_NPE_ID, then to the Id of the first image variant. It can still end
        // up null.
        if (TextUtils.isEmpty(bundle.getString("Id"))) {
            String id = bundle.getString(STR_NPE_ID);

            if (TextUtils.isEmpty(id)) {
                ArrayList<Bundle> imgVariants = bundle.getParcelableArrayList(ARRAYLIST_IMAGEVARIANTBUNDLE);
                if (imgVariants != null && imgVariants.size() > 0) {
                    Bundle imgVariant = imgVariants.get(0);
                    id = imgVariant.getString("Id");
                }
            }

            bundle.putString("Id", id);
        }
    }
}
