package com.brivalor.tritonapp.app;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.brivalor.util.Assert;
import com.brivalor.util.Log;

/**
 * Helpers for the widget bundles: {Class, Label, Id} plus the arguments of the widget.
 */
public abstract class FragmentUtil {
    private static final String TAG = Log.makeTag("FragmentUtil");


    /**
     * Give the widget bundle an "Id" when it has none: its class name, unique in a widget list.
     */
    public static void normalize(Context context, Bundle widgetBundle) {
        if (TextUtils.isEmpty(widgetBundle.getString("Id")))
            widgetBundle.putString("Id", widgetBundle.getString("Class"));
    }


    /**
     * Create the fragment named by "Class", with the widget bundle as arguments.
     * @return The fragment, or null on failure.
     */
    public static Fragment instantiateFromBundle(Context context, Bundle widgetBundle) {
        try {
            return Fragment.instantiate(context, widgetBundle.getString("Class"), widgetBundle);
        }
        catch (RuntimeException e) {
            Assert.fail(TAG, e);
            return null;
        }
    }


    /**
     * A fragment that is not a {@link Widget} is always displayed.
     */
    public static boolean shouldBeDisplayed(Fragment fragment, Bundle appConfig, Bundle station, Bundle widgetBundle) {
        if (fragment == null)
            return false;
        if (fragment instanceof Widget)
            return ((Widget) fragment).shouldBeDisplayed(appConfig, station, widgetBundle);
        return true;
    }


    public static boolean shouldBeDisplayed(Context context, Bundle widgetBundle, Bundle appConfig, Bundle station) {
        return shouldBeDisplayed(instantiateFromBundle(context, widgetBundle), appConfig, station, widgetBundle);
    }


    /**
     * Show the widget in a {@link WidgetDialogFragment} of the activity.
     */
    public static void showWidgetInDialog(Fragment caller, Bundle widgetBundle) {
        final FragmentActivity activity = caller.getActivity();
        if (activity == null)
            return;

        normalize(activity, widgetBundle);
        final WidgetDialogFragment dialog = new WidgetDialogFragment();
        dialog.setArguments(widgetBundle);
        dialog.show(activity.getSupportFragmentManager(), widgetBundle.getString("Id"));
    }
}
