/*
 * Supplies the stdapp biography layout to the base biography fragment, which fills and drives it.
 */
package com.brivalor.stdapp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class BiographyFragment extends com.brivalor.tritonapp.media.BiographyFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.stdapp_biography, container, false);
    }
}
