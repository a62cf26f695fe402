/*
 * An alert with a single button that asks the system to uninstall this app and then closes the
 * host activity.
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
 * The app is discontinued: uninstall it, then leave.
 */
public class UninstallAppDialog extends DialogFragment {
    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.tritonApp_uninstallApp_title);
        builder.setMessage(R.string.tritonApp_uninstallApp_msg);
        builder.setPositiveButton(R.string.tritonApp_uninstallApp_uninstall, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // ACTION_DELETE with a package: URI of the app's own package opens the system
                // uninstall prompt for this app.
                startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + getActivity().getPackageName())));
                // The host is finished right after the prompt is started, so the user does not
                // return to it.
                getActivity().finish();
            }
        });
        return builder.create();
    }
}
