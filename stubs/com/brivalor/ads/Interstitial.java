// Stand-in for the maker's com.brivalor.ads.Interstitial (not available): there is no ad service, so
// every showAd() ends, on the main thread, in onInterstitialError and the caller goes on (e.g. plays).
package com.brivalor.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.brivalor.util.Log;

public class Interstitial {
    private static final String TAG = Log.makeTag("Interstitial");
    public static final int ERROR_NO_INVENTORY = 1;

    public interface InterstitialListener {
        void onInterstitialStarted(Interstitial interstitial);
        void onInterstitialClosed(Interstitial interstitial);
        void onInterstitialError(Interstitial interstitial, int errorType);
        void onInterstitialFinished(Interstitial interstitial);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private InterstitialListener mListener;


    public Interstitial(Context context) {
    }


    public void setListener(InterstitialListener listener) {
        mListener = listener;
    }


    public void showAd(AdRequestBuilder request) {
        Log.d(TAG, "No ad service: interstitial error");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onInterstitialError(Interstitial.this, ERROR_NO_INVENTORY);
                }
            }
        });
    }


    public void release() {
        mListener = null;
        mHandler.removeCallbacksAndMessages(null);
    }
}
