/*
 * Binds feed bundles to rows of the given layout, creating for each row a FeedViewHolder with true
 * as its second argument.
 */
package com.brivalor.tritonapp.feed;

import android.os.Bundle;
import android.view.View;

import com.brivalor.tritonapp.adapter.RecyclerAdapter;

import java.util.ArrayList;

public class FeedAdapter extends RecyclerAdapter<FeedViewHolder> {

    public FeedAdapter(int itemLayout, ArrayList<Bundle> items) {
        super(itemLayout, items);
    }

    @Override
    public FeedViewHolder createViewHolder(View itemView) {
        return new FeedViewHolder(itemView, true);
    }
}
