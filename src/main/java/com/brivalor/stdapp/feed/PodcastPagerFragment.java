/*
 * Feed pager whose last page is created from PodcastItemFragment; the page flow and selection
 * handling come from FeedPagerFragment.
 */
package com.brivalor.stdapp.feed;

import com.brivalor.tritonapp.feed.FeedItemFragment;

/**
 * Concrete implementation of FeedPagerFragment.
 */
public class PodcastPagerFragment extends FeedPagerFragment {

    public PodcastPagerFragment () {
        super();
    }

    @Override
    protected Class<? extends FeedItemFragment> getFeedItemFragmentClass() {
        return PodcastItemFragment.class;
    }
}
