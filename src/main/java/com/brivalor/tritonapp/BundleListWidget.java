/*
 * Shows a list of Bundle items in a fragment-based list widget. The items come from arguments,
 * saved state, setItems/addItem, or an asynchronous Parser pointed at a data URL. Raw items live
 * in mItems. refreshList sorts them when both a comparator and a sort bundle exist, then rebuilds
 * mItemsWithSections, the list the adapter actually displays, inserting a header bundle wherever
 * the section label changes. All positions handled here (clicks, selection, removal) index
 * mItemsWithSections, not mItems. The adapter is created and loading starts in onActivityCreated,
 * after onCreate has restored the items; onDestroyView releases the parser.
 */
package com.brivalor.tritonapp;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.brivalor.tritonapp.adapter.BundleArrayAdapter;
import com.brivalor.tritonapp.app.ListSectionBundle;
import com.brivalor.tritonapp.app.ListWidget;
import com.brivalor.tritonapp.app.MainActivity;
import com.brivalor.tritonapp.data.SortBundle;
import com.brivalor.tritonapp.data.TdBundle;
import com.brivalor.tritonapp.parser.Parser;
import com.brivalor.tritonapp.viewholder.ViewHolder;
import com.brivalor.util.Assert;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

public abstract class BundleListWidget extends ListWidget {
    /**
     * Implemented by a parent fragment to receive row selections; onAttach picks the listener up
     * only from the parent fragment.
     */
    public interface OnListItemSelectedListener {
        void onListItemSelected(BundleListWidget widget, Bundle bundle, int position);
    }


    public static final String ARG_BUNDLE_SELECTED_ITEM = "SelectedItem";
    public static final String ARG_ITEMS = "Bundles";
    public static final String ARG_SORTBUNDLE = "SortBundle";
    public static final String ARG_STR_DATA_URL = "DataUrl";
    public static final String ARG_STR_SELECTED_ITEM_ID = "SelectedItemId";
    /**
     * Items in sorted order but without section headers; non-null from onCreate onward and saved
     * across recreation.
     */
    private ArrayList<Bundle> mItems;
    /**
     * Display list handed to the adapter by reference, so refreshList clears and refills it in
     * place rather than replacing it.
     */
    private final ArrayList<Bundle> mItemsWithSections = new ArrayList<>();
    private OnListItemSelectedListener mListItemSelectedListener;
    private Parser mDataParser;
    private String mDataUrl;
    private TdBundle.Comparator mComparator;
    private Bundle mSortBundle;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Item ids handed to the comparator before each sort; subclasses refresh them in
     * updateOnTopItemIds.
     */
    private HashSet<String> mOnTopItemIds;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Saved state takes precedence; the arguments are read only on first creation, so items
        // restored from state win over the declared ones.
        if (savedInstanceState == null)
            savedInstanceState = getArguments();
        
        if (savedInstanceState != null) {
            mItems = savedInstanceState.getParcelableArrayList(ARG_ITEMS);
            mDataUrl = savedInstanceState.getString(ARG_STR_DATA_URL);
            mSortBundle = savedInstanceState.getBundle(ARG_SORTBUNDLE);
        }

