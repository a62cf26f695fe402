/*
 * Builds image rows for a RecyclerAdapter, binding each ImageViewHolder to the image view in the
 * given layout and passing it the current NPE flag.
 */
package com.brivalor.tritonapp.adapter;

import android.os.Bundle;
import android.view.View;

import com.brivalor.tritonapp.R;
import com.brivalor.tritonapp.graphics.ImageViewHolder;

import java.util.ArrayList;

public class ImageAdapter extends RecyclerAdapter<ImageViewHolder> {
    private boolean mNpeEnabled;

    public ImageAdapter(int imageLayout, ArrayList<Bundle> items) {
        super(imageLayout, items);
    }


    @Override
    public ImageViewHolder createViewHolder(View itemView) {
        return new ImageViewHolder(itemView, R.id.tritonApp_imageViewHolder_imageView, mNpeEnabled);
    }


    /**
     * The flag is read when a holder is created, so it only affects holders created after this
     * call.
     */
    public void setNpeEnabled(boolean enabled) {
        mNpeEnabled = enabled;
    }
}
