/*
 * Shows a two-button dialog that records the user's Google Analytics choice. Accepting stores an
 * opt-out of false and declining stores true, both through GoogleAnalyticsTracker's static saver,
 * which sets the SDK flag at once and persists it for later launches; the dialog then closes
 * itself.
 */
package com.brivalor.tritonapp.tracking;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.brivalor.tritonapp.R;

/**
 * DialogFragment that allow the user to disable Google Analytics reporting.
 */
public class GoogleAnalyticsOptOutDialog extends DialogFragment {
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Google Analytics");
        builder.setMessage(R.string.tritonApp_main_google_analytics_optout_message);

        builder.setPositiveButton(R.string.tritonApp_common_accept, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Accept means reporting stays on, so the stored opt-out value is false.
                saveGoogleAnalyticsPreference(false);
                dismiss();
            }
        });

        builder.setNegativeButton(R.string.tritonApp_common_decline, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                saveGoogleAnalyticsPreference(true);
                dismiss();
            }
        });

        return builder.create();
    }


    private void saveGoogleAnalyticsPreference(boolean optOut) {
        // getActivity() is the context for both the SDK instance and the shared preferences file.
        GoogleAnalyticsTracker.saveGoogleAnalyticsPreference(getActivity(), optOut);
    }
}
