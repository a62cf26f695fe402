/*
 * Checks the app's version code against the config's minimum. It also provides an alert whose
 * single button opens this app's store page and then closes the host activity.
 */
package com.brivalor.tritonapp.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.brivalor.tritonapp.R;

/**
 * The app is older than the config's minimum version: update it, then leave.
 */
public class UpdateAppDialog extends DialogFragment {
    /**
     * @return false when the app's version code is below the config's "MinVersionCode" (0 when missing)
     */
    @SuppressWarnings("deprecation")
    public static boolean isAppUpToDate(MainActivity activity) {
        // getInt gives 0 when the key is missing, so every app passes the check.
        final int minVersionCode = activity.getAppConfig().getInt(AppConfigBundle.INT_MIN_VERSION_CODE);
        try {
            // Uses the deprecated int versionCode, hence the suppression. For example, a version
            // code of 41 against a minimum of 42 returns false.
            return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode >= minVersionCode;
        }
        catch (PackageManager.NameNotFoundException e) {
            // If the app's own package cannot be found, it counts as up to date.
            return true;
        }
    }


    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.tritonApp_updateApp_title);
        builder.setMessage(R.string.tritonApp_updateApp_msg);
        builder.setPositiveButton(R.string.tritonApp_updateApp_update, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Opens this app's own store page through the market scheme built by
                // ApplicationUtil.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ApplicationUtil.getGooglePlayAppUrl(getActivity()))));
                getActivity().finish();
            }
        });
        return builder.create();
    }
}
