/*
 * Normalises a sort bundle by giving it a default id built from its integer label; a missing label
 * reads as 0.
 */
package com.brivalor.tritonapp.data;

import android.os.Bundle;

public abstract class SortBundle extends TdBundle {

    public static final String INT_LABEL = "Label";

    public static void normalize(Bundle bundle) {
        if (bundle == null) return;
        int label = bundle.getInt(INT_LABEL);
        putDefaultId(bundle, String.valueOf(label), null);
    }
}
