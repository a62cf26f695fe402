/*
 * Adapts a list of Bundles to a ListView where each row is either a section header, marked by
 * "BundleType" equal to ListSectionBundle.TAG, or an item. Subclasses build the item ViewHolder in
 * createItemViewHolder and may adjust it in onItemCreated. getView inflates a row only when no
 * recycled view is given, keeps its holder in the view tag, and always ends by passing the row's
 * Bundle to the holder's update. The bitmap cache and click listeners are copied into item holders
 * when they are created, so they only reach holders created after they are set.
 */
package com.brivalor.tritonapp.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.brivalor.tritonapp.app.ListSectionBundle;
import com.brivalor.tritonapp.graphics.BitmapCache;
import com.brivalor.tritonapp.viewholder.ListSectionViewHolder;
import com.brivalor.tritonapp.viewholder.ViewHolder;
import com.brivalor.util.Assert;
import com.brivalor.util.Log;

import java.util.ArrayList;

/**
 * Custom ArrayAdapter used to manage a collection of bundles.
 */
public abstract class BundleArrayAdapter extends ArrayAdapter<Bundle> {
    /**
     * Values returned by getItemViewType; ListView expects them below getViewTypeCount.
     */
    public static final int ROW_TYPE_ITEM = 0;
    public static final int ROW_TYPE_SECTION = 1;

    protected static final String TAG = Log.makeTag("BundleArrayAdapter");

    private BitmapCache mBitmapCache;
    private final LayoutInflater mInflater;
    private boolean mNpeEnabled;
    private View.OnClickListener mOnItemClickListener;
    private View.OnClickListener mOnItemShareClickListener;
    private final int mResource;
    private int mSectionResource;


    public BundleArrayAdapter(Context context, int resource, ArrayList<Bundle> objects) {
        super(context, resource, 0, objects);
        mResource = resource;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    @Override
    public int getItemViewType(int position) {
        Bundle item = getItem(position);
        String type = item.getString("BundleType");

        // Any Bundle without this exact type string, including one with no type at all, is treated
        // as an item.
        if (type != null && type.equals(ListSectionBundle.TAG)) {
            return ROW_TYPE_SECTION;
        }
        else {
            return ROW_TYPE_ITEM;
        }
    }


    @Override
    public int getViewTypeCount() {
        // With no section layout set only item rows are expected, so one view type is reported;
        // setSectionResource switches this to two.
        if (mSectionResource == 0) {
            return 1;
        }
        else {
            return 2;
        }

    }


    @Override
    public boolean isEnabled(int position) {
        // Section headers are reported as disabled, so they cannot be clicked or selected.
        int rowType = getItemViewType(position);
        if (rowType == ROW_TYPE_ITEM) {
            return true;
        }
        else {
            return false;
        }
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Bundle item = getItem(position);
        View view;
        ViewHolder viewHolder;

        if (convertView == null) {
            // View type
            int rowType = getItemViewType(position);

            switch (rowType) {

                case ROW_TYPE_SECTION:
                    // Requires setSectionResource to have been called with a real layout before
                    // section rows are shown.
                    view = mInflater.inflate(mSectionResource, parent, false);
                    viewHolder = new ListSectionViewHolder(view);
                    break;

                case ROW_TYPE_ITEM:
                    view = mInflater.inflate(mResource, parent, false);
                    viewHolder = createItemViewHolder(view);
                    // These values are read only here, so changing the cache or listeners later
                    // does not reach holders already created.
                    viewHolder.setBitmapCache(mBitmapCache);
                    viewHolder.setOnSelectClickListener(mOnItemClickListener);
                    viewHolder.setOnShareClickListener(mOnItemShareClickListener);

                    // Let this adapter customize the item view
                    onItemCreated(viewHolder);

                    break;

                default:
                    Assert.failUnhandledValue(TAG, rowType);
                    viewHolder = null;
                    view = null;
                    break;
            }

            // Storing the holder in the tag lets a recycled row reuse it without looking up its
            // child views again.
            view.setTag(viewHolder);
        }
        else {
            view = convertView;
            // ListView recycles a view only for a row of the same view type, so the stored holder
            // matches the row kind.
            viewHolder = (ViewHolder) view.getTag();
        }

        // Update the view holder
        viewHolder.update(item);

        return view;
    }


    @Override
    public long getItemId(int position) {
        // Returns the given position if no IdHash is stored in the bundle containing the item data.
        long itemId = position;

        // Has stable ID and within the bounds of the adapter
        if (hasStableIds() && position < getCount()) {
            Bundle dataBundle = getItem(position);
            itemId = dataBundle.getLong("IdHash", 0);

            // If no IdHash, returns the item position
            if (itemId == 0) {
                itemId = position;
            }
        }

        return itemId;
    }


    @Override
    public boolean hasStableIds() {
        // Stable IDs make ListView keep rows by the IDs from getItemId across data changes.
        return true;
    }


    /**
     * Override this method to create a ViewHolder specific to the implementing adapter.
     */
    protected abstract ViewHolder createItemViewHolder(View view);


    protected LayoutInflater getInflater() {
        return mInflater;
    }


    /**
     * Allows to override the view for the adapters extending this class.
     */
    protected void onItemCreated(ViewHolder viewHolder) {
    }


    /**
     * Shares the Bitmap cache with the item views.
     */
    public void setBitmapCache(BitmapCache cache) {
        // Taken by item holders created after this call.
        mBitmapCache = cache;
    }


    public boolean isNpeEnabled() {
        return mNpeEnabled;
    }


    /**
     * Only stores the flag; subclasses may override isNpeEnabled and ignore it, as SortAdapter
     * does.
     */
    public void setNpeEnabled(boolean enabled) {
        mNpeEnabled = enabled;
    }


    public void setSectionResource(int resource) {
        mSectionResource = resource;
    }


    public View.OnClickListener getOnItemClickListener() {
        return mOnItemClickListener;
    }


    public void setOnItemClickListener(View.OnClickListener onSelectClickListener) {
        mOnItemClickListener = onSelectClickListener;
    }


    public void setOnItemShareClickListener(View.OnClickListener onShareClickListener) {
        mOnItemShareClickListener = onShareClickListener;
    }
}
