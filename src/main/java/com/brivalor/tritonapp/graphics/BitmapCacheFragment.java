package com.brivalor.tritonapp.graphics;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.brivalor.util.Log;

/**
 * Retain fragment used to hold some data across device rotation.<br>
 * This fragment holds a {@link BitmapCache} in the public
 * {@link #mRetainedCache} field.
 */
public class BitmapCacheFragment extends Fragment {
    private static final String TAG = Log.makeTag("BitmapCacheFragment");
    public BitmapCache mRetainedCache;


    /**
     * Helper fragment search/creation method.
     */
    public static BitmapCacheFragment findOrCreateRetainFragment(FragmentManager fm) {
        // The fragment can be found by TAG only after its commit has run, and commit() runs later
        // on the main thread.
        BitmapCacheFragment fragment = (BitmapCacheFragment) fm.findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = new BitmapCacheFragment();
            fm.beginTransaction().add(fragment, TAG).commit();
        }

        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, and with it mRetainedCache, across configuration changes such as
        // rotation.
        setRetainInstance(true);
    }
}
