/*
 * Feed pager whose last page is created from NewsItemFragment; the page flow and selection
 * handling come from FeedPagerFragment.
 */
package com.brivalor.stdapp.feed;

import com.brivalor.tritonapp.feed.FeedItemFragment;

/**
 * Concrete implementation of FeedPagerFragment.
 */
public class NewsPagerFragment extends FeedPagerFragment {

    public NewsPagerFragment() {
        super();
    }

    @Override
    protected Class<? extends FeedItemFragment> getFeedItemFragmentClass() {
        return NewsItemFragment.class;
    }
}
