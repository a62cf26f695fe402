package com.brivalor.tritonapp.station;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.brivalor.tritonapp.adapter.BundleArrayAdapter;
import com.brivalor.tritonapp.viewholder.ViewHolder;

import java.util.ArrayList;

public class StationAdapter extends BundleArrayAdapter {

    /**
     * StationAdapter constructor.
     *
     * @param context The current context.
     */
    public StationAdapter(Context context, int rowLayoutId, ArrayList<Bundle> itemList) {
        super(context, rowLayoutId, itemList);

        // Enable the Npe flag by default.
        setNpeEnabled(true);
    }


    @Override
    protected ViewHolder createItemViewHolder(View view) {
        return new StationViewHolder(view);
    }


    /**
     * Reports the Npe flag (enabled by default).
     */
    @Override
    public boolean isNpeEnabled() {
        return super.isNpeEnabled();
    }
}
