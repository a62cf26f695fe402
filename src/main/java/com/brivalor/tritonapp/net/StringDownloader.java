/*
 * Downloads a URL's body as text on a background thread, using its own pool of three threads, and
 * returns it as a string through the base class callbacks.
 */
package com.brivalor.tritonapp.net;

import com.brivalor.util.Debug;
import com.brivalor.util.Log;

import java.net.URL;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class StringDownloader extends HttpDownloader<String> {
    private final static Executor EXECUTOR = Executors.newFixedThreadPool(3);


    public StringDownloader(StringDownloader.OnDownloadListener listener, long diskCacheMaxAge) {
        super(listener, diskCacheMaxAge);
    }


    public static void execute(StringDownloader downloader, String url) {
        execute(downloader, EXECUTOR, url);
    }


    @Override
    protected String makeTag() {
        return Log.makeTag("StringDownloader");
    }


    /**
     * Download a string from a web server.
     */
    @Override
    protected String doInBackground(String... params) {

        Debug.renameThread(TAG);
        String result = null;

        try {
            // Assigned before the download so callbacks can name the URL even when it fails to
            // parse.
            mUrl = params[0];
            final byte[] buffer = download(new URL(mUrl));
            if (buffer != null && !isCancelled()) {
                // Decodes with the platform default charset, which is UTF-8 on Android, whatever
                // charset the server declares.
                result = new String(buffer);
            }
        }
        catch(Exception e) {
            // A malformed URL ends here, leaving result null so the listener gets
            // onDownloadFailed.
            Log.w(TAG, "String download exception: " + e);
        }

        return result;
    }


    public interface OnDownloadListener extends HttpDownloader.OnDownloadListener<String> {

        void onDownloadCompleted(String url, String data);
        void onDownloadCancelled(String url);
        void onDownloadFailed(String url);
    }
}
