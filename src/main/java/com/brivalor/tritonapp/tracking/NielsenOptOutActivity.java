/*
 * Shows the web page given in EXTRA_URL in a JavaScript-enabled WebView and waits for a navigation
 * to a URL beginning with "nielsen". That URL is returned in EXTRA_URL with RESULT_OK and the
 * activity finishes. A progress dialog covers each other navigation and is cancelled when a page
 * finishes loading.
 */
package com.brivalor.tritonapp.tracking;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Activity that displays the Nielsen opt-out web page.<br>
 * The URL starting with "nielsen" that holds the user response is returned in the result intent.
 */
@SuppressLint("SetJavaScriptEnabled")
public class NielsenOptOutActivity extends Activity {
    public static final String EXTRA_URL = "Url";
    private ProgressDialog mDialog;

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launching intent must carry extras with EXTRA_URL; without extras this call throws.
        String url = getIntent().getExtras().getString(EXTRA_URL);

        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // Scale 1 with overview mode and wide viewport lets the page start zoomed out to fit the
        // screen, and the user can pinch-zoom without on-screen controls.
        webView.setInitialScale(1);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webView.setWebViewClient(new MonitorWebView());
        webView.setWebChromeClient(new WebChromeClient());

        webView.loadUrl(url);

        setContentView(webView);
    }


    /**
     * Leaving any other way, such as Back, keeps the default RESULT_CANCELED with no URL.
     */
    private void bailOut(String url) {
        Intent intent = new Intent();
        intent.putExtra(EXTRA_URL, url);
        setResult(RESULT_OK, intent);
        finish();
    }

    ///////////////////////////////////////////////////////////////
    // Private classes
    ///////////////////////////////////////////////////////////////

    /**
     * Web client that allow to monitor the finished page and the loaded URL.
     */
    private class MonitorWebView extends WebViewClient {

        @Override
        public void onPageFinished(WebView webView, String url) {
            cancelDialog();
        }


        public void cancelDialog() {
            if (mDialog != null) {
                mDialog.cancel();
                mDialog = null;
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // indexOf(...) == 0 means the URL starts with "nielsen"; it is handed back instead of
            // loaded.
            if (url != null && url.indexOf("nielsen") == 0) {
                bailOut(url);
                return true;
            }

            // TODO Translate
            cancelDialog();
            // The previous dialog is cancelled first so only one is open at a time.
            mDialog = ProgressDialog.show(NielsenOptOutActivity.this, "OptOut", "Loading...");
            // Returning false lets the WebView load the URL itself.
            return false;
        }
    }
}
