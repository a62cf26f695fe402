/*
 * Fills defaults into a parsed app configuration bundle. A launcher image, support email,
 * analytics ID, privacy policy URL and privacy policy version are added only where the parsed data
 * lacks them, so readers of those keys find a value.
 */
package com.brivalor.tritonapp.app;

import android.os.Bundle;
import android.text.TextUtils;

import com.brivalor.tritonapp.data.TdBundle;
import com.brivalor.tritonapp.graphics.ImageBundle;

/**
 * Holds the key names under which the parser stores app-level settings, plus the fallback values
 * that normalize applies.
 */
public abstract class AppConfigBundle extends TdBundle {
    public static final String BOOL_UNINSTALL_APP = "ForceAppUninstall";
    public static final String INT_MIN_VERSION_CODE = "MinVersionCode";
    public static final String STR_APP_REPLACED = "AppReplaced";
    public static final String STR_DEFAULT_STATIONS_SORTING = "DefaultStationsSorting";
    public static final String STR_PACKAGE = "Package";
    public static final String STR_STORE_ID = "StoreId";
    public static final String STR_STORE_URL = "StoreUrl";
    public static final String STATIONBUNDLE_DEFAULT = "DefaultStation";
    public static final String ARRAYLIST_STATIONBUNDLE = "Stations";
    public static final String STR_PRIVACY_POLICY_VERSION = "PrivacyPolicyVersion";
    public static final String STR_PRIVACY_POLICY_URL = "PrivacyPolicyUrl";
    public static final String STR_GOOGLE_ANALYTICS_ID = "GoogleAnalyticsID";
    public static final String STR_SUPPORT_EMAIL = "SupportEmail";
    public static final String IMAGEBUNDLE = "Image";
    public static final String NIELSENBUNDLE = "Nielsen";
    public static final String BOOL_SHOW_PLAYER_CTRL_COVER_ART = "ShowCoverArtInPlayerCtrl";
    public static final String BOOL_DISABLE_EXOPLAYER = "DisableExoPlayer";

    // Data when the server-side config is missing
    public static final String DEFAULT_PRIVACY_POLICY_VERSION = "unknown";
    /**
     * Stored as is, with its %s format slot still unfilled.
     */
    private static final String DEFAULT_PRIVACY_POLICY_URL = "https://media.apps.example/privacy_policy/privacy_policy_%s.html";
    private static final String DEFAULT_GOOGLE_ANALYTICS_ID = "UA-XXXXXXXX-X";
    private static final String DEFAULT_SUPPORT_EMAIL = "support@apps.example";
    private static final String DEFAULT_IMAGE_URL = "https://apps.example/android/config/StdApp/res/ic_launcher.png";


    /**
     * Changes the bundle in place; existing non-empty values are never replaced, and keys not
     * listed here are left untouched.
     */
    public static void normalize(Bundle bundle) {
        if (!bundle.containsKey(IMAGEBUNDLE)) {
            // Builds a one-variant image bundle holding only a Url entry and adds it through
            // ImageBundle.addImageVariant.
            Bundle imageBundle = new Bundle();
            Bundle imageVariant = new Bundle();

            imageVariant.putString("Url", DEFAULT_IMAGE_URL);
            ImageBundle.addImageVariant(imageBundle, imageVariant);
            bundle.putBundle(IMAGEBUNDLE, imageBundle);
        }

        // TextUtils.isEmpty treats both a missing key (null) and an empty string as absent.
        if (TextUtils.isEmpty(bundle.getString(STR_SUPPORT_EMAIL))) {
            bundle.putString(STR_SUPPORT_EMAIL, DEFAULT_SUPPORT_EMAIL);
        }

        if (TextUtils.isEmpty(bundle.getString(STR_GOOGLE_ANALYTICS_ID))) {
            bundle.putString(STR_GOOGLE_ANALYTICS_ID, DEFAULT_GOOGLE_ANALYTICS_ID);
        }

        // Uses containsKey, unlike the string checks around it, so a key that is present with an
        // empty or null value is kept.
        if (!bundle.containsKey(STR_PRIVACY_POLICY_URL)) {
            bundle.putString(STR_PRIVACY_POLICY_URL, DEFAULT_PRIVACY_POLICY_URL);
        }

        if (TextUtils.isEmpty(bundle.getString(STR_PRIVACY_POLICY_VERSION))) {
            bundle.putString(STR_PRIVACY_POLICY_VERSION, DEFAULT_PRIVACY_POLICY_VERSION);
        }
    }
}
