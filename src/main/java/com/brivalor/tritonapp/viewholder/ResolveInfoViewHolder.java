/*
 * Binds a share-target row. A custom ViewUpdater draws the app icon and label of the ResolveInfo
 * stored in the row bundle, and the row's compound button is registered as its select button.
 */
package com.brivalor.tritonapp.viewholder;

import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivalor.tritonapp.R;

/**
 * Row of the share list: {Id (package), ResolveInfo}.
 */
public class ResolveInfoViewHolder extends ViewHolder {

    public ResolveInfoViewHolder(View rootView) {
        super(rootView);
    }


    @Override
    protected String makeTag() {
        return "ResolveInfoViewHolder";
    }


    @Override
    protected void addViewUpdaters() {
        final View icon = mRootView.findViewById(R.id.tritonApp_resolveInfoViewHolder_imageView_icon);
        final View label = mRootView.findViewById(R.id.tritonApp_resolveInfoViewHolder_textView_label);
        // Either view may be missing from a layout. The updater is skipped only when both are
        // missing, and a single missing one stays null and is ignored in update. The casts require
        // the found views to be an ImageView and a TextView.
        if (icon != null || label != null)
            addViewUpdater(new ResolveInfoViewUpdater(mRootView, (ImageView) icon, (TextView) label));

        setSelectButtonId(R.id.tritonApp_resolveInfoViewHolder_compoundButton_select);
    }


    @Override
    protected void addNestedWidgets(View rootView) {
    }


    private static class ResolveInfoViewUpdater extends ViewUpdater<View> {
        private final ImageView mIcon;
        private final TextView mLabel;

        ResolveInfoViewUpdater(View rootView, ImageView icon, TextView label) {
            super(rootView);
            mIcon = icon;
            mLabel = label;
        }

        @Override
        public void update(Bundle bundle) {
            // A null bundle or a missing ResolveInfo entry clears both the icon and the label, so
            // a reused row shows no stale app.
            final ResolveInfo resolveInfo = (bundle == null) ? null : (ResolveInfo) bundle.getParcelable("ResolveInfo");
            // loadIcon and loadLabel resolve through the PackageManager of the updater's context,
            // on the calling thread.
            final PackageManager pm = getContext().getPackageManager();

            if (mIcon != null)
                mIcon.setImageDrawable(resolveInfo == null ? null : resolveInfo.loadIcon(pm));
            if (mLabel != null)
                mLabel.setText(resolveInfo == null ? null : resolveInfo.loadLabel(pm));
        }
    }
}
