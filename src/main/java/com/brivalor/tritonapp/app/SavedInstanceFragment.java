package com.brivalor.tritonapp.app;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.brivalor.util.Log;

/**
 * Keeps the activity's saved state out of the system bundle (avoids TransactionTooLargeException).
 * The state is kept in memory until the activity is created again; it is dropped when the activity finishes.
 */
public class SavedInstanceFragment extends Fragment {
    private static final String TAG = Log.makeTag("SavedInstanceFragment");
    private static Bundle sData;


    /**
     * May be called before the activity's super.onCreate(): the fragment is then only added
     * on a later call, once the FragmentManager has a host (commitAllowingStateLoss drops it before).
     */
    public static SavedInstanceFragment getInstance(FragmentManager fragmentManager) {
        SavedInstanceFragment fragment = (SavedInstanceFragment) fragmentManager.findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = new SavedInstanceFragment();
            fragmentManager.beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
        }
        return fragment;
    }


    public SavedInstanceFragment pushData(Bundle data) {
        sData = data;
        return this;
    }


    /**
     * @return The pushed state, or null; the state is forgotten.
     */
    public Bundle popData() {
        final Bundle data = sData;
        sData = null;
        return data;
    }


    @Override
    public void onDestroy() {
        final FragmentActivity activity = getActivity();
        if (activity != null && activity.isFinishing())
            sData = null;
        super.onDestroy();
    }
}
