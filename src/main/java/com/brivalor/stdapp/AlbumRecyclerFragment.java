/*
 * Binds the base album recycler to the stdapp list and item layouts, and names this package's
 * AlbumFragment as the album widget class.
 */
package com.brivalor.stdapp;

public class AlbumRecyclerFragment extends com.brivalor.tritonapp.media.AlbumRecyclerFragment {
    @Override
    public int getLayout() {
        return R.layout.stdapp_recycler_light;
    }

    @Override
    protected int getItemLayout() {
        return R.layout.stdapp_albumrecycler_item;
    }

    @Override
    public String getAlbumWidgetClass() {
        return AlbumFragment.class.getName();
    }
}
