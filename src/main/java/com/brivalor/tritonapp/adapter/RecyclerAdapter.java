/*
 * Adapts a list of Bundles to a RecyclerView using one inflated layout for every row, with
 * subclasses supplying the holder through createViewHolder. Each new holder gets the bitmap cache,
 * the enhancer listener and a click handler that first updates the selection and then calls the
 * adapter's OnItemClickListener. Binding sets the holder's selected state from the selection mode
 * and the single selected Bundle, then passes it the row's Bundle. Stable IDs come from "IdHash"
 * in each Bundle, derived from its "Id" string on first request and written back into the Bundle.
 */
package com.brivalor.tritonapp.adapter;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.brivalor.tritonapp.data.TdBundle;
import com.brivalor.tritonapp.graphics.BitmapCache;
import com.brivalor.tritonapp.util.StringUtil;
import com.brivalor.tritonapp.viewholder.ViewHolder;
import com.brivalor.util.Assert;
import com.brivalor.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

public abstract class RecyclerAdapter<T extends ViewHolder> extends RecyclerView.Adapter<T> {
    public static final int SELECTION_MODE_NONE = 0;
    public static final int SELECTION_MODE_SINGLE = 1;

    protected final String TAG = Log.makeTag(getClass().getSimpleName());
    /**
     * A list passed to the constructor is kept as given, so later changes to it show up here and
     * still need a notify call.
     */
    private final ArrayList<Bundle> mItems;
    private final int mItemLayout;

    private BitmapCache mBitmapCache;
    private OnItemClickListener mOnItemClickListener;
    private int mSelectionMode = SELECTION_MODE_NONE;
    private Bundle mSelectedItem;
    private ViewHolder.EnhancerListener mViewHolderEnhancedListener;


    public RecyclerAdapter(int itemLayout, ArrayList<Bundle> items) {
        mItemLayout = itemLayout;
        // A null list becomes an empty one, so getItemCount returns 0 instead of failing.
        mItems = (items != null) ? items : new ArrayList<Bundle>();
        // Stable IDs require getItemId to give an ID for every item.
        setHasStableIds(true);
    }


    public RecyclerAdapter(int itemLayout, Bundle[] items) {
        mItemLayout = itemLayout;
        mItems = new ArrayList<>();
        setHasStableIds(true);

        // The array's elements are copied into a new list, so later changes to the array are not
        // seen.
        if (items != null && items.length > 0) {
            Collections.addAll(mItems, items);
        }

    }


    @Override
    public T onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(mItemLayout, parent, false);
        // The cache and enhancer listener are taken as they are now; setting them later only
        // affects holders created afterwards.
        final T viewHolder = createViewHolder(v);

        // Bitmap cache shared with the view holders
        viewHolder.setBitmapCache(mBitmapCache);

        // Used for advanced ViewHolder view creation
        viewHolder.setEnhancerListener(mViewHolderEnhancedListener);

        // On item selected
        viewHolder.setOnSelectClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the Bundle the holder shows at click time, since the same holder is
                // rebound to other positions.
                Bundle dataBundle = viewHolder.getBundle();
                RecyclerAdapter.this.selectItem(dataBundle);

                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(viewHolder);
                }
            }
        });

        return viewHolder;
    }


    @Override
    public void onBindViewHolder(final T viewHolder, int position) {
        Bundle dataBundle = mItems.get(position);

        // Without selection every bound holder is cleared, so a recycled holder does not keep an
        // old highlight.
        if (mSelectionMode == SELECTION_MODE_NONE) {
            viewHolder.setSelected(false);
        }
        else {
            // Item selected State
            viewHolder.setSelected(RecyclerAdapter.this.isSelected(dataBundle));
        }

        // Update data
        viewHolder.update(dataBundle);
    }


    @Override
    public int getItemCount() {
        return mItems.size();
    }


    @Override
    public long getItemId(int position) {
        Bundle bundle = mItems.get(position);

        // Hash presumed already computed
        long id = bundle.getLong("IdHash", -1L);

        // -1 marks a Bundle with no stored ID; once computed, the ID is written back so later
        // calls return it directly.
        if (id == -1L) {
            String idStr = bundle.getString("Id");
            if (TextUtils.isEmpty(idStr)) {
                // With no Id, a random value is used and stored in the Bundle so the same Bundle
                // keeps that ID afterwards.
                Assert.fail(TAG, "RecyclerAdapter supports only items containing an ID.");

                // Create fake ID
                id = new Random().nextLong();
            }
            else {
                id = StringUtil.hash(idStr);
            }

            // The idHash is stored the first time of first use
            bundle.putLong("IdHash", id);
        }

        return id;
    }


    public abstract T createViewHolder(View itemView);


    /**
     * Shares the Bitmap cache with the item views.
     */
    public void setBitmapCache(BitmapCache cache) {
        mBitmapCache = cache;
    }


    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }


    public void setEnhancerListener(ViewHolder.EnhancerListener listener) {
        mViewHolderEnhancedListener = listener;
    }


    public boolean isSelected(Bundle item) {
        // Selection is compared with TdBundle.equals, not by object identity.
        return TdBundle.equals(getSelectedItem(), item);
    }


    public Bundle getSelectedItem() {
        return mSelectedItem;
    }


    /**
     * Defines the item selection mode.
     *
     * @param selectionMode SELECTION_MODE_NONE      No item selection (default)
     *                      SELECTION_MODE_SINGLE    Only one item can be selected
     */
    public void setSelectionMode(int selectionMode) {
        // Ignore if there is no mode change
        if (mSelectionMode != selectionMode) {
            // Switching to single mode starts with nothing selected; switching back to none drops
            // the selection and redraws every row.
            mSelectionMode = selectionMode;

            // -- Selection changed --

            if (mSelectionMode == SELECTION_MODE_NONE) {
                // Remove the selected item
                mSelectedItem = null;

                // Update the list
                notifyDataSetChanged();
            }
        }
    }


    public void clearSelection() {
        // Has an effect only in single mode, because selectItem ignores other modes.
        selectItem(null);
    }


    public void selectItem(Bundle item) {
        // If selection is enabled
        if (mSelectionMode == SELECTION_MODE_SINGLE) {
            // Update only if there is a selection change
            if (!TdBundle.equals(mSelectedItem, item)) {
                // Rebinding all rows updates both the old and the new highlight; in none mode
                // clicks leave the selection unchanged but still reach the listener.
                mSelectedItem = item;

                // Update the list
                notifyDataSetChanged();
            }
        }
    }


    /**
     * Called after a row click has updated the selection, with the clicked holder.
     */
    public interface OnItemClickListener {
        void onItemClick(ViewHolder viewHolder);
    }
}
