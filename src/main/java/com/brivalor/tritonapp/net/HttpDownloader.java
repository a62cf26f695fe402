/*
 * Base for background HTTP downloads: a subclass's doInBackground calls download, which fetches a
 * URL's body as bytes through HttpURLConnection with response caching enabled, then turns the
 * bytes into its result type. On the main thread, onPostExecute reports a null result as a failure
 * and any other result as completed, and onCancelled reports a cancel, each through a weakly held
 * listener. The static execute starts a task with the plain call or with an executor, depending on
 * the platform version.
 */
package com.brivalor.tritonapp.net;

import android.net.http.HttpResponseCache;
import android.os.AsyncTask;
import android.os.Build;

import com.brivalor.util.Assert;
import com.brivalor.util.Debug;
import com.brivalor.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.util.Date;
import java.util.concurrent.Executor;

public abstract class HttpDownloader<Result> extends AsyncTask<String, Void, Result> {

    /**
     * Set by a field initializer, so makeTag runs inside this constructor before the subclass's
     * fields are assigned; an override must not read them.
     */
    protected final String TAG = makeTag();

    // Cancellation is ignored when only a few bytes remain to be downloaded.
    private static final long IGNORE_CANCEL_REMAINING_BYTES = 1024 * 5; // 5 KB

    /**
     * Weak so a pending download does not keep the listener alive; once the listener is collected,
     * results are dropped without notice.
     */
    protected final WeakReference<OnDownloadListener<Result>> mListenerRef;
    /**
     * In seconds: 3600000 ms becomes 3600, and anything under 1000 ms becomes 0.
     */
    protected final long mDiskCacheMaxAge;
    /**
     * Set by the subclass's doInBackground; stays null if the task never started.
     */
    protected String mUrl;

    // Cache statistics are logged only in debug mode
    private final static boolean LOG_DISK_CACHE = Debug.isDebugMode();


    public HttpDownloader(OnDownloadListener<Result> listener, long diskCacheMaxAge) {

        // Use WeakReference instead of regular reference to allow the GC to delete the object when needed
        mListenerRef = new WeakReference<OnDownloadListener<Result>>(listener);

        // Given in milliseconds, stored in seconds for the "Cache-Control: max-age" request header
        mDiskCacheMaxAge = diskCacheMaxAge / 1000;
    }


    public String getUrl() {
        return mUrl;
    }


