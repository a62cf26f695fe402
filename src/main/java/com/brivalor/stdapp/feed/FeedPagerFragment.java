package com.brivalor.stdapp.feed;

import android.os.Bundle;

import androidx.viewpager.widget.ViewPager;

import com.brivalor.stdapp.R;
import com.brivalor.tritonapp.BundleFragment;
import com.brivalor.tritonapp.RecyclerFragment;
import com.brivalor.tritonapp.app.FragmentUtil;
import com.brivalor.tritonapp.app.WidgetPagerWidget;
import com.brivalor.tritonapp.feed.FeedBundle;
import com.brivalor.tritonapp.feed.FeedItemFragment;
import com.brivalor.tritonapp.viewholder.ViewHolder;

import java.util.ArrayList;

/**
 * Fragment with 3 pages: FeedRecyclerFragment, FeedItemRecyclerFragment, FeedItemFragment.
 */
@SuppressWarnings("unused")
public abstract class FeedPagerFragment extends WidgetPagerWidget implements RecyclerFragment.OnItemClickListener {

    /**
     * The value is a string list of feed URLs. A missing or empty list hides the whole pager.
     */
    public static final String ARG_FEEDS_URL = "feeds_url";

    private static final String SAVE_FEEDS = "feeds";
    private static final String SAVE_SELECTED_FEED = "selected_feed";
    private static final String SAVE_SELECTED_FEED_ITEM = "selected_feed_item";

    private static final int PAGE_COUNT = 3;

    private ArrayList<Bundle> mFeeds;
    private Bundle mSelectedFeed;
    private Bundle mSelectedFeedItem;

    /**
     * The page slots are fixed: 0 is the feed list, 1 is the item list, 2 is a single item.
     * mDisplayedPages holds only those that pass shouldBeDisplayed, so a displayed index can
     * differ from a slot index.
     */
    private final Bundle[] mPages = new Bundle[PAGE_COUNT];
    private final ArrayList<Bundle> mDisplayedPages = new ArrayList<>();


    /**
     * Class of the fragment showing a single feed item (last page).
     */
    protected abstract Class<? extends FeedItemFragment> getFeedItemFragmentClass();


    /**
     * Entry point
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restore the state
        if (savedInstanceState != null) {
            // On restore extractArgs is skipped, so an automatic single-feed selection comes back
            // through mSelectedFeed.
            mFeeds = savedInstanceState.getParcelableArrayList(SAVE_FEEDS);
            mSelectedFeed = savedInstanceState.getBundle(SAVE_SELECTED_FEED);
            mSelectedFeedItem = savedInstanceState.getBundle(SAVE_SELECTED_FEED_ITEM);
        }
        // Extract the argument
        else {
            extractArgs();
        }
    }


    /**
     * Configure the ViewPager and create the arguments of the pages.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Initialize the ViewPager
        ViewPager viewPager = getViewPager();
        if (viewPager != null) {
            // Keep the 3 pages in memory.
            viewPager.setOffscreenPageLimit(2);
        }

        // Create the arguments of each nested widget.
        createFeedRecyclerFragmentArgs();
        // All three slots must be filled before refreshDisplayedPages, which writes into mPages[1]
        // and mPages[2] and would fail on a null slot.
        createFeedItemRecyclerFragmentArgs();
        createFeedItemArgs();

        refreshDisplayedPages();
    }


    /**
     * Save the state
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelableArrayList(SAVE_FEEDS, mFeeds);
        outState.putBundle(SAVE_SELECTED_FEED, mSelectedFeed);
        outState.putBundle(SAVE_SELECTED_FEED_ITEM, mSelectedFeedItem);
    }


    /**
     * The fragment is displayed only when at least one feed URL is provided.
     */
    public boolean shouldBeDisplayed(Bundle appConfig, Bundle station, Bundle args) {
        ArrayList<String> feedUrls = args.getStringArrayList(ARG_FEEDS_URL);
        return (feedUrls != null && feedUrls.size() > 0);
    }


    public int getLayout() {
        return R.layout.stdapp_feed_pager;
    }


    /**
     * Called when use selects an item
     */
    @Override
    public void onItemClick(RecyclerFragment sender, ViewHolder holder) {
        Bundle selectedItem = holder == null ? null : holder.getBundle();

        if (sender instanceof FeedRecyclerFragment) {
            // Reselecting the same feed keeps the current item and page list. A different feed
            // clears the item so one from the previous feed is not kept.
            if (!FeedBundle.equals(mSelectedFeed, selectedItem)) {
                mSelectedFeed = selectedItem;
                mSelectedFeedItem = null;
                refreshDisplayedPages();
            }

            // Go to the second page showing a list of news items.
            goToPage(1);
        } else {
            // Define the selected feed item
            if (!FeedBundle.equals(mSelectedFeedItem, selectedItem)) {
                mSelectedFeedItem = selectedItem;
                refreshDisplayedPages();
            }

            // Go to the last page showing a news item.
            goToLastPage();
        }
    }


