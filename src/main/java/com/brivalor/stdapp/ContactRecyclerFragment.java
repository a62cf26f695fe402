/*
 * Binds the base contact list to the stdapp list and item layouts and to the label used for the
 * support e-mail entry.
 */
package com.brivalor.stdapp;

public class ContactRecyclerFragment extends com.brivalor.tritonapp.ContactRecyclerFragment {
    @Override
    public int getLayout() {
        return R.layout.stdapp_recycler_light;
    }

    @Override
    protected int getItemLayout() {
        return R.layout.stdapp_mainmenu_item_station_link;
    }

    @Override
    public int getSupportEmailLabelId() {
        return R.string.tritonApp_contacts_supportEmail_label;
    }
}
