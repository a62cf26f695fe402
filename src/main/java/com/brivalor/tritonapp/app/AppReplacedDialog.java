/*
 * An alert with a single button that opens the store page of the package named by the "NewPackage"
 * argument and then closes the host activity. The argument is read only when the button is
 * pressed.
 */
package com.brivalor.tritonapp.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.brivalor.tritonapp.R;

/**
 * The app is replaced by the app of the "NewPackage" argument: install it, then leave.
 */
public class AppReplacedDialog extends DialogFragment {
    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.tritonApp_appReplaced_title);
        builder.setMessage(R.string.tritonApp_appReplaced_msg);
        builder.setPositiveButton(R.string.tritonApp_appReplaced_install, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The package name comes from the fragment's arguments, which must hold a
                // "NewPackage" string.
                final String newPackage = getArguments().getString("NewPackage");
                // The market scheme opens the store app on the details page of that package.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + newPackage)));
                // The host activity is finished right after the store is started, so the user does
                // not return to it.
                getActivity().finish();
            }
        });
        return builder.create();
    }
}