        // Guarantees a list for the rest of the class, which reads mItems without null checks.
        if (mItems == null)
            mItems = new ArrayList<>();
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        
        final Fragment parentFragment = this.getParentFragment();
        if (parentFragment instanceof OnListItemSelectedListener)
            mListItemSelectedListener = (OnListItemSelectedListener) parentFragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);

        // The swipe layout is optional; without it pull-to-refresh is simply unavailable.
        mSwipeRefreshLayout = view.findViewById(R.id.tritonApp_listWidget_swipeRefreshLayout);
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setOnRefreshListener(
                    new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            refreshListData();
                        }
                    }
            );
        }

        updateListChoiceMode();
        
        return view;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Created before the first refreshList below so the initial items can already be sorted.
        mComparator = createListComparator();

        // Create adapter
        final BundleArrayAdapter adapter = createBundleArrayAdapter(getActivity(), getItemLayout(), mItemsWithSections);
        // Assumes the host activity is MainActivity; any other host fails here with a
        // ClassCastException.
        adapter.setBitmapCache(((MainActivity) getActivity()).getBitmapCache());
        adapter.setSectionResource(getListSectionLayoutId());
        this.setListAdapter(adapter);


        // Click and share listeners
        adapter.setOnItemClickListener(createItemClickListener());
        adapter.setOnItemShareClickListener(createShareClickListener());

        // DataParser
        Assert.assertNull(mDataParser);
        // Expects no parser left over from an earlier view, since onDestroyView releases it and
        // sets the field to null; results arrive through mParserListener.
        mDataParser = createListDataParser(this.getActivity());
        if (mDataParser != null)
            mDataParser.setParserListener(mParserListener);

        // Items already known from arguments or saved state are shown without a fetch; otherwise
        // refreshListData either starts parsing or clears the list, which also turns the loading
        // indicator off.
        if (mItems.isEmpty())
            refreshListData();
        else {
            refreshList();
            setListLoading(false);
        }

        // Set initial selection
        initSelection(savedInstanceState);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // mItems is saved in its current sorted order, so onCreate can restore it without a fetch.
        outState.putParcelableArrayList(ARG_ITEMS, this.mItems);
        outState.putString(ARG_STR_DATA_URL, this.mDataUrl);
        outState.putBundle(ARG_SORTBUNDLE, this.mSortBundle);
    }


    @Override
    public void onDestroyView() {
        // The parser is released with the view, so a recreated view gets a fresh one from
        // createListDataParser.
        final Parser dataParser = this.mDataParser;
        if (dataParser != null) {
            dataParser.release();
            mDataParser = null;
        }

        // Dropping the reference makes setListLoading skip the spinner while no view exists.
        mSwipeRefreshLayout = null;

        super.onDestroyView();
    }


    @Override
    public void onDetach() {
        mListItemSelectedListener = null;
        super.onDetach();
    }


    @Override
    public boolean shouldBeDisplayed(Bundle appConfig, Bundle station,
                                     Bundle declarationBundle) {

        if (declarationBundle != null) {
            ArrayList<Bundle> bundleList = declarationBundle.getParcelableArrayList(BundleListWidget.ARG_ITEMS);
            String dataUrl = declarationBundle.getString(BundleListWidget.ARG_STR_DATA_URL);

            // Example: a declaration with an empty item list but a data URL is displayed, while
            // one with neither, or no declaration at all, is not.
            return (bundleList != null && !bundleList.isEmpty()) || !TextUtils.isEmpty(dataUrl);
        }

        return false;
    }


    @Override
    public void onListItemClick(AbsListView listView, View view, int position, long id) {
        // The position counts section header rows, so it indexes mItemsWithSections; a header
        // click passes the header bundle.
        onListItemClick(listView, view, position, mItemsWithSections.get(position));
    }


    @Override
    public void setListLoading(boolean show) {
        super.setListLoading(show);

        if (mSwipeRefreshLayout != null)
            mSwipeRefreshLayout.setRefreshing(show);
    }


    /**
     * Copies the given entries, so later changes to the caller's list do not affect mItems; null
     * empties the list. It also ends the loading state, which is why the parse-failure path and
     * the nothing-to-fetch path of refreshListData go through here.
     */
    public void setItems(ArrayList<Bundle> bundleItems) {

        this.mItems.clear();
        if (bundleItems != null) {
            this.mItems.addAll(bundleItems);
        }

        refreshList();
        setListLoading(false);
    }


    public void addItem(Bundle itemBundle) {
        if (mItems != null && itemBundle != null) {
            // Appended unsorted; refreshList re-sorts only when a comparator and a sort bundle are
            // both set.
            mItems.add(itemBundle);
            refreshList();
        }
    }


    public void removeItem(Bundle itemBundle) {
        if (mItems != null && itemBundle != null) {
            // Matches by instance, then by "Id", so a different Bundle with the same Id removes
            // the stored bundle found at that display index.
            int itemIdx = getListItemIdx(itemBundle);
            if (itemIdx != -1) {
                // The index points into the list with sections, so remove the matching instance
                mItems.remove(mItemsWithSections.get(itemIdx));
                refreshList();
            }
        }
    }


    public boolean hasSections() {
        // Subclasses opt into section headers by returning a non-zero layout id from
        // getListSectionLayoutId.
        return (getListSectionLayoutId() != 0);
    }


    public HashSet<String> getOnTopItemIds () {
        return mOnTopItemIds;
    }


    public void setOnTopItemIds (HashSet<String> onTopItemIds) {
        this.mOnTopItemIds = onTopItemIds;
    }


    public void updateOnTopItemIds () {
        // override me
    }


    protected TdBundle.Comparator createListComparator() {
        return null;
    }


    protected void initListComparator(TdBundle.Comparator comparator) {
        if (comparator != null) {
            // The comparator is reconfigured before every sort, so it sees the current sort bundle
            // and the ids set by updateOnTopItemIds.
            comparator.setSortBundle(mSortBundle);
            comparator.setOnTopItemIds(getOnTopItemIds());
        }
    }


    public void refreshList() {
        // Sort items
        mItemsWithSections.clear();
        // Called before sorting, so initListComparator hands the comparator up-to-date ids.
        updateOnTopItemIds();

        if (mComparator != null && mSortBundle != null) {
            initListComparator(mComparator);
            // Sorts mItems in place, so getItems and saved state reflect the sorted order
            // afterwards.
            Collections.sort(mItems, mComparator);
        }

        if (hasSections()) {
            String prevSectionLabel = null;

            for (Bundle itemBundle : mItems) {
                final String sectionLabel = getItemSectionLabel(itemBundle);
                // A header is added only when the label differs from the last header. A null label
                // adds none and leaves the item under the previous header. Example: labels X, X,
                // null, X, Y give [header X, item, item, item, item, header Y, item].
                if (sectionLabel != null && !sectionLabel.equals(prevSectionLabel)) {
                    final Bundle sectionBundle = new Bundle();
                    // The header text goes under "Text1" and is then normalized by
                    // ListSectionBundle.
                    sectionBundle.putString("Text1", sectionLabel);
                    ListSectionBundle.normalize(sectionBundle);
                    mItemsWithSections.add(sectionBundle);
                    prevSectionLabel = sectionLabel;
                }
                mItemsWithSections.add(itemBundle);
            }
        } else {
            mItemsWithSections.addAll(mItems);
        }

        final BundleArrayAdapter adapter = getBundleArrayAdapter();
        // Null until onActivityCreated installs the adapter, since items can be set before then.
        if (adapter != null)
            adapter.notifyDataSetChanged();

        updateListChoiceMode();
    }


    public Bundle getSortBundle() {
        return mSortBundle;
    }


    public void sortList(Bundle sortBundle) {
        // Equal sort settings skip the re-sort and the rebuild.
        if (!SortBundle.equals(mSortBundle, sortBundle)) {
            mSortBundle = sortBundle;
            refreshList();
        }
    }


    public BundleArrayAdapter getBundleArrayAdapter() {
        return (BundleArrayAdapter) getListAdapter();
    }


    protected abstract BundleArrayAdapter createBundleArrayAdapter(
            Context context, int layoutId, ArrayList<Bundle> items);


    protected Parser createListDataParser(Context context) {
        return null;
    }


    protected String getItemSectionLabel(Bundle itemBundle) {
        return null;
    }


    protected int getListSectionLayoutId() {
        return 0;
    }


    public void onListItemClick(AbsListView listView, View view, int position, Bundle bundle) {
        // Selections are reported only when a listener is attached and the list allows choices.
        if (mListItemSelectedListener != null &&
                getListChoiceMode() != AbsListView.CHOICE_MODE_NONE)
            mListItemSelectedListener.onListItemSelected(this, bundle, position);
    }


    public void onListItemShareClick(AbsListView listView, View view, int position, Bundle bundle) {
        // Override me
    }


    /**
     * Fetches the list data from the data URL, or clears the items when there is nothing to fetch.
     */
    protected void refreshListData() {
        // The URL is set again on each refresh, so a changed mDataUrl is picked up; with no parser
        // or no URL the list is cleared instead.
        if (mDataParser != null && !TextUtils.isEmpty(mDataUrl)) {
            mDataParser.setUrl(mDataUrl);
            mDataParser.parseAsync();
        } else {
            setItems(null);
        }
    }


    public void onListDataParseSuccess(Parser parser) {
        // Override me
    }


    public void onListDataParseFailed(Parser parser, int errorCode) {
        // Override me
    }


    public void onListDataParseCancelled(Parser parser) {
        // Override me
    }


    public ArrayList<Bundle> getItems() {
        return mItems;
    }


    /**
     * Both selection setters resolve to a display index, so -1 is passed on when nothing matches.
     */
    public final void setSelectedItem(Bundle itemBundle) {
        setListSelectedIdx(getListItemIdx(itemBundle));
    }


    public final void setSelectedItem(String itemId) {
        setListSelectedIdx(getListItemIdxFromId(itemId));
    }


    private View.OnClickListener createItemClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final AbsListView listView = getAbsListView();
                if (listView != null) {
                    final int itemIdx = getListItemIdx(view);
                    // Re-dispatches a click on a view inside a row as a click on the row root,
                    // using the display index as both position and id.
                    listView.performItemClick(getListItemRoot(view), itemIdx, itemIdx);
                }
            }
        };
    }


    private View.OnClickListener createShareClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final AbsListView listView = getAbsListView();
                if (listView != null) {
                    final int itemIdx = getListItemIdx(view);
                    // Resolves the row's bundle from the display list, header rows included,
                    // before passing it on.
                    final Bundle itemBundle = mItemsWithSections.get(itemIdx);
                    onListItemShareClick(listView, view, itemIdx, itemBundle);
                }
            }
        };
    }


    /**
     * Applies the selection declared in the arguments only on first creation, and only if items
     * are already present. Items that arrive later from the parser get no selection here. A
     * selected-item bundle takes priority over a selected-item id.
     */
    private void initSelection(Bundle savedInstanceState) {
        final Bundle widgetArgs = getArguments();

        // Set initial selection
        if (widgetArgs != null && savedInstanceState == null && !mItems.isEmpty()) {

            // By bundle
            final Bundle selectedItemBundle = widgetArgs.getBundle(ARG_BUNDLE_SELECTED_ITEM);
            if (selectedItemBundle != null) {
                setSelectedItem(selectedItemBundle);
                return;
            }

            // By id
            final String selectedItemId = widgetArgs.getString(ARG_STR_SELECTED_ITEM_ID);
            if (!TextUtils.isEmpty(selectedItemId)) {
                setSelectedItem(selectedItemId);
                return;
            }

            // By index
            final int initialSelectedItemIdx = widgetArgs.getInt(ARG_STR_SELECTED_ITEM_ID, -1);
            if (initialSelectedItemIdx != -1)
                setListSelectedIdx(initialSelectedItemIdx);
        }
    }


    private int getListItemIdx(View view) {
        return getListItemIdx(getListItem(view));
    }


    private static Bundle getListItem(View view) {
        Bundle result = null;

        if (view != null) {
            try {
                // The row's bundle comes from the ViewHolder stored as the view tag; a tag of
                // another type goes to Assert.fail, and the result stays null if that returns.
                final ViewHolder viewHolder = (ViewHolder) view.getTag();
                if (viewHolder != null) {
                    result = viewHolder.getBundle();
                }
            } catch (ClassCastException e) {
                Assert.fail("BundleListWidget", e);
            }
        }

        return result;
    }


    private static View getListItemRoot(View view) {
        if (view == null) {
            return null;
        } else {
            final ViewParent parent = view.getParent();
            // Walks up until it reaches the direct child of an AbsListView, i.e. the row view;
            // with no such ancestor the walk reaches a null parent and returns null.
            if (parent instanceof AbsListView) {
                return view;
            } else {
                return getListItemRoot((View) parent);
            }
        }
    }


    protected void updateListChoiceMode() {
        // Single choice is set only when a parent listener exists; otherwise the mode is left as
        // it is, and onListItemClick stays silent while that mode is CHOICE_MODE_NONE.
        if (mListItemSelectedListener != null)
            setListChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
    }


    /**
     * Identity is tried first; only if no displayed bundle is the same instance does it fall back
     * to the first row whose "Id" matches.
     */
    private int getListItemIdx(Bundle itemBundle) {
        if (itemBundle == null)
            return -1;

        // By instance
        final int listSize = mItemsWithSections.size();
        for (int i = 0; i < listSize; ++i) {
            if (mItemsWithSections.get(i) == itemBundle)
                return i;
        }

        // By Id
        return getListItemIdxFromId(itemBundle.getString("Id"));
    }


    private int getListItemIdxFromId(String itemId) {
        if (itemId == null)
            return -1;

        // By Id
        for (int i = 0, listSize = mItemsWithSections.size(); i < listSize; ++i) {
            final Bundle itemBundle = mItemsWithSections.get(i);
            // Null entries are skipped and the first match wins, so duplicate ids resolve to the
            // earliest row.
            if (itemBundle != null && itemId.equals(itemBundle.getString("Id")))
                return i;
        }

        return -1;
    }


    private final Parser.ParserListener mParserListener = new Parser.ParserListener() {
        @Override
        public void onParseSuccess(Parser parser) {
            // Success only forwards to the hook; the parsed items reach the list only if a
            // subclass passes them to setItems.
            onListDataParseSuccess(parser);
        }

        @Override
        public void onParseFailed(Parser parser, int errorCode) {
            // Clears the items, which also ends the loading indicator, before the subclass hook
            // runs.
            setItems(null);
            onListDataParseFailed(parser, errorCode);
        }

        @Override
        public void onParseCancelled(Parser parser) {
            onListDataParseCancelled(parser);
        }
    };
}
