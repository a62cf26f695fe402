// Stand-in for Google Mobile Ads' AdListener (not available here): what an ad view tells of its request.
package com.google.android.gms.ads;

/**
 * Only two callbacks here, unlike the Google Mobile Ads AdListener, which also has onAdOpened,
 * onAdClosed and onAdClicked.
 */
public abstract class AdListener {
    public void onAdLoaded()                        { }
    public void onAdFailedToLoad(int errorCode)     { }
}
