/*
 * Shows one news item with the shared feed item layout and, when sharing is triggered, opens a
 * dialog holding a share widget built for a news item.
 */
package com.brivalor.stdapp.feed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivalor.stdapp.R;
import com.brivalor.stdapp.ShareFragment;
import com.brivalor.tritonapp.app.FragmentUtil;
import com.brivalor.tritonapp.feed.FeedItemFragment;

public class NewsItemFragment extends FeedItemFragment {

    public NewsItemFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.stdapp_feed_item, container, false);
    }


    /**
     * Show the sharing dialog
     */
    protected void onShareClick() {
        // The current feed item is read when sharing is triggered, not when the view is built.
        FragmentUtil.showWidgetInDialog(this, ShareFragment.createShareNewsItem(getFeedItem()));
    }
}
