/*
 * Binds a list section row by showing the bundle's Text1 entry in its one text view, with no
 * select button and no nested widgets.
 */
package com.brivalor.tritonapp.viewholder;

import android.view.View;

import com.brivalor.tritonapp.R;

/**
 * Section row of a list: {Text1}.
 */
public class ListSectionViewHolder extends ViewHolder {

    public ListSectionViewHolder(View rootView) {
        super(rootView);
    }


    @Override
    protected String makeTag() {
        return "ListSectionViewHolder";
    }


    @Override
    protected void addViewUpdaters() {
        addTextViewUpdater(R.id.tritonApp_listSectionViewHolder_textView_text1, "Text1");
    }


    @Override
    protected void addNestedWidgets(View rootView) {
    }
}
