package com.brivalor.tritonapp.parser;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.brivalor.tritonapp.data.EnhanceableBundle;
import com.brivalor.tritonapp.data.TdBundle;
import com.brivalor.tritonapp.net.StringDownloader;
import com.brivalor.util.Log;

import java.io.File;

/**
 * Base of the parsers: downloads the URL in background, parses the content in a {@link ParserTask}
 * and reports the result to the {@link ParserListener} on the main thread.
 */
public abstract class Parser {
    private static final String TAG = Log.makeTag("Parser");
    private static final int ERROR_DOWNLOAD = 4001;

    protected final Context mContext;
    protected Bundle mDataBundle;
    private ParserListener mListener;
    private String mUrl;
    private boolean mEnhancerMode;
    private Job mJob;


    public Parser(Context context) {
        mContext = context;
    }


    public void setParserListener(ParserListener listener) {
        mListener = listener;
    }


    public void setUrl(String url) {
        mUrl = url;
    }


    public String getUrl() {
        return mUrl;
    }


    /**
     * Set the data bundle. The same instance is kept: in enhancer mode, the parsed data is merged into it.
     */
    public void setDataBundle(Bundle dataBundle) {
        mDataBundle = dataBundle;
    }


    public Bundle getDataBundle() {
        return mDataBundle;
    }


    public void setEnhancerMode(boolean enhancerMode) {
        mEnhancerMode = enhancerMode;
    }


    public boolean getEnhancerMode() {
        return mEnhancerMode;
    }


    public boolean isAlreadyEnhanced() {
        return mDataBundle != null && mDataBundle.getBoolean(EnhanceableBundle.BOOL_ENHANCED);
    }


    /**
     * Download and parse the URL in background. A running job is replaced (its result is ignored).
     */
    public void parseAsync() {
        stopJob();
        mJob = new Job();
        StringDownloader.execute(mJob.mDownloader, mUrl);
    }


    /**
     * Cancel the running job, if any, and report it with onParseCancelled.
     */
    public void cancel() {
        if (mJob != null) {
            stopJob();
            if (mListener != null)
                mListener.onParseCancelled(this);
        }
    }


    public void release() {
        mListener = null;
        stopJob();
    }


    protected String getTag() {
        return TAG;
    }


    /**
     * HTTP cache maximum age of the downloaded content, in milliseconds.
     */
    protected long getHttpCacheMaxAge() {
        return 0;
    }


    /**
     * Keep the task result (main thread). In enhancer mode, the result is merged into the data bundle
     * (its id kept), which is then marked as enhanced.
     */
    protected void syncTaskData(Bundle taskResult) {
        if (mEnhancerMode && mDataBundle != null) {
            // The enhanced bundle keeps its own id
            final String id = mDataBundle.getString(TdBundle.STR_ID);
            mDataBundle.putAll(taskResult);
            if (id != null)
                mDataBundle.putString(TdBundle.STR_ID, id);
            mDataBundle.putBoolean(EnhanceableBundle.BOOL_ENHANCED, true);
        }
        else {
            mDataBundle = taskResult;
        }
    }


    protected abstract ParserTask createParserAsyncTask();


    private void stopJob() {
        if (mJob != null) {
            mJob.mDownloader.cancel(true);
            if (mJob.mTask != null)
                mJob.mTask.cancel(true);
            mJob = null;
        }
    }


    private void onTaskFinished(ParserTask task, Bundle result) {
        if (mJob == null || mJob.mTask != task)
            return; // Stale task
        mJob = null;

        final int resultCode = (result == null) ? 4003 : result.getInt(ParserTask.KEY_INT_RESULT, 4003);
        if (resultCode == 4000) {
            result.remove(ParserTask.KEY_INT_RESULT);
            syncTaskData(result);
            if (mListener != null)
                mListener.onParseSuccess(this);
        }
        else if (mListener != null) {
            mListener.onParseFailed(this, resultCode);
        }
    }


    /**
     * One download followed by one parse. Kept in a field: the downloader only keeps a weak reference on it.
     */
    private class Job implements StringDownloader.OnDownloadListener {
        final StringDownloader mDownloader = new StringDownloader(this, getHttpCacheMaxAge());
        ParserTask mTask;

        @Override
        public void onDownloadCompleted(String url, String data) {
            if (mJob != this)
                return;
            mTask = createParserAsyncTask();
            mTask.mContentStr = data;
            mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        @Override
        public void onDownloadCancelled(String url) {
            // Reported by cancel()
        }

        @Override
        public void onDownloadFailed(String url) {
            if (mJob != this)
                return;
            mJob = null;
            Log.w(getTag(), "Download failed: " + url);
            if (mListener != null)
                mListener.onParseFailed(Parser.this, ERROR_DOWNLOAD);
        }
    }


    public interface ParserListener {
        void onParseSuccess(Parser parser);
        void onParseFailed(Parser parser, int errorCode);
        void onParseCancelled(Parser parser);
    }


    /**
     * Background parsing of the downloaded content ({@link #mContentStr} or {@link #mContentFile}).
     * The result bundle holds {@link #KEY_INT_RESULT}: 4000 on success, an error code otherwise.
     */
    public static abstract class ParserTask extends AsyncTask<Object, Void, Bundle> {
        protected static final String KEY_INT_RESULT = "ParserResult";
        private final Parser mParser;
        protected String mContentStr;
        protected File mContentFile;


        public ParserTask(Parser caller) {
            mParser = caller;
        }


        protected String getTag() {
            return TAG;
        }


        protected static Bundle createEmptyDataBundle(int result) {
            final Bundle bundle = new Bundle();
            bundle.putInt(KEY_INT_RESULT, result);
            return bundle;
        }


        @Override
        protected Bundle doInBackground(Object... params) {
            return doInBackgroundParse(params);
        }


        @Override
        protected void onPostExecute(Bundle result) {
            mParser.onTaskFinished(this, result);
        }


        protected abstract Bundle doInBackgroundParse(Object... params);
    }
}
