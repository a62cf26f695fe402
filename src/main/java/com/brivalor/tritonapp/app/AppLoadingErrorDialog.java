/*
 * Builds an alert dialog from the splash error strings with one button that finishes the hosting
 * activity.
 */
package com.brivalor.tritonapp.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.brivalor.tritonapp.R;

public class AppLoadingErrorDialog extends DialogFragment {
    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.tritonApp_splash_errorAppConfigTitle);
        builder.setMessage(R.string.tritonApp_splash_errorMsg);
        builder.setPositiveButton(R.string.tritonApp_splash_exit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The only button ends the hosting activity instead of just dismissing the dialog.
                getActivity().finish();
            }
        });
        return builder.create();
    }


}
