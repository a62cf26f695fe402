package com.brivalor.tritonapp.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.DialogFragment;

/**
 * Dialog whose content is built by {@link #onCreateContentView(LayoutInflater)}, titled by {@link #getTitleResourceId()}.
 */
public abstract class TdDialogFragment extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getDialog() != null) {
            final int titleResId = getTitleResourceId();
            if (titleResId != 0)
                getDialog().setTitle(titleResId);
            else
                getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        return onCreateContentView(inflater);
    }


    public abstract View onCreateContentView(LayoutInflater inflater);


    /**
     * @return The title string resource, 0 for no title.
     */
    public abstract int getTitleResourceId();
}
