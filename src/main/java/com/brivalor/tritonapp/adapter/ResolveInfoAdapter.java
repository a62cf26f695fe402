/*
 * Wraps each inflated row in a ResolveInfoViewHolder; binding, stable IDs and selection are
 * handled by RecyclerAdapter.
 */
package com.brivalor.tritonapp.adapter;

import android.os.Bundle;
import android.view.View;

import com.brivalor.tritonapp.viewholder.ResolveInfoViewHolder;

import java.util.ArrayList;

public class ResolveInfoAdapter extends RecyclerAdapter<ResolveInfoViewHolder> {
    
    public ResolveInfoAdapter(int itemLayout, ArrayList<Bundle> items) {
        super(itemLayout, items);
    }

    @Override
    public ResolveInfoViewHolder createViewHolder(View itemView) {
        return new ResolveInfoViewHolder(itemView);
    }
}
