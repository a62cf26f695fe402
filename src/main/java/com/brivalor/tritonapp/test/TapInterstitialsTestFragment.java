/*
 * Test screen for TAP interstitials. The URL field is prefilled from the current station, and each
 * tap on the play button builds an ad request that uses the field's text as host, then shows it.
 * The Interstitial lives from onActivityCreated to onDestroyView, where it is released. Its
 * listener callbacks, like the showAd call itself, are added as {title, content} rows to
 * mListItems and shown by the list adapter.
 */
package com.brivalor.tritonapp.test;

import android.content.Context;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.brivalor.ads.AdRequestBuilder;
import com.brivalor.ads.Interstitial;
import com.brivalor.tritonapp.R;
import com.brivalor.tritonapp.app.MainActivity;
import com.brivalor.tritonapp.station.StationBundle;

import java.util.ArrayList;

/**
 * Shows a TAP interstitial from the ads URL typed in (the station's "OnDemandAdsUrl" by default)
 * and lists the interstitial listener callbacks.
 */
public class TapInterstitialsTestFragment extends ListFragment implements View.OnClickListener, Interstitial.InterstitialListener {

    private Context mLocalThemeContext;
    private final ArrayList<String[]> mListItems = new ArrayList<>();
    private TextView mUrlView;
    private Interstitial mInterstitial;
    /**
     * Station of the hosting activity, read once per view. When it is null, the URL field starts
     * empty and the stn parameter is null.
     */
    private Bundle mStation;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Create a context to layout in the current theme
        mLocalThemeContext = new ContextThemeWrapper(getActivity(), R.style.Theme_AppCompat);
        View rootView = inflater.cloneInContext(mLocalThemeContext).inflate(R.layout.tritonapp_tapinterstitialstest, container, false);

        // The cast assumes the fragment is hosted by MainActivity; any other activity throws
        // ClassCastException here.
        mStation = ((MainActivity) getActivity()).getStation();
        mUrlView = rootView.findViewById(R.id.tritonApp_test_editText_url);
        mUrlView.setText(mStation == null ? null : mStation.getString(StationBundle.STR_ON_DEMAND_ADS_URL));
        rootView.findViewById(R.id.tritonApp_test_button_play).setOnClickListener(this);

        return rootView;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setListAdapter(new SimpleListItem2Adapter(mLocalThemeContext, mListItems));

        // Paired with the release in onDestroyView, so each new view gets its own instance.
        mInterstitial = new Interstitial(getActivity());
        mInterstitial.setListener(this);
    }


    @Override
    public void onDestroyView() {
        mInterstitial.release();
        mInterstitial = null;
        super.onDestroyView();
    }


    @Override
    public void onClick(View v) {
        String url = mUrlView.getText().toString();

        // The query parameters are fixed: type=preroll, at=video, and stn set to the station name.
        // Only the host comes from the typed text.
        AdRequestBuilder adRequestBuilder = new AdRequestBuilder(getActivity())
                .enableLocationTracking(true)
                .addQueryParameter("type", "preroll")
                .addQueryParameter("at", "video")
                .addQueryParameter("stn", mStation == null ? null : mStation.getString(StationBundle.STR_NAME));
        adRequestBuilder.setHost(url);

        // The request is listed before showAd so that its row comes before the callback rows it
        // triggers.
        addListItem("showAd", url);
        mInterstitial.showAd(adRequestBuilder);
    }


    @Override
    public void onInterstitialStarted(Interstitial interstitial) {
        addListItem("onInterstitialStarted", null);
    }


    @Override
    public void onInterstitialClosed(Interstitial interstitial) {
        addListItem("onInterstitialClosed", null);
    }


    @Override
    public void onInterstitialError(Interstitial interstitial, int errorType) {
        addListItem("onInterstitialError", String.valueOf(errorType));
    }


    @Override
    public void onInterstitialFinished(Interstitial interstitial) {
        addListItem("onInterstitialFinished", null);
    }


    /**
     * Needs the adapter set in onActivityCreated, and the cast requires it to be an ArrayAdapter.
     */
    private void addListItem(String title, String content) {
        mListItems.add(new String[]{title, content});
        ((ArrayAdapter) getListAdapter()).notifyDataSetChanged();
    }
}
