/*
 * Base fragment that holds one Bundle and renders it through a ViewHolder that the subclass
 * creates from the root view. onCreate reads the bundle stored under ARG_BUNDLE from saved state
 * and falls back to the arguments. onActivityCreated and setBundle push the bundle into the
 * holder, and onSaveInstanceState stores it again. The holder exists only from onViewCreated until
 * onDestroyView.
 */
package com.brivalor.tritonapp;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.brivalor.tritonapp.app.Widget;
import com.brivalor.tritonapp.viewholder.ViewHolder;

/**
 * Base class of a fragment that render the content of a bundle.
 */
public abstract class BundleFragment extends Fragment implements Widget {

    public static final String ARG_BUNDLE = "Bundle";

    private Bundle mBundle;
    private ViewHolder mViewHolder;


    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state takes priority over the arguments, so a bundle replaced through setBundle is
        // kept after recreation instead of reverting to the argument.
        if (savedInstanceState == null) {
            savedInstanceState = getArguments();
        }

        if (savedInstanceState != null) {
            mBundle = savedInstanceState.getBundle(ARG_BUNDLE);
        }
    }


    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mViewHolder = createViewHolder(view);
        // createViewHolder may return null; then no share listener is attached and
        // updateViewHolder skips rendering.
        if (mViewHolder != null) {
            mViewHolder.setOnShareClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BundleFragment.this.onShareClick();
                }
            });
        }
    }


    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        updateViewHolder();
    }


    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putBundle(ARG_BUNDLE, mBundle);
    }


    public void onDestroyView() {
        // Releasing and nulling the holder here means later setBundle calls only store the bundle
        // until a new view is created.
        if (mViewHolder != null) {
            mViewHolder.release();
            mViewHolder = null;
        }

        super.onDestroyView();
    }


    /**
     * The fragment is displayed only when its arguments contain a bundle.
     */
    @Override
    public boolean shouldBeDisplayed(Bundle appConfig, Bundle station, Bundle args) {
        return (args != null && args.getBundle(ARG_BUNDLE) != null);
    }


    public Bundle getBundle() {
        return mBundle;
    }


    public void setBundle(Bundle bundle) {
        mBundle = bundle;
        updateViewHolder();
    }


    public ViewHolder getViewHolder() {
        return mViewHolder;
    }


    protected void updateViewHolder() {
        if (mViewHolder != null) {
            mViewHolder.update(mBundle);
        }
    }


    protected abstract ViewHolder createViewHolder(View rootLayout);


    protected void onShareClick() {
    }
}
