/*
 * Base fragment that shows a list of item Bundles in a RecyclerView and switches between a loading
 * view, an empty view and the list. Items come from its arguments or saved state, or from a Parser
 * that a subclass may supply and point at the data URL. onCreate restores items, onCreateView
 * finds the views and starts in the loading state, and onActivityCreated builds the adapter and
 * parser and then either fetches data or shows the restored items. Parser callbacks first run the
 * subclass hooks and then end the loading state.
 */
package com.brivalor.tritonapp;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.brivalor.tritonapp.adapter.RecyclerAdapter;
import com.brivalor.tritonapp.app.MainActivity;
import com.brivalor.tritonapp.app.Widget;
import com.brivalor.tritonapp.parser.Parser;
import com.brivalor.tritonapp.viewholder.ViewHolder;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Subclasses supply the adapter and layouts, and they may also supply a parser and a layout
 * manager.
 */
public abstract class RecyclerFragment extends Fragment implements Widget, RecyclerAdapter.OnItemClickListener {
    /**
     * These keys serve both the fragment arguments and the saved instance state, so onCreate can
     * read either one the same way.
     */
    public static final String ARG_DATA_URL = "data_url";
    public static final String ARG_ITEMS = "items";
    public static final String ARG_SELECTED_ITEM = "selected_item";
    private RecyclerAdapter<?> mAdapter;
    private String mDataUrl;
    private View mEmptyView;
    private Animation mHideAnimation;
    private Bundle mInitialSelectedItem;
    /**
     * The adapter gets this list instance, so setItems and the parse-failure path change it in
     * place rather than replacing it.
     */
    protected ArrayList<Bundle> mItems;
    private boolean mLoading;
    private View mLoadingView;
    private OnItemClickListener mOnItemClickListener;
    private Parser mParser;
    private RecyclerView mRecyclerView;
    private Animation mShowAnimation;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mItems = new ArrayList<>();
        // On a first creation there is no saved state, so the arguments act as the starting state.
        if (savedInstanceState == null) {
            savedInstanceState = getArguments();
        }
        if (savedInstanceState != null) {
            mDataUrl = savedInstanceState.getString(ARG_DATA_URL);
            mInitialSelectedItem = savedInstanceState.getBundle(ARG_SELECTED_ITEM);
            ArrayList<Bundle> items = savedInstanceState.getParcelableArrayList(ARG_ITEMS);
            // Items are copied one by one into mItems so that the list instance handed to the
            // adapter stays the same.
            if (items != null && !items.isEmpty()) {
                Iterator<Bundle> it = items.iterator();
                while (it.hasNext()) {
                    mItems.add(it.next());
                }
            }
        }
    }

    /**
     * A parent fragment that implements OnItemClickListener is registered automatically when this
     * fragment is attached.
     */
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof OnItemClickListener) {
            setOnItemClickListener((OnItemClickListener) parentFragment);
        }
    }

    public void onDetach() {
        // The listener is cleared only if it is the parent fragment, so a listener set by other
        // code survives detach.
        if (this.mOnItemClickListener == getParentFragment()) {
            this.mOnItemClickListener = null;
        }
        super.onDetach();
    }

    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle bundle) {
        View view = layoutInflater.inflate(getLayout(), container, false);
        this.mEmptyView = view.findViewById(R.id.tritonApp_recyclerFragment_view_empty);
        this.mLoadingView = view.findViewById(R.id.tritonApp_recyclerFragment_view_loading);
        this.mRecyclerView = view.findViewById(R.id.tritonApp_recyclerFragment_recyclerView);
        // The swipe layout is optional; when it is there, a pull re-runs the same fetch as
        // requestItemsUpdate.
        this.mSwipeRefreshLayout = view.findViewById(R.id.tritonApp_listWidget_swipeRefreshLayout);
        if (this.mSwipeRefreshLayout != null) {
            this.mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                public void onRefresh() {
                    RecyclerFragment.this.requestItemsUpdate();
                }
            });
        }
        // The fragment starts in the loading state, and onActivityCreated later decides whether to
        // fetch data or show the restored items.
        setLoading(true);
        return view;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.mAdapter = createAdapter();
        // The host activity must be MainActivity, which supplies the bitmap cache.
        this.mAdapter.setBitmapCache(((MainActivity) getActivity()).getBitmapCache());
        this.mAdapter.setOnItemClickListener(this);
        // The animations are only loaded here, so the setLoading call in the first onCreateView
        // switches views without animating, because the animation fields are still null.
        this.mShowAnimation = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
        this.mHideAnimation = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out);
        if (this.mRecyclerView != null) {
            RecyclerView.LayoutManager layoutManager = createLayoutManager();
            this.mRecyclerView.setLayoutManager(layoutManager);
            this.mRecyclerView.setAdapter(this.mAdapter);
        }
        this.mParser = createParser(getActivity());
        if (this.mParser != null) {
            this.mParser.setParserListener(new Parser.ParserListener() {
                public void onParseSuccess(Parser parser) {
                    RecyclerFragment.this.onDataParseSuccess(parser);
                    RecyclerFragment.this.setLoading(false);
                }

                public void onParseFailed(Parser parser, int errorCode) {
                    RecyclerFragment.this.onDataParseFailed(parser, errorCode);
                    // On failure the items are cleared and the adapter is refreshed, so
                    // setLoading(false) then shows the empty view.
                    RecyclerFragment.this.mItems.clear();
                    RecyclerFragment.this.mAdapter.notifyDataSetChanged();
                    RecyclerFragment.this.setLoading(false);
                }

                public void onParseCancelled(Parser parser) {
                    RecyclerFragment.this.onDataParseCancelled(parser);
                    RecyclerFragment.this.setLoading(false);
                }
            });
        }
        // With no restored items a fetch starts; otherwise the saved or argument selection is
        // restored and the list is shown at once.
        if (this.mItems.isEmpty()) {
            requestItemsUpdate();
        } else {
            this.mAdapter.selectItem(this.mInitialSelectedItem);
            setLoading(false);
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The same keys that onCreate reads are written here, so a recreated fragment can skip the
        // fetch.
        outState.putParcelableArrayList(ARG_ITEMS, this.mItems);
        outState.putString(ARG_DATA_URL, this.mDataUrl);
        // The adapter is null if onActivityCreated never ran, and in that case no selection is
        // saved.
        if (this.mAdapter != null) {
            outState.putBundle(ARG_SELECTED_ITEM, this.mAdapter.getSelectedItem());
        }
    }

    public void onDestroyView() {
        // The parser and view references are dropped with the view, and the next onActivityCreated
        // builds a new parser.
        if (this.mParser != null) {
            this.mParser.release();
            this.mParser = null;
        }
        this.mEmptyView = null;
        this.mLoadingView = null;
        this.mSwipeRefreshLayout = null;
        this.mRecyclerView = null;
        super.onDestroyView();
    }

    public boolean shouldBeDisplayed(Bundle config, Bundle station, Bundle extras) {
        // The fragment is shown when extras has a non-empty items list, or otherwise a non-empty
        // data URL. For example, an empty list plus a URL gives true, and null extras give false.
        if (extras != null) {
            return (extras.getParcelableArrayList(ARG_ITEMS) == null || extras.getParcelableArrayList(ARG_ITEMS).isEmpty()) ? !TextUtils.isEmpty(extras.getString(ARG_DATA_URL)) : true;
        } else {
            return false;
        }
    }

    public void onItemClick(ViewHolder viewHolder) {
        if (this.mOnItemClickListener != null) {
            // The fragment passes itself along so that one listener can tell several fragments
            // apart.
            this.mOnItemClickListener.onItemClick(this, viewHolder);
        }
    }

    protected abstract RecyclerAdapter<?> createAdapter();

    /**
     * By default there is no parser, so requestItemsUpdate only shows the loading view and items
     * must arrive through setItems.
     */
    protected Parser createParser(Context context) {
        return null;
    }

    public RecyclerView getRecyclerView() {
        return this.mRecyclerView;
    }

    protected abstract int getItemLayout();

    protected abstract int getLayout();

    /**
     * These hooks run before the loading state ends, so a subclass can fill the items first (for
     * example through setItems).
     */
    public void onDataParseCancelled(Parser parser) {
    }

    public void onDataParseFailed(Parser parser, int errorType) {
    }

    public void onDataParseSuccess(Parser parser) {
    }

    public void setDataUrl(String dataUrl) {
        // The fetch runs again only when the URL really changes; TextUtils.equals treats two nulls
        // as equal.
        if (!TextUtils.equals(this.mDataUrl, dataUrl)) {
            this.mDataUrl = dataUrl;
            requestItemsUpdate();
        }
    }

    public void requestItemsUpdate() {
        // Loading is shown even when there is no parser; it stays until setItems or a parse
        // callback turns it off.
        setLoading(true);
        if (this.mParser != null) {
            this.mParser.setUrl(this.mDataUrl);
            this.mParser.parseAsync();
        }
    }

    /**
     * Only one of the loading, empty and list views is shown at a time. When loading is off, an
     * empty mItems shows the empty view instead of the list.
     */
    public void setLoading(boolean loading) {
        this.mLoading = loading;
        if (this.mLoading) {
            hideView(this.mRecyclerView);
            hideView(this.mEmptyView);
            showView(this.mLoadingView);
        } else {
            hideView(this.mLoadingView);
            if (this.mItems.isEmpty()) {
                hideView(this.mRecyclerView);
                showView(this.mEmptyView);
            } else {
                hideView(this.mEmptyView);
                showView(this.mRecyclerView);
            }
        }
        // The refresh spinner is stopped only when loading ends; while loading, the spinner is
        // left as it is.
        if (this. mSwipeRefreshLayout != null && !this.mLoading) {
            this.mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    public boolean isLoading() {
        return this.mLoading;
    }

    public RecyclerAdapter<?> getAdapter() {
        return this.mAdapter;
    }

    public ArrayList<Bundle> getItems() {
        return this.mItems;
    }

    public void setItems(ArrayList<Bundle> items) {
        // Before onActivityCreated creates the adapter this call does nothing, so items passed
        // that early are dropped.
        if (this.mAdapter != null) {
            // The selection is cleared first because the old selection may not match the new
            // items.
            this.mAdapter.clearSelection();
            this.mItems.clear();
            if (items != null) {
                Iterator<Bundle> it = items.iterator();
                while (it.hasNext()) {
                    this.mItems.add(it.next());
                }
            }
            this.mAdapter.notifyDataSetChanged();
            setLoading(false);
        }
    }

    protected RecyclerView.LayoutManager createLayoutManager() {
        return new LinearLayoutManager(getActivity());
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

    private void showView(View view) {
        // A view that is already visible is skipped, so the fade-in does not replay.
        if (view != null && view.getVisibility() != View.VISIBLE) {
            if (this.mShowAnimation != null) {
                view.startAnimation(this.mShowAnimation);
            }
            view.setVisibility(View.VISIBLE);
        }
    }

    private void hideView(View view) {
        // INVISIBLE rather than GONE keeps the view's layout space while it is hidden.
        if (view != null && view.getVisibility() != View.INVISIBLE) {
            if (this.mHideAnimation != null) {
                view.startAnimation(this.mHideAnimation);
            }
            view.setVisibility(View.INVISIBLE);
        }
    }



    /**
     * Callers get the fragment that raised a click together with the clicked holder.
     */
    public interface OnItemClickListener {
        void onItemClick(RecyclerFragment recyclerFragment, ViewHolder viewHolder);
    }
}
