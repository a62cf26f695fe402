// Stand-in for Google Mobile Ads' PublisherAdView (not available here): there is no DFP ad service, so
// every loadAd() is logged and ends, on the main thread, in onAdFailedToLoad(ERROR_CODE_NO_FILL).
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;

import java.util.Arrays;

public class PublisherAdView extends View {
    private static final String TAG = "PublisherAdView";

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private AdSize[] mAdSizes;
    private String mAdUnitId;
    private AdListener mAdListener;


    public PublisherAdView(Context context) {
        super(context);
    }


    public void setAdSizes(AdSize... adSizes)       { mAdSizes = adSizes; }
    public void setAdUnitId(String adUnitId)        { mAdUnitId = adUnitId; }
    public void setAdListener(AdListener listener)  { mAdListener = listener; }


    public void loadAd(PublisherAdRequest request) {
        Log.i(TAG, "No ad service: no " + Arrays.toString(mAdSizes) + " banner for " + mAdUnitId);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mAdListener != null) {
                    mAdListener.onAdFailedToLoad(PublisherAdRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
    }


    /**
     * pause and resume do nothing in this stub, whereas the library's ad view pauses and resumes
     * its ad processing and refresh.
     */
    public void pause()     { }
    public void resume()    { }


    public void destroy() {
        mAdListener = null;
        mHandler.removeCallbacksAndMessages(null);
    }
}
