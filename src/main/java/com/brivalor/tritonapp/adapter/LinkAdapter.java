/*
 * Wraps each inflated link row in a LinkViewHolder; binding, stable IDs and selection are handled
 * by RecyclerAdapter.
 */
package com.brivalor.tritonapp.adapter;

import android.os.Bundle;
import android.view.View;

import com.brivalor.tritonapp.viewholder.LinkViewHolder;

import java.util.ArrayList;

public class LinkAdapter extends RecyclerAdapter<LinkViewHolder> {
    public LinkAdapter(int itemLayout, ArrayList<Bundle> items) {
        super(itemLayout, items);
    }

    @Override
    public LinkViewHolder createViewHolder(View itemView) {
        return new LinkViewHolder(itemView);
    }
}
