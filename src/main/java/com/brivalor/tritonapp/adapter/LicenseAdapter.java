/*
 * Wraps each inflated license row in a LicenseViewHolder; binding, stable IDs and selection come
 * from RecyclerAdapter.
 */
package com.brivalor.tritonapp.adapter;

import android.os.Bundle;
import android.view.View;

import com.brivalor.tritonapp.about.LicenseViewHolder;

import java.util.ArrayList;

public class LicenseAdapter extends RecyclerAdapter<LicenseViewHolder> {
    
    public LicenseAdapter(int itemLayout, ArrayList<Bundle> items) {
        super(itemLayout, items);
    }

    @Override
    public LicenseViewHolder createViewHolder(View itemView) {
        return new LicenseViewHolder(itemView);
    }
}
