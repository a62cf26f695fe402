/*
 * Shows the privacy policy in a WebView inside an AlertDialog, loading a URL template from the
 * activity's app config with the current language code filled in. When the fragment arguments ask
 * for it, Accept stores the config's policy version in private shared preferences and calls back
 * the activity, and Decline finishes the activity. isPrivacyPolicyAccepted compares that stored
 * version with the current config version, so putting a new version in the config makes the policy
 * need accepting again. Links tapped inside the page open in an external viewer instead of the
 * dialog.
 */
package com.brivalor.tritonapp.about;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.brivalor.tritonapp.R;
import com.brivalor.tritonapp.app.ApplicationUtil;
import com.brivalor.tritonapp.app.MainActivity;
import com.brivalor.util.Log;

public class PrivacyPolicyDialog extends DialogFragment {
    /**
     * Argument key; when true in the fragment arguments, Accept and Decline buttons are added, and
     * when absent or false the dialog only displays the policy.
     */
    public static final String ARG_BOOL_DISPLAY_ACCEPT_DECLINE = "DisplayAcceptDecline";

    /**
     * Preference key for the last accepted version, kept in a preferences file named by TAG, so
     * the check and the Accept handler must keep using the same TAG.
     */
    private static final String PREFS_PRIVACY_POLICY_VERSION = "PrivacyPolicyVersion";
    private static final String TAG = Log.makeTag("PrivacyPolicyDialog");

    /**
     * Used to know if it's necessary to display the <PrivacyPolicyDialog> to the user.
     */
    public static boolean isPrivacyPolicyAccepted(MainActivity activity) {
        // A missing value means no version has ever been accepted.
        String privacyPolicyVersion = activity.getSharedPreferences(TAG, Context.MODE_PRIVATE).getString(PREFS_PRIVACY_POLICY_VERSION, null);

        if (privacyPolicyVersion == null) {
            return false;
        }
        else {
            String configVersion = activity.getAppConfig().getString("PrivacyPolicyVersion");
            // An empty or missing config version is compared as "unknown", the same substitute the
            // Accept handler saves; stored "unknown" with no config version gives true, stored "2"
            // with config "3" gives false.
            return privacyPolicyVersion.equals(TextUtils.isEmpty(configVersion) ? "unknown" : configVersion);
        }
    }


    /**
     * Adds the language code in the given URL.
     *
     * The URL must contain string formatting parameters such as the following: http://privacy.example/%1$s.xml
     */
    private String getLocalizedPrivacyPolicyUrl() {
        // Returns null when there is no config or no URL; a template such as .../%1$s.xml with a
        // French locale becomes .../fr.xml.
        MainActivity activity = (MainActivity) getActivity();
        Bundle cfg = activity.getAppConfig();
        if (cfg == null) {
            return null;
        }
        else {
            String privacyPolicyUrl = cfg.getString("PrivacyPolicyUrl");
            if (TextUtils.isEmpty(privacyPolicyUrl)) {
                return null;
            }
            else {
                // Add the current language code
                return String.format(privacyPolicyUrl, ApplicationUtil.getAppLocale(activity).getLanguage());
            }
        }
    }


    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MainActivity activity = (MainActivity) getActivity();
        String privacyPolicyUrl = getLocalizedPrivacyPolicyUrl();

        WebView webView = new WebView(activity);
        webView.loadUrl(privacyPolicyUrl);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                getActivity().startActivity(intent);
                return true;
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.tritonApp_privacyPolicy_label);
        builder.setView(webView);

        Bundle arguments = getArguments();
        if (arguments != null && arguments.getBoolean(ARG_BOOL_DISPLAY_ACCEPT_DECLINE)) {
            builder.setPositiveButton(R.string.tritonApp_common_accept, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The activity is fetched again at click time because the fragment may be
                    // detached by then.
                    MainActivity activity = (MainActivity) getActivity();
                    if (activity == null)
                        return;

                    // Replace null value
                    Bundle cfg = activity.getAppConfig();
                    String privacyPolicyVersion = (cfg != null) ? cfg.getString("PrivacyPolicyVersion") : null;

                    // Same "unknown" substitution as isPrivacyPolicyAccepted, so the saved value
                    // matches what that check compares against.
                    if (TextUtils.isEmpty(privacyPolicyVersion)) {
                        privacyPolicyVersion = "unknown";
                    }

                    // Save the version number that has been accepted
                    SharedPreferences prefs = activity.getSharedPreferences(TAG, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString(PREFS_PRIVACY_POLICY_VERSION, privacyPolicyVersion);
                    // apply writes to disk in the background but updates the in-memory preferences
                    // at once, so a check right after sees the new version.
                    editor.apply();

                    // Notify the activity
                    activity.onPrivacyPolicyAccepted();
                }
            });

            builder.setNegativeButton(R.string.tritonApp_common_decline, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Close the activity
                    Activity activity = getActivity();
                    if (activity != null) {
                        // Declining closes the host activity rather than just the dialog.
                        activity.finish();
                    }
                }
            });
        }

        return builder.create();
    }
}
