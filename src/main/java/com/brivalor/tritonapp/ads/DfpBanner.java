package com.brivalor.tritonapp.ads;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.brivalor.tritonapp.station.StationBundle;

/**
 * DFP banner of the station ("DfpId"). No DFP SDK is shipped with the app: the banner loads
 * nothing and stays hidden.
 */
public class DfpBanner extends FrameLayout {

    public DfpBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(View.GONE);
    }


    public static String getAdUnitId(Bundle station) {
        return (station == null) ? null : station.getString(StationBundle.STR_DFP_ID);
    }


    public void loadAd(String adUnitId) {
    }


    public void pause() {
    }


    public void resume() {
    }


    public void release() {
    }
}
