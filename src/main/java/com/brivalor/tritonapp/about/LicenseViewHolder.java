/*
 * View holder for one license row: it fills the library names and the raw-resource license text
 * from the item bundle and adds a scroll view updater.
 */
package com.brivalor.tritonapp.about;

import android.view.View;

import com.brivalor.tritonapp.R;
import com.brivalor.tritonapp.viewholder.ViewHolder;

public class LicenseViewHolder extends ViewHolder {
    public LicenseViewHolder(View view) {
        super(view);
    }

    protected String makeTag() {
        return "LicenseViewHolder";
    }

    protected void addViewUpdaters() {
        addTextViewUpdater(R.id.tritonApp_licenseViewHolder_textView_libs, LicenseBundle.STR_LIBS);
        addRawTextViewUpdater(R.id.tritonApp_licenseViewHolder_textView_description, LicenseBundle.INT_RAW_RESID);
        addScrollViewUpdater(R.id.tritonApp_licenseViewHolder_scrollView);
    }

    /**
     * License rows contain no nested widgets.
     */
    protected void addNestedWidgets(View view) {
    }
}
