/*
 * List fragment for open-source licenses; its adapter is built over the same item list that the
 * base class fills from arguments.
 */
package com.brivalor.tritonapp.about;

import com.brivalor.tritonapp.R;
import com.brivalor.tritonapp.RecyclerFragment;
import com.brivalor.tritonapp.adapter.LicenseAdapter;
import com.brivalor.tritonapp.adapter.RecyclerAdapter;

public class LicenseRecyclerFragment extends RecyclerFragment {
    /**
     * This key equals the base class's ARG_ITEMS.
     */
    public static final String ARG_LICENSES = "items";

    protected RecyclerAdapter<?> createAdapter() {
        return new LicenseAdapter(getItemLayout(), getItems());
    }

    public int getLayout() {
        return R.layout.tritonapp_licenselist;
    }

    protected int getItemLayout() {
        return R.layout.tritonapp_licenselist_item;
    }
}
