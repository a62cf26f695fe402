/*
 * Lists the items of a parsed feed in single-selection mode. FeedParser supplies the feed, and
 * each successful parse replaces the list with the feed's item array.
 */
package com.brivalor.tritonapp.feed;

import android.content.Context;
import android.os.Bundle;

import androidx.recyclerview.widget.RecyclerView;

import com.brivalor.tritonapp.RecyclerFragment;
import com.brivalor.tritonapp.adapter.RecyclerAdapter;
import com.brivalor.tritonapp.parser.Parser;

import java.util.ArrayList;

public abstract class FeedItemRecyclerFragment extends RecyclerFragment {

    @Override
    protected RecyclerAdapter<?> createAdapter() {
        FeedItemAdapter adapter = new FeedItemAdapter(getItemLayout(), getItems());
        adapter.setSelectionMode(RecyclerAdapter.SELECTION_MODE_SINGLE);
        return adapter;
    }

    @Override
    protected Parser createParser(Context context) {
        return new FeedParser(context);
    }

    @Override
    public void onDataParseSuccess(Parser parser) {
        FeedParser feedParser = (FeedParser) parser;
        Bundle feed = feedParser.getFeed();
        // A missing feed or missing item list passes null to setItems.
        ArrayList<Bundle> items = (feed == null) ? null : feed.getParcelableArrayList(FeedBundle.ARRAYLIST_ITEM);

        RecyclerView recyclerView = getRecyclerView();
        if (recyclerView != null) {
            // Scrolls to the top before the new items replace the old ones, so the view does not
            // keep a position from the previous feed.
            recyclerView.scrollToPosition(0);
        }

        setItems(items);
    }
}
