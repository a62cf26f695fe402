/*
 * Supplies the light recycler layout and the image item layout to the same-named tritonapp
 * fragment it extends.
 */
package com.brivalor.stdapp;

public class ImageRecyclerFragment extends com.brivalor.tritonapp.ImageRecyclerFragment {
    @Override
    public int getLayout() {
        return R.layout.stdapp_recycler_light;
    }

    @Override
    protected int getItemLayout() {
        return R.layout.stdapp_imagerecycler_item;
    }
}
