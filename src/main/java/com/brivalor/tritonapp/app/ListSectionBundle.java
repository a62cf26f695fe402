/*
 * Marks a bundle as a list section row by setting its "BundleType"; normalize overwrites any type
 * that was already there.
 */
package com.brivalor.tritonapp.app;

import android.os.Bundle;

import com.brivalor.tritonapp.data.TdBundle;

/**
 * Section row of a list: {Text1}.
 */
public abstract class ListSectionBundle extends TdBundle {
    public static final String TAG = "ListSectionBundle";

    public static void normalize(Bundle bundle) {
        bundle.putString("BundleType", TAG);
    }
}