    public static void execute(HttpDownloader<?> downloader, Executor executor, String url) {

        // Before Honeycomb, execute runs tasks on the platform's own pool and the executor
        // argument goes unused.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            // pre-Honeycomb
            downloader.execute(url);
        }
        else {
            // Honeycomb or later
            //noinspection unchecked
            downloader.executeOnExecutor(executor, url);
        }
    }


    @Override
    protected void onCancelled() {

        // No callback when doInBackground never ran, since mUrl is then null.
        if (mUrl != null && mListenerRef != null) {
            OnDownloadListener<Result> listener = mListenerRef.get();
            if (listener != null) {
                listener.onDownloadCancelled(mUrl);
            }
        }
    }


    @Override
    protected void onPostExecute(Result result) {

        // If the downloader was successful, we call onDownloadCompleted, otherwise onDownloadFailed
        if (mListenerRef != null) {
            OnDownloadListener<Result> listener = mListenerRef.get();
            if (listener != null) {
                // Any null result counts as a failure, whether it came from an HTTP error, an
                // exception or a cancel seen by the subclass.
                if (result == null) {
                    listener.onDownloadFailed(mUrl);
                }
                else {
                    listener.onDownloadCompleted(mUrl, result);
                }
            }
        }
    }


    /**
     * Download a resource using HTTP from a given URL.
     * @param url Url of the resource to download.
     * @return A byte[] or null on failure. The download can fail because:
     *         - The server is offline
     *         - The network is off
     *         - The process was interrupted (call to cancel())
     *         - The server answered with an unhandled HTTP code
     */
    protected byte[] download(URL url) {

        if (url == null) {
            return null;
        }

        String urlStr = url.toString();
        HttpURLConnection con = null;
        InputStream in = null;
        byte[] byteArr = null;

        // Encode the spaces contained in the URL
        if (urlStr.contains(" ")) {
            // Example: "a b.png" becomes "a%20b.png"; if re-parsing fails, the original URL object
            // is still used.
            urlStr = urlStr.replace(" ", "%20");
            try {
                url = new URL(urlStr);
            }
            catch(MalformedURLException e) {
                Log.w(TAG, e);
            }
        }

        try {
            Log.d(TAG, "HTTP download start: " + urlStr);
            con = (HttpURLConnection) url.openConnection();

            // Lets an installed response cache answer; the max-age header tells it how old a
            // cached copy may be before it is fetched again.
            con.setUseCaches(true);
            con.addRequestProperty("Cache-Control", "public, max-age=" + mDiskCacheMaxAge);
            con.setConnectTimeout(12000);
            con.setReadTimeout(15000);
            con.setRequestMethod("GET");
            con.setDoInput(true);
            con.connect();

            // A cancel seen after connecting skips reading, so byteArr stays null.
            if (!isCancelled()) {

                // Log for debugging cache
                if (LOG_DISK_CACHE) {

                    int hitCount = 0, requestCount = 0;
                    // The platform response cache exists from Ice Cream Sandwich on; older
                    // versions read the statistics from the backported class.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        final HttpResponseCache myCache = HttpResponseCache.getInstalled();
                        if (myCache != null) {
                            hitCount = myCache.getHitCount();
                            requestCount = myCache.getRequestCount();
                        }
                    } else {
                        final com.integralblue.httpresponsecache.HttpResponseCache myCache = com.integralblue.httpresponsecache.HttpResponseCache.getInstalled();
                        if (myCache != null) {
                            hitCount = myCache.getHitCount();
                            requestCount = myCache.getRequestCount();
                        }
                    }

                    Log.v(TAG, "    Validation: " + DateFormat.getDateTimeInstance().format(new Date(con.getDate())));
                    Log.v(TAG, "    Cache hits: " + hitCount + "/" + requestCount);
                }

                final int httpCode = con.getResponseCode();
                switch (httpCode) {

                    case 307: // Temporary redirect
                        final String location = con.getHeaderField("Location");
                        final URL locationUrl = new URL(location);
                        Log.v(TAG, "HTTP download redirection: " + urlStr + " --> " + location);
                        // Follows the Location header with a fresh recursive download, and this
                        // connection is closed by the finally block once that call returns; a
                        // missing or bad Location throws and is caught below, giving null.
                        return download(locationUrl);

                    case HttpURLConnection.HTTP_OK:

                        // Retrieve the content length using the server header.
                        final int imageSize = con.getContentLength();

                        in = con.getInputStream();

                        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                        final byte[] tempBuffer = new byte[1024];
                        long downSize = 0;

                        while (true) {

                            // Cancellation aborts only while more than 5 KB remain: with a length
                            // of 100000 and 96000 bytes read, 4000 remain, so reading goes on.
                            // When the server sends no length, getContentLength gives -1, the
                            // difference is negative and a cancel never stops the loop.
                            int byteCount = in.read(tempBuffer);
                            if (byteCount == -1) {
                                break;
                            }
                            else if (isCancelled() && (imageSize - downSize > IGNORE_CANCEL_REMAINING_BYTES)) {
                                Log.d(TAG, "HTTP download cancelled: " + urlStr);
                                // Returning here still runs the finally block, which disconnects
                                // and closes the stream.
                                return null;
                            }
                            else {
                                downSize += byteCount;
                                buffer.write(tempBuffer, 0, byteCount);
                            }
                        }
                        buffer.close();
                        in.close();

                        byteArr = buffer.toByteArray();
                        Log.d(TAG, "HTTP download success: " + urlStr);
                        break;

                    // Any other status, such as 404 or 500, leaves byteArr null.
                    default:
                        Log.w(TAG, "HTTP download error (" + httpCode +"): " + urlStr);
                }
            }
        }
        catch(Exception e) {
            Log.w(TAG, e, "Download exception for: " + urlStr);
            byteArr = null;
        }
        finally {

            // Runs on every exit, including the early returns for a redirect and a cancel.
            if (con != null) {
                con.disconnect();
            }

            if (in != null) {
                try { in.close(); }
                catch (IOException e) { Assert.fail(e); }
            }
        }

        return byteArr;
    }


    /**
     * Create the downloader TAG.
     */
    protected abstract String makeTag();


    /**
     * Callbacks are delivered on the main thread, from onPostExecute and onCancelled.
     */
    public interface OnDownloadListener<Result2> {

        void onDownloadCompleted(String url, Result2 result);
        void onDownloadCancelled(String url);
        void onDownloadFailed(String url);
    }
}
