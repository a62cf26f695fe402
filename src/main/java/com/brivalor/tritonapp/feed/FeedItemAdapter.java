/*
 * Binds feed item bundles to rows of the given layout, creating a FeedItemViewHolder for each row.
 */
package com.brivalor.tritonapp.feed;

import android.os.Bundle;
import android.view.View;

import com.brivalor.tritonapp.adapter.RecyclerAdapter;

import java.util.ArrayList;

public class FeedItemAdapter extends RecyclerAdapter<FeedItemViewHolder> {

    public FeedItemAdapter(int itemLayout, ArrayList<Bundle> items) {
        super(itemLayout, items);
    }

    @Override
    public FeedItemViewHolder createViewHolder(View itemView) {
        return new FeedItemViewHolder(itemView);
    }
}
