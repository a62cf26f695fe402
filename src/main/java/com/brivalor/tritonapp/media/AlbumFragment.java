/*
 * Shows one album bundle through an AlbumViewHolder and hosts a child track-list widget fed from
 * the album's "Tracks" list. The widget is created and added only on first creation, and its
 * fragment tag is saved and restored so it can be found again after re-creation. The fragment
 * listens to the view holder's enhancer, and after each successful or failed enhancement pushes
 * the album's current track list into the widget; cancellation changes nothing.
 */
package com.brivalor.tritonapp.media;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.brivalor.tritonapp.BundleFragment;
import com.brivalor.tritonapp.R;
import com.brivalor.tritonapp.app.FragmentUtil;
import com.brivalor.tritonapp.viewholder.ViewHolder;
import com.brivalor.util.Assert;

import java.util.ArrayList;

public abstract class AlbumFragment extends BundleFragment implements ViewHolder.EnhancerListener {

    public    static final String ARG_ALBUM = "Bundle";
    private   static final String SAVE_STR_TRACKLISTWIDGET_TAG = "TrackListWidgetTag";
    private String mTrackListWidgetId;


    protected abstract Class<? extends TrackListWidget> getTrackListWidgetClass();


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // On re-creation the child fragment manager restores the widget itself, so only its tag is
        // recovered; adding it again here would add a second copy.
        if (savedInstanceState == null) {
            // First creation
            TrackListWidget trackListWidget = createTrackListWidget();
            if (trackListWidget != null) {
                // The widget's "Id" argument becomes its fragment tag, which getTrackListWidget
                // later uses to look it up.
                mTrackListWidgetId = trackListWidget.getArguments().getString("Id");
                Assert.assertNotNull(mTrackListWidgetId);

                FragmentManager fm = getChildFragmentManager();
                FragmentTransaction transaction = fm.beginTransaction();
                transaction.add(R.id.tritonApp_album_viewGroup_trackList, trackListWidget, mTrackListWidgetId);
                transaction.commit();
            }
        } else {
            // Re-creation
            mTrackListWidgetId = savedInstanceState.getString(SAVE_STR_TRACKLISTWIDGET_TAG);
        }
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Set the listener to update the Tracks list when the npe enhance the album.
        AlbumViewHolder albumViewHolder = getAlbumViewHolder();
        if (albumViewHolder != null) {
            // Without this registration the track list keeps the tracks it was first built with.
            albumViewHolder.setEnhancerListener(this);
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(SAVE_STR_TRACKLISTWIDGET_TAG, mTrackListWidgetId);
    }


    @Override
    protected ViewHolder createViewHolder(View rootView) {
        // Enhancement is always on for the album detail view, while AlbumAdapter takes the flag
        // from a setter.
        return new AlbumViewHolder(rootView, true);
    }


    @Override
    public void onEnhancerSuccess(ViewHolder viewHolder) {
        updateTrackListWidget();
    }


    @Override
    public void onEnhancerFailed(ViewHolder viewHolder, int npeError) {
        updateTrackListWidget();
    }


    @Override
    public void onEnhancerCancelled(ViewHolder viewHolder) {}


    public Bundle getAlbumBundle() {
        return getBundle();
    }


    public AlbumViewHolder getAlbumViewHolder() {
        return (AlbumViewHolder) getViewHolder();
    }


    private ArrayList<Bundle> getTracks() {
        Bundle albumBundle = getAlbumBundle();
        if (albumBundle == null) {
            return null;
        }
        // Null when the bundle has no "Tracks" list; that null is passed on to the widget as its
        // items.
        return albumBundle.getParcelableArrayList(AlbumBundle.ARRAYLIST_MEDIABUNDLE);
    }


    public TrackListWidget getTrackListWidget() {
        return (TrackListWidget) getChildFragmentManager().findFragmentByTag(mTrackListWidgetId);
    }


    private void updateTrackListWidget() {
        TrackListWidget viewFragment = getTrackListWidget();
        if (viewFragment != null) {
            // Does nothing while the widget cannot be found, e.g. when no widget class was given.
            viewFragment.setItems(getTracks());
        }
    }


    private TrackListWidget createTrackListWidget() {

        Class<? extends TrackListWidget> widgetClass = getTrackListWidgetClass();
        if (widgetClass == null) {
            // A subclass returning null opts out of the track list; no widget is added and the
            // saved tag stays null.
            return null;
        }

        // Create the widget fragment instance
        Bundle args = new Bundle();
        args.putString("Class", widgetClass.getName());
        args.putParcelableArrayList("Bundles", getTracks());
        args.putInt("Label", R.string.tritonApp_trackList_label);

        // The same argument bundle is normalized and then used to instantiate the widget, whose
        // arguments must carry the "Id" asserted in onActivityCreated.
        FragmentUtil.normalize(getActivity(), args);
        return (TrackListWidget) FragmentUtil.instantiateFromBundle(getActivity(), args);
    }
}
