/*
 * Array adapter for media bundles whose rows are MediaViewHolders; enhancement is switched on in
 * the constructor and each holder takes the flag current when it is built.
 */
package com.brivalor.tritonapp.media;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.brivalor.tritonapp.adapter.BundleArrayAdapter;
import com.brivalor.tritonapp.viewholder.ViewHolder;

import java.util.ArrayList;

public class MediaAdapter extends BundleArrayAdapter {

    public MediaAdapter(Context context, int itemLayoutRes, ArrayList<Bundle> items) {
        super(context, itemLayoutRes, items);
        setNpeEnabled(true);
    }


    @Override
    protected ViewHolder createItemViewHolder(View itemView) {
        return new MediaViewHolder(itemView, isNpeEnabled());
    }
}
