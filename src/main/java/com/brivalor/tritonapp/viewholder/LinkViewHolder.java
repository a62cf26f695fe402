/*
 * Binds a link row. Only the bundle's Label entry is shown, in the label text view, and the row's
 * compound button is registered as its select button; Id and Url are not displayed.
 */
package com.brivalor.tritonapp.viewholder;

import android.view.View;

import com.brivalor.tritonapp.R;

/**
 * Row of a link list: {Id, Label, Url}.
 */
public class LinkViewHolder extends ViewHolder {

    public LinkViewHolder(View rootView) {
        super(rootView);
    }


    @Override
    protected String makeTag() {
        return "LinkViewHolder";
    }


    @Override
    protected void addViewUpdaters() {
        addTextViewUpdater(R.id.tritonApp_linkViewHolder_textView_label, "Label");
        setSelectButtonId(R.id.tritonApp_linkViewHolder_compoundButton_select);
    }


    @Override
    protected void addNestedWidgets(View rootView) {
    }
}
