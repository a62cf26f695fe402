/*
 * Shows a list of image Bundles through an ImageAdapter. A tapped image opens in an
 * ImageViewerWidget dialog, which receives the whole list and the tapped position so that paging
 * starts on that image.
 */
package com.brivalor.tritonapp;

import android.os.Bundle;
import android.text.TextUtils;

import com.brivalor.tritonapp.adapter.ImageAdapter;
import com.brivalor.tritonapp.adapter.RecyclerAdapter;
import com.brivalor.tritonapp.app.FragmentUtil;
import com.brivalor.tritonapp.viewholder.ViewHolder;

import java.util.ArrayList;

public abstract class ImageRecyclerFragment extends RecyclerFragment
{
    public static final String ARG_IMAGEBUNDLES = "items";

    //-------------------------------------------------------------------------
    @Override
    protected RecyclerAdapter<?> createAdapter()
    {
        ImageAdapter adapter = new ImageAdapter(getItemLayout(), getItems());
        adapter.setNpeEnabled(true);
        return adapter;
    }


    //-------------------------------------------------------------------------
    @Override
    public void onItemClick(ViewHolder viewHolder)
    {
        // The holder's position indexes into getItems(), the same list handed to the viewer, so
        // the selected index lines up with the viewer's pages.
        int itemIndex = viewHolder.getPosition();
        showImageViewerDialog(itemIndex);
    }


    //-------------------------------------------------------------------------
    @Override
    public boolean shouldBeDisplayed(Bundle appConfig, Bundle station, Bundle widgetBundle)
    {
        if(widgetBundle != null) {
            ArrayList<Bundle> images = widgetBundle.getParcelableArrayList(ARG_IMAGEBUNDLES);
            String dataUrl = widgetBundle.getString(ARG_DATA_URL);

            // Shown only with more than one image or a non-empty data URL: two images give true,
            // one image and no URL give false, and no images but a URL give true.
            return (images != null && images.size() > 1) || !TextUtils.isEmpty(dataUrl);
        }

        return false;
    }


    //-------------------------------------------------------------------------
    protected void showImageViewerDialog(int itemIndex)
    {
        Bundle args = new Bundle();
        // Passes the widget class name together with the exact keys ImageViewerWidget.onCreate
        // reads back for the list and the start index.
        args.putString("Class", ImageViewerWidget.class.getName());
        args.putInt(ImageViewerWidget.ARG_INT_SELECTED_IDX, itemIndex);
        args.putParcelableArrayList(ImageViewerWidget.ARG_ARRAYLIST_IMAGEBUNDLE, getItems());

        FragmentUtil.showWidgetInDialog(this, args);
    }
}
