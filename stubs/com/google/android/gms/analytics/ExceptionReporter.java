// Stand-in for Google Analytics' ExceptionReporter (not available here): reports an uncaught exception
// as a fatal exception hit, then hands it on to the previous handler.
package com.google.android.gms.analytics;

import android.content.Context;

public class ExceptionReporter implements Thread.UncaughtExceptionHandler {
    private final Tracker mTracker;
    private final Thread.UncaughtExceptionHandler mPrevious;


    public ExceptionReporter(Tracker tracker, Thread.UncaughtExceptionHandler previous, Context context) {
        mTracker = tracker;
        mPrevious = previous;
    }


    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        mTracker.send(new HitBuilders.ExceptionBuilder().setDescription(String.valueOf(throwable)).setFatal(true).build());
        if (mPrevious != null) {
            mPrevious.uncaughtException(thread, throwable);
        }
    }
}
