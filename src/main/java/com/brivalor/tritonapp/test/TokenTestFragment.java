package com.brivalor.tritonapp.test;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.brivalor.tritonapp.R;
import com.google.firebase.iid.FirebaseInstanceId;

/**
 * Debug screen of the token test: shows the app's push token, read when the screen opens.
 */
public class TokenTestFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tritonapp_tokentest, container, false);

        TextView tokenTextView = view.findViewById(R.id.tritonApp_tokenTest_textView_token);
        // Read once per view, so a token issued later shows only when the screen is opened again.
        tokenTextView.setText(FirebaseInstanceId.getInstance().getToken());

        return view;
    }
}
