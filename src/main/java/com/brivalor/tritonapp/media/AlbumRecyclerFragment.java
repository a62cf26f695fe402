package com.brivalor.tritonapp.media;

import android.os.Bundle;

import com.brivalor.tritonapp.R;
import com.brivalor.tritonapp.RecyclerFragment;
import com.brivalor.tritonapp.adapter.RecyclerAdapter;
import com.brivalor.tritonapp.app.FragmentUtil;
import com.brivalor.tritonapp.viewholder.ViewHolder;

/**
 * List of albums. A click opens the album widget named by the subclass in a dialog.
 */
public abstract class AlbumRecyclerFragment extends RecyclerFragment  {

    public static final String ARG_ALBUMS = "items";


    /**
     * Creates the album adapter with NPE enabled.
     */
    @Override
    protected RecyclerAdapter<?> createAdapter() {
        AlbumAdapter adapter = new AlbumAdapter(getItemLayout(), getItems());
        // Album holders are created with the enhancer enabled.
        adapter.setNpeEnabled(true);
        return adapter;
    }


    /**
     * An album of the list have been selected.
     *
     * @param viewHolder Reference to the view holder of the selected item.
     */
    @Override
    public void onItemClick(ViewHolder viewHolder) {
        showAlbumDialog(viewHolder.getBundle());
    }


    private void showAlbumDialog(Bundle albumBundle) {

        // Create the widget fragment instance
        Bundle args = new Bundle();
        args.putString("Class", getAlbumWidgetClass());
        // The album goes in under AlbumFragment's argument key.
        args.putBundle(AlbumFragment.ARG_ALBUM, albumBundle);
        args.putInt("Label", R.string.tritonApp_album_label);

        // The arguments are normalized before the dialog widget is built from them.
        FragmentUtil.normalize(getActivity(), args);
        FragmentUtil.showWidgetInDialog(this, args);
    }


    public abstract String getAlbumWidgetClass();
}
