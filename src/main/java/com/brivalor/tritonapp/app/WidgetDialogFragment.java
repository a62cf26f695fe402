/*
 * A dialog that hosts one widget fragment, with the widget bundle as its arguments. It sets the
 * title from the "Label" resource, or drops the title bar when there is none. The widget is
 * created from the bundle's "Class" and added as a child fragment into a frame container. The
 * widget is added only on first creation.
 */
package com.brivalor.tritonapp.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.brivalor.tritonapp.R;

/**
 * Dialog showing a widget as child fragment; its arguments are the widget bundle ("Label" is the title).
 */
public class WidgetDialogFragment extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Bundle widgetBundle = getArguments();
        // getInt gives 0 when "Label" is missing, and 0 selects the title-less branch.
        final int labelResId = widgetBundle.getInt("Label");
        // getDialog is null when the fragment is used as an embedded fragment rather than a
        // dialog, so no title handling is done then.
        if (getDialog() != null) {
            if (labelResId != 0)
                getDialog().setTitle(labelResId);
            else
                getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        final FrameLayout widgetContainer = new FrameLayout(inflater.getContext());
        // The fixed id lets the child transaction find the container and lets the child fragment
        // manager restore the widget into it after recreation.
        widgetContainer.setId(R.id.tritonApp_widgetDialog_viewGroup_widget);

        // After recreation the child fragment manager restores the widget by itself; adding it
        // again would put two widgets in the container.
        if (savedInstanceState == null) {
            final Fragment widget = FragmentUtil.instantiateFromBundle(getActivity(), widgetBundle);
            // A class that cannot be instantiated gives null, and the dialog then shows an empty
            // frame.
            if (widget != null)
                getChildFragmentManager().beginTransaction().add(R.id.tritonApp_widgetDialog_viewGroup_widget, widget).commit();
        }
        return widgetContainer;
    }
}
