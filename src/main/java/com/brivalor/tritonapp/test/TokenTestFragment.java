package com.brivalor.tritonapp.test;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.brivalor.tritonapp.R;

/**
 * Debug screen of the token test. Nothing in the app says what the token is, so the screen only
 * shows its label.
 */
public class TokenTestFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tritonapp_tokentest, container, false);
    }
}
