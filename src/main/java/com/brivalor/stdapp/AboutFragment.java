/*
 * The stdapp about screen, built on the base about fragment. It supplies its own layout, always
 * reports itself as displayable, and lists the licenses of the bundled libraries. The share-app
 * button opens the share widget in a dialog and then reports the click to the host activity.
 */
package com.brivalor.stdapp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivalor.tritonapp.about.LicenseBundle;
import com.brivalor.tritonapp.app.FragmentUtil;
import com.brivalor.tritonapp.app.Widget;

import java.util.ArrayList;

public class AboutFragment extends com.brivalor.tritonapp.about.AboutFragment implements Widget {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment framework attaches the returned
        // view to the container itself; attaching it here as well would add it twice.
        return inflater.inflate(R.layout.stdapp_about, container, false);
    }

    /**
     * About is a main widget (MainActivity.getMainWidget) and always has something to show.
     */
    @Override
    public boolean shouldBeDisplayed(Bundle appConfig, Bundle station, Bundle widgetBundle) {
        return true;
    }

    /**
     * One entry per open-source library shipped with the app.
     */
    @Override
    protected ArrayList<Bundle> createLicenses() {
        ArrayList<Bundle> licenses = new ArrayList<>();
        // The AndroidX entries all point at the same raw license text, but each is its own Bundle,
        // so each library gets its own row.
        licenses.add(createLicense("AndroidX AppCompat", R.raw.stdapp_license_androidx));
        licenses.add(createLicense("AndroidX DrawerLayout", R.raw.stdapp_license_androidx));
        licenses.add(createLicense("AndroidX LocalBroadcastManager", R.raw.stdapp_license_androidx));
        licenses.add(createLicense("AndroidX MediaRouter", R.raw.stdapp_license_androidx));
        licenses.add(createLicense("AndroidX RecyclerView", R.raw.stdapp_license_androidx));
        licenses.add(createLicense("AndroidX SwipeRefreshLayout", R.raw.stdapp_license_androidx));
        licenses.add(createLicense("AndroidX ViewPager", R.raw.stdapp_license_androidx));
        licenses.add(createLicense("HTTP Response Cache", R.raw.stdapp_license_httpresponsecache));
        return licenses;
    }

    /**
     * The library name is used both as the entry id and as its label, so ids stay distinct only
     * while the names passed in differ.
     */
    private static Bundle createLicense(String libraries, int rawResId) {
        Bundle license = new Bundle();
        license.putString(LicenseBundle.STR_ID, libraries);
        license.putString(LicenseBundle.STR_LIBS, libraries);
        license.putInt(LicenseBundle.INT_RAW_RESID, rawResId);
        return license;
    }

    @Override
    protected void onShareAppClick() {
        // The dialog is opened before the analytics event is sent; showWidgetInDialog does nothing
        // by itself when the fragment has no activity.
        FragmentUtil.showWidgetInDialog(this, ShareFragment.createShareAppBundle());

        // The cast assumes the host is MainActivity; any other host would throw ClassCastException
        // here.
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.sendOnButtonClicked("Button Clicked", "Application", "Share");
        }
    }
}
