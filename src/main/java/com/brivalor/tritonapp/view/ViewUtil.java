/*
 * Static helper that hides the soft keyboard for an activity's window, doing nothing for a null
 * activity.
 */
package com.brivalor.tritonapp.view;

import android.app.Activity;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;

public class ViewUtil {

    public static void hideKeyboard(Activity activity) {

        if(activity != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            // HIDE_NOT_ALWAYS keeps a keyboard that was shown with SHOW_FORCED.
            inputMethodManager.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
