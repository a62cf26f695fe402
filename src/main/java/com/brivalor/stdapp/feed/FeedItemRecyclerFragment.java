package com.brivalor.stdapp.feed;

import com.brivalor.stdapp.R;

/**
 *  Fragment that show a feed as a list.
 */
public class FeedItemRecyclerFragment extends com.brivalor.tritonapp.feed.FeedItemRecyclerFragment {

    /**
     * Only the two layouts are overridden; all other behaviour comes from the superclass.
     */
    @Override
    public int getLayout() {
        return R.layout.stdapp_refreshrecycler_light;
    }

    @Override
    protected int getItemLayout() {
        return R.layout.stdapp_feeditemrecycler_item;
    }
}
