package com.brivalor.tritonapp.graphics;

import android.os.Bundle;
import android.text.TextUtils;

import com.brivalor.tritonapp.data.TdBundle;

/**
 * Defines keys for {@link Bundle} that represents an image variant.
 */
public abstract class ImageVariantBundle extends TdBundle {
    public static final String INT_HEIGHT = "Height";                      // Integer
    public static final String INT_WIDTH = "Width";                        // Integer
    public static final String STR_URL = "Url";                            // String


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

        // The URL becomes the Id when none is set, so variants with the same URL share an Id. If
        // the URL is missing too, a null Id is stored.
        if (TextUtils.isEmpty(bundle.getString("Id"))) {
            bundle.putString("Id", bundle.getString(STR_URL));
        }
    }
}