    /**
     * The fragment arguments contain a list of URLs. Each URL refers to a RSS/Atom feed.
     * Convert this URL list to an ArrayList<Bundle> that FeedRecyclerFragment understands.
     */
    private void extractArgs() {
        Bundle args = getArguments();
        if (args != null) {
            mFeeds = new ArrayList<>();

            ArrayList<String> feedUrls = args.getStringArrayList(ARG_FEEDS_URL);
            if (feedUrls != null) {
                for (String feedUrl : feedUrls) {
                    Bundle item = new Bundle();
                    // The URL serves as id, title and address; no other feed metadata is known
                    // here.
                    item.putString("Id", feedUrl);
                    item.putString("Title", feedUrl);
                    item.putString("Url", feedUrl);
                    mFeeds.add(item);
                }
            }

            // Skip the first page when there is only one feed.
            if (mFeeds.size() == 1) {
                mSelectedFeed = mFeeds.get(0);
            }
        }
    }


    /**
     * Create the arguments of the first nested widget: FeedRecyclerFragment
     */
    private void createFeedRecyclerFragmentArgs() {
        mPages[0] = new Bundle();
        mPages[0].putParcelableArrayList("items", mFeeds);
        initFragmentArgs(mPages[0], FeedRecyclerFragment.class.getName());
    }


    /**
     * Create the arguments of the second nested widget: FeedItemRecyclerFragment
     */
    private void createFeedItemRecyclerFragmentArgs() {
        // This is null until a feed is selected.
        String feedUrl = mSelectedFeed == null ? null : mSelectedFeed.getString("Url");

        mPages[1] = new Bundle();
        mPages[1].putString("data_url", feedUrl);
        initFragmentArgs(mPages[1], FeedItemRecyclerFragment.class.getName());
    }


    /**
     * Create the arguments of the third nested widget: FeedItemFragment
     */
    private void createFeedItemArgs() {
        mPages[2] = new Bundle();
        // ARG_BUNDLE is the key BundleFragment reads its content from. It is null until an item is
        // selected.
        mPages[2].putBundle(BundleFragment.ARG_BUNDLE, mSelectedFeedItem);
        initFragmentArgs(mPages[2], getFeedItemFragmentClass().getName());
    }


    /**
     * Define arguments allowing FragmentUtil to instantiate a class.
     */
    private static void initFragmentArgs(Bundle args, String fragmentClassName) {
        // An unique name that will be used to save the state of the fragment navigation.
        args.putString("Id", fragmentClassName);

        // Define the class to instantiate.
        args.putString("Class", fragmentClassName);
    }


    /**
     * The displayed pages depend on the attributed value of the mFeeds and mSelectedFeed fields.
     */
    private void refreshDisplayedPages() {
        // The slot arguments are updated before filtering because shouldBeDisplayed inspects them.
        // Fragments that already exist also get the new values directly.
        updateFeedItemRecycler();
        updateFeedItem();

        // Generate the list of displayed pages.
        mDisplayedPages.clear();
        for (Bundle bundle : mPages) {
            // No app config or station is passed, so page rules may rely only on their own args.
            if (FragmentUtil.shouldBeDisplayed(getActivity(), bundle, null, null)) {
                mDisplayedPages.add(bundle);
            }
        }

        // Refresh displayed pages.
        setNestedWidgetBundleList(mDisplayedPages);
    }


    /**
     * Update the arguments of the second page
     */
    private void updateFeedItemRecycler() {
        String feedUrl = mSelectedFeed == null ? null : mSelectedFeed.getString("Url");
        mPages[1].putString("data_url", feedUrl);

        // Update the already instantiated FeedItemRecyclerFragment.
        FeedItemRecyclerFragment f = (FeedItemRecyclerFragment) findNestedWidget(mPages[1]);
        if (f != null) {
            f.setDataUrl(feedUrl);
        }
    }


    /**
     * Update the arguments of the FeedItemFragment (last page)
     */
    private void updateFeedItem() {
        mPages[2].putBundle(BundleFragment.ARG_BUNDLE, mSelectedFeedItem);

        // Update the already instantiated FeedItemFragment.
        FeedItemFragment f = (FeedItemFragment) findNestedWidget(mPages[2]);
        if (f != null) {
            f.setFeedItem(mSelectedFeedItem);
        }
    }


    protected void onNestedWidgetListChanged() {
    }


    protected void onNestedWidgetSelected(int position) {
    }
}
