/*
 * Specializes the shared media screen with its own layout, a favourite button that is hidden for
 * talk stations or when no bundle is set, and a share action shown in a dialog.
 */
package com.brivalor.stdapp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivalor.tritonapp.app.FragmentUtil;

public class MediaFragment extends com.brivalor.tritonapp.media.MediaFragment {
    private View mFavoriteButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.stdapp_media, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Looked up after the base setup; null when the layout lacks the button.
        mFavoriteButton = view.findViewById(R.id.tritonApp_mediaViewHolder_compoundButton_favorite);
    }

    @Override
    public void onDestroyView() {
        mFavoriteButton = null;
        super.onDestroyView();
    }

    @Override
    protected void onShareClick() {
        // Display the Share screen
        Bundle shareFragmentArgs = ShareFragment.createSharePlayedSongBundle(getBundle());
        FragmentUtil.showWidgetInDialog(this, shareFragmentArgs);

        MainActivity activity = (MainActivity) getActivity();
        if(activity != null) {
            activity.sendOnButtonClicked("Button Clicked", "Now Playing", "Share");
        }
    }

    @Override
    public void setBundle(Bundle bundle) {
        super.setBundle(bundle);
        if (mFavoriteButton != null) {
            // Example: a null bundle or a station with IsTalkRadio set to true hides the button;
            // otherwise it is shown.
            mFavoriteButton.setVisibility(bundle == null || isTalkStation() ? View.GONE : View.VISIBLE);
        }
    }

    private boolean isTalkStation() {
        MainActivity activity = (MainActivity) getActivity();
        Bundle station = activity == null ? null : activity.getStation();
        // False when detached, when there is no station, or when IsTalkRadio is missing.
        return station != null && station.getBoolean("IsTalkRadio");
    }
}
