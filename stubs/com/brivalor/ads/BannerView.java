// Stand-in for the maker's com.brivalor.ads.BannerView (not available): an empty view with the banner
// listener; there is no ad service, so it never loads a banner.
package com.brivalor.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class BannerView extends FrameLayout {

    public interface BannerListener {
        void onBannerLoaded(BannerView bannerView);
        void onBannerCleared(BannerView bannerView);
        void onBannerError(BannerView bannerView, int errorCode);
    }

    public static final int ERROR_NO_INVENTORY = 1;

    protected BannerListener mListener;


    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public void setListener(BannerListener listener)    { mListener = listener; }

    /** Main size, then an optional fallback size: no banner is ever loaded, so they are not kept. */
    public void setBannerSize(int width, int height)   { }
    public void setBannerSize(int width, int height, int fallbackWidth, int fallbackHeight) { }

    public void onPause()                               { }
    public void onResume()                              { }
    public void release()                               { mListener = null; }
}
