/*
 * A frame that holds at most one publisher ad view and stays hidden until an ad has loaded. loadAd
 * tears down any earlier ad view and builds a fresh 320x50 one for the given unit. Its listener
 * shows the frame on success and hides it on failure. pause, resume and release act on the current
 * ad view and do nothing when there is none.
 */
package com.brivalor.tritonapp.ads;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.brivalor.tritonapp.station.StationBundle;
import com.brivalor.util.Log;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

/**
 * 320x50 DFP banner of the station ("DfpId"), shown once an ad has loaded.
 */
public class DfpBanner extends FrameLayout {
    private static final String TAG = Log.makeTag("DfpBanner");

    private PublisherAdView mAdView;


    public DfpBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Hidden from the start, so the empty frame takes no space until onAdLoaded makes it
        // visible.
        setVisibility(View.GONE);
    }


    public static String getAdUnitId(Bundle station) {
        // A null station gives a null unit, which loadAd treats as no ad.
        return (station == null) ? null : station.getString(StationBundle.STR_DFP_ID);
    }


    /**
     * Requests a banner for the ad unit, none when there is no ad unit.
     */
    public void loadAd(String adUnitId) {
        // Releasing first means repeated loadAd calls never leave two ad views in the frame, and
        // hiding again drops the visibility of the previous ad.
        release();
        setVisibility(View.GONE);
        // A null or empty unit id ends with no ad view and the frame hidden.
        if (TextUtils.isEmpty(adUnitId)) {
            return;
        }

        mAdView = new PublisherAdView(getContext());
        mAdView.setAdSizes(new AdSize(320, 50));
        mAdView.setAdUnitId(adUnitId);
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.d(TAG, "No banner: " + errorCode);
                // A failed load hides the frame again, even after an earlier success.
                setVisibility(View.GONE);
            }
        });
        addView(mAdView);
        mAdView.loadAd(new PublisherAdRequest.Builder().build());
    }


    public void pause() {
        if (mAdView != null) {
            mAdView.pause();
        }
    }


    public void resume() {
        if (mAdView != null) {
            mAdView.resume();
        }
    }


    public void release() {
        if (mAdView != null) {
            mAdView.destroy();
            removeView(mAdView);
            // Nulling the field turns later pause, resume and release calls into no-ops.
            mAdView = null;
        }
    }
}
