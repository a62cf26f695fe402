/*
 * Recycler adapter for album items that builds each row as an AlbumViewHolder, handing it the NPE
 * flag and the share click listener held here; both setters must run before rows are built,
 * because each value is read only when a holder is created.
 */
package com.brivalor.tritonapp.media;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.brivalor.tritonapp.adapter.RecyclerAdapter;

import java.util.ArrayList;

public class AlbumAdapter extends RecyclerAdapter<AlbumViewHolder> {

    private boolean mNpeEnabled;
    private View.OnClickListener mShareClickListener;

    public AlbumAdapter(int itemLayout, ArrayList<Bundle> items) {
        super(itemLayout, items);
    }


    @Override
    public AlbumViewHolder createViewHolder(View itemView) {
        // The flag is copied into the holder at construction, so a later setNpeEnabled call leaves
        // existing rows unchanged.
        return new AlbumViewHolder(itemView, mNpeEnabled);
    }

    @Override
    public AlbumViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        AlbumViewHolder viewHolder = super.onCreateViewHolder(parent, viewType);
        viewHolder.setOnShareClickListener(mShareClickListener);
        return viewHolder;
    }

    public void setNpeEnabled(boolean npeEnabled) {
        mNpeEnabled = npeEnabled;
    }

    public void setOnShareClickListener(View.OnClickListener onShareClickListener) {
        mShareClickListener = onShareClickListener;
    }
}
