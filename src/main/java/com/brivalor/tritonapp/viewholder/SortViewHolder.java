/*
 * Binds a sort-choice row. addResourceTextViewUpdater shows the bundle's Label entry in the label
 * text view, and the row's compound button is registered as its select button.
 */
package com.brivalor.tritonapp.viewholder;

import android.view.View;

import com.brivalor.tritonapp.R;

/**
 * Row of a sort list: SortBundle {Id, Label (string resource)}.
 */
public class SortViewHolder extends ViewHolder {

    public SortViewHolder(View rootView) {
        super(rootView);
    }


    @Override
    protected String makeTag() {
        return "SortViewHolder";
    }


    @Override
    protected void addViewUpdaters() {
        addResourceTextViewUpdater(R.id.tritonApp_sortViewHolder_textView_label, "Label");
        setSelectButtonId(R.id.tritonApp_sortViewHolder_compoundButton_select);
    }


    @Override
    protected void addNestedWidgets(View rootView) {
    }
}
