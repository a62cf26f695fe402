/*
 * A frame around one WebView that shows the station's banner page and acts as a single link.
 * loadAd stores the click target and either loads the page and shows the frame, or hides the frame
 * when there is no page. Every touch is intercepted by the frame, so a tap reaches onClick and
 * opens the stored URL instead of interacting with the page. pause, resume and release pass the
 * host's lifecycle on to the WebView.
 */
package com.brivalor.tritonapp.ads;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.brivalor.tritonapp.station.StationBundle;

/**
 * Banner showing the station's "AdBannerUrl" page in a WebView. A click anywhere on the banner
 * opens its "AdBannerClickableUrl".
 */
public class WebViewBanner extends FrameLayout implements View.OnClickListener {
    private final WebView mWebView;
    private String mClickableUrl;


    public WebViewBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        // One WebView for the banner's whole life; release destroys it and nothing creates it
        // again.
        mWebView = new WebView(context);
        addView(mWebView);
        // The frame listens to its own clicks; this only works because onInterceptTouchEvent keeps
        // every touch from reaching the WebView.
        setOnClickListener(this);
        setVisibility(View.GONE);
    }


    public static String getAdBannerUrl(Bundle station) {
        return (station == null) ? null : station.getString(StationBundle.STR_AD_BANNER_URL);
    }


    public static String getAdBannerClickableUrl(Bundle station) {
        return (station == null) ? null : station.getString(StationBundle.STR_AD_BANNER_CLICKABLE_URL);
    }


    /**
     * Set the size of the banner, in density independent pixels.
     */
    public void setAdSize(int widthDp, int heightDp) {
        // Converts dp to pixels and rounds, for example 320x50 dp at density 1.5 gives 480x75 px.
        float density = getResources().getDisplayMetrics().density;
        mWebView.setLayoutParams(new LayoutParams(Math.round(widthDp * density), Math.round(heightDp * density), Gravity.CENTER));
    }


    public void loadAd(String url, String clickableUrl) {
        // The click target is stored even when the page URL is empty, so it always matches the
        // last call.
        mClickableUrl = clickableUrl;

        // A null or empty URL hides the banner; the WebView keeps whatever page it had loaded
        // before.
        if (TextUtils.isEmpty(url)) {
            setVisibility(View.GONE);
        } else {
            setVisibility(View.VISIBLE);
            mWebView.loadUrl(url);
        }
    }


    /**
     * The touches go to the banner, not to the page: the whole banner is a link.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return true;
    }


    @Override
    public void onClick(View v) {
        // When there is no clickable URL, a tap does nothing.
        if (!TextUtils.isEmpty(mClickableUrl)) {
            getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mClickableUrl)));
        }
    }


    public void pause() {
        // Pauses the WebView's processing while the host is in the background.
        mWebView.onPause();
    }


    public void resume() {
        mWebView.onResume();
    }


    public void release() {
        mWebView.destroy();
    }
}
