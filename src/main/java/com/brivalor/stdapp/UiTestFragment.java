/*
 * Fragment that only inflates the stdapp_ui_test layout, without attaching it to the container,
 * and holds no other logic.
 */
package com.brivalor.stdapp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class UiTestFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.stdapp_ui_test, container, false);
    }
}
