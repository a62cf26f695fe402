package com.brivalor.stdapp.feed;

import android.os.Bundle;

import com.brivalor.stdapp.R;

import java.util.ArrayList;

/**
 * Fragment that show feed list.
 */
public class FeedRecyclerFragment extends com.brivalor.tritonapp.feed.FeedRecyclerFragment {

    @Override
    public int getLayout() {
        return R.layout.stdapp_recycler_light;
    }

    @Override
    protected int getItemLayout() {
        return R.layout.stdapp_feedrecycler_item;
    }


    /**
     * This fragment is not visible when displaying only one or no item.
     */
    @Override
    public boolean shouldBeDisplayed(Bundle appConfig, Bundle station, Bundle args) {
        // At least 2 feeds are needed. With one, the pager preselects it, and null args or a
        // missing list also hide this page.
        if (args != null) {
            ArrayList<Bundle> itemList = args.getParcelableArrayList("items");
            return (itemList != null && itemList.size() > 1);
        } else {
            return false;
        }
    }
}
