package com.brivalor.tritonapp.viewholder;

import android.view.View;

import com.brivalor.tritonapp.R;

/**
 * Menu row or pager header of a widget: widget bundle {Class, Label (string resource), Id}.
 */
public class WidgetViewHolder extends ViewHolder {

    public WidgetViewHolder(View rootView) {
        super(rootView);
    }


    @Override
    protected String makeTag() {
        return "WidgetViewHolder";
    }


    @Override
    protected void addViewUpdaters() {
        addResourceTextViewUpdater(R.id.tritonApp_widgetViewHolder_textView_label, "Label");
        setSelectButtonId(R.id.tritonApp_widgetViewHolder_compoundButton_select);
    }


    @Override
    protected void addNestedWidgets(View rootView) {
    }
}
