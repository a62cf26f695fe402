/*
 * Lists sort fields in a ListView with BundleArrayAdapter, building each item row with a
 * SortViewHolder; section rows and recycling follow the base class.
 */
package com.brivalor.tritonapp.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.brivalor.tritonapp.viewholder.SortViewHolder;
import com.brivalor.tritonapp.viewholder.ViewHolder;

import java.util.ArrayList;

/**
 * Adapter used to manage the dynamic sort fields in a list.
 */
public class SortAdapter extends BundleArrayAdapter {

    public SortAdapter(Context context, int resource, ArrayList<Bundle> objects) {
        super(context, resource, objects);
    }


    @Override
    protected ViewHolder createItemViewHolder(View view) {
        // Called only for item rows; section headers get their holder from the base class.
        return new SortViewHolder(view);
    }


    @Override
    public boolean isNpeEnabled() {
        // Always false here, whatever setNpeEnabled stored.
        return false;
    }
}
