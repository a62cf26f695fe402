/*
 * Lets result handling be plugged in as a listener object instead of subclassing ResultReceiver.
 * Each result is forwarded with the wrapper itself as the first argument, so one listener can tell
 * several wrappers apart.
 */
package com.brivalor.tritonapp.util;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 *  Receive a result callback from an Android service.
 */
public class ResultReceiverWrapper extends ResultReceiver
{
    /**
     * Null until setListener is called; results that arrive while it is null are dropped.
     */
    private OnReceiveResultListener mOnReceiveResultListener = null;


    public interface OnReceiveResultListener
    {
        void onReceiveResult(ResultReceiverWrapper resultReceiverWrapper, int resultCode, Bundle resultData);
    }


    public ResultReceiverWrapper()
    {
        // new Handler() binds to the calling thread's Looper, so this constructor needs a Looper
        // thread. Results are then delivered on that thread.
        this(new Handler());
    }


    public ResultReceiverWrapper(Handler handler)
    {
        super(handler);
    }


    public void setListener(OnReceiveResultListener listener)
    {
        mOnReceiveResultListener = listener;
    }


    //###############################################################################################
    // ResultReceiver Implementation
    //###############################################################################################
    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData)
    {
        if (mOnReceiveResultListener != null) {
            mOnReceiveResultListener.onReceiveResult(this, resultCode, resultData);
        }
    }
}
