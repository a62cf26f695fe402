// Stand-in for the maker's com.brivalor.player.MediaPlayer (not available): the player state machine.
// Opening the stream is done for real (off the main thread, results on the main thread); the audio
// output is a device and is not rebuilt: playing means "connected", the position follows the clock.
package com.brivalor.player;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.brivalor.util.Log;

public abstract class MediaPlayer {
    private static final String TAG = Log.makeTag("MediaPlayer");

    public static final int STATE_COMPLETED  = 200;
    public static final int STATE_CONNECTING = 201;
    public static final int STATE_ERROR      = 202;
    public static final int STATE_PLAYING    = 203;
    public static final int STATE_RELEASED   = 204;
    public static final int STATE_STOPPED    = 205;
    public static final int STATE_PAUSED     = 206;

    public static final int INFO_DURATION_CHANGED  = 272;
    public static final int INFO_SEEKABLE_CHANGED  = 273;

    public interface OnCuePointReceivedListener { void onCuePointReceived(MediaPlayer player, Bundle cuePoint); }
    public interface OnStateChangedListener     { void onStateChanged(MediaPlayer player, int state); }
    public interface OnInfoListener             { void onInfo(MediaPlayer player, int info, int extra); }

    private final Bundle mSettings;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private OnCuePointReceivedListener mCuePointListener;
    private OnStateChangedListener mStateListener;
    private OnInfoListener mInfoListener;

    private int mState;             // 0 until the first play()
    private int mSession;           // Bumped to drop the results of an older connection
    private int mLastErrorCode;
    private boolean mSeekable;
    private int mDuration = -1;
    private int mPosition;          // Position when not playing
    private long mStartTime;        // elapsedRealtime() of position 0 while playing
    private Bundle mCuePoint;
    private final Runnable mCompletionRunnable = new Runnable() {
        @Override
        public void run() {
            if (mState == STATE_PLAYING) {
                mPosition = 0;
                setState(STATE_COMPLETED);
            }
        }
    };


    protected MediaPlayer(Context context, Bundle settings) {
        mSettings = settings;
    }


    /** The stream URL to open (may be null: invalid URL error). */
    protected abstract String getStreamUrl();

    /** The URL of the cue point history whose newest cue point is delivered while playing, or null. */
    protected String getCuePointUrl() { return null; }

    /** A live stream is never seekable. */
    protected boolean isLive() { return false; }


    public Bundle getSettings()                 { return mSettings; }
    public int getLastErrorCode()               { return mLastErrorCode; }
    public boolean isSeekable()                 { return mSeekable; }
    public int getDuration()                    { return mDuration; }
    public void setVolume(float volume)         { }     // No audio output here

    public void setOnCuePointReceivedListener(OnCuePointReceivedListener l) { mCuePointListener = l; }
    public void setOnStateChangedListener(OnStateChangedListener l)         { mStateListener = l; }
    public void setOnInfoListener(OnInfoListener l)                         { mInfoListener = l; }


    public int getPosition() {
        if (mState == STATE_PLAYING) {
            long position = SystemClock.elapsedRealtime() - mStartTime;
            return (int) ((mDuration > 0) ? Math.min(position, mDuration) : position);
        }
        return mPosition;
    }


    public void play() {
        if (mState == STATE_RELEASED || mState == STATE_CONNECTING || mState == STATE_PLAYING) {
            return;
        }

        if (mState == STATE_PAUSED) {
            postState(STATE_PLAYING);
            return;
        }

        mLastErrorCode = 0;
        mPosition = 0;
        postState(STATE_CONNECTING);
        connect(++mSession, getStreamUrl(), getCuePointUrl());
    }


    /** A live stream cannot be paused: it stops. */
    public void pause() {
        if (mState == STATE_PLAYING && mSeekable) {
            mPosition = getPosition();
            postState(STATE_PAUSED);
        } else if (mState == STATE_CONNECTING || mState == STATE_PLAYING) {
            stop();
        }
    }


    public void stop() {
        if (mState == STATE_CONNECTING || mState == STATE_PLAYING || mState == STATE_PAUSED) {
            mSession++;
            mPosition = 0;
            postState(STATE_STOPPED);
        }
    }


    /** Reports stop then release synchronously: the caller forgets the player right after. */
    public void release() {
        if (mState == STATE_RELEASED) {
            return;
        }
        mSession++;
        mHandler.removeCallbacksAndMessages(null);
        if (mState == STATE_CONNECTING || mState == STATE_PLAYING || mState == STATE_PAUSED) {
            setState(STATE_STOPPED);
        }
        setState(STATE_RELEASED);
        mCuePointListener = null;
        mStateListener = null;
        mInfoListener = null;
    }


    public void seek(int deltaMs) {
        seekTo(getPosition() + deltaMs);
    }


    public void seekTo(int ms) {
        if (!mSeekable) {
            return;
        }
        ms = Math.max(0, Math.min(ms, mDuration));
        mPosition = ms;
        if (mState == STATE_PLAYING) {
            onStateSet(STATE_PLAYING);  // Restarts the clock at the new position
        }
    }


    // ####################################################################
    // State machine
    // ####################################################################

    private void postState(final int state) {
        mState = state;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                notifyState(state);
            }
        });
        onStateSet(state);
    }


    private void setState(int state) {
        mState = state;
        onStateSet(state);
        notifyState(state);
    }


    private void onStateSet(int state) {
        mHandler.removeCallbacks(mCompletionRunnable);
        if (state == STATE_PLAYING) {
            mStartTime = SystemClock.elapsedRealtime() - mPosition;
            if (mSeekable) {
                mHandler.postDelayed(mCompletionRunnable, mDuration - mPosition);
            }
        }
    }


    private void notifyState(int state) {
        if (mStateListener != null) {
            mStateListener.onStateChanged(this, state);
        }

        // Cue points only while connecting or playing
        if (state != STATE_CONNECTING && state != STATE_PLAYING && mCuePoint != null) {
            mCuePoint = null;
            if (mCuePointListener != null) {
                mCuePointListener.onCuePointReceived(this, null);
            }
        }
    }


    private void notifyInfo(int info, int extra) {
        if (mInfoListener != null) {
            mInfoListener.onInfo(this, info, extra);
        }
    }


    private void connect(final int session, final String streamUrl, final String cuePointUrl) {
        new Thread("MediaPlayer-connect") {
            @Override
            public void run() {
                final long[] length = new long[1];
                final int error = PlayerUtil.openStream(streamUrl, length);
                final Bundle cuePoint = (error != 0 || cuePointUrl == null) ? null : PlayerUtil.readNewestCuePoint(cuePointUrl);

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (session == mSession && mState == STATE_CONNECTING) {
                            onConnected(error, length[0], cuePoint);
                        }
                    }
                });
            }
        }.start();
    }


    private void onConnected(int error, long length, Bundle cuePoint) {
        if (error != 0) {
            Log.w(TAG, "Connection failed (" + debugErrorToStr(error) + "): " + getStreamUrl());
            mLastErrorCode = error;
            setState(STATE_ERROR);
            return;
        }

        if (!isLive() && length > 0) {
            mDuration = PlayerUtil.getDuration(mSettings, length);
            mSeekable = true;
            notifyInfo(INFO_DURATION_CHANGED, mDuration);
            notifyInfo(INFO_SEEKABLE_CHANGED, 1);
        }

        setState(STATE_PLAYING);

        if (cuePoint != null && mState == STATE_PLAYING) {
            mCuePoint = cuePoint;
            if (mCuePointListener != null) {
                mCuePointListener.onCuePointReceived(this, cuePoint);
            }
        }
    }


    // ####################################################################
    // Debug strings (any int is accepted)
    // ####################################################################

    public static String debugStateToStr(int state) {
        switch (state) {
            case STATE_COMPLETED:  return "Completed";
            case STATE_CONNECTING: return "Connecting";
            case STATE_ERROR:      return "Error";
            case STATE_PLAYING:    return "Playing";
            case STATE_RELEASED:   return "Released";
            case STATE_STOPPED:    return "Stopped";
            case STATE_PAUSED:     return "Paused";
            default:               return "Unknown state: " + state;
        }
    }


    public static String debugErrorToStr(int error) {
        switch (error) {
            case 0:   return "No error";
            case 213: return "Unexpected end of file";
            case 216: return "Invalid URL";
            case 217: return "Network error";
            case 404: return "Not found";
            case 408: return "Timeout";
            default:  return "Error: " + error;
        }
    }


    public static String debugInfoToStr(int info) {
        switch (info) {
            case INFO_DURATION_CHANGED: return "Duration changed";
            case INFO_SEEKABLE_CHANGED: return "Seekable changed";
            default:                    return "Unknown info: " + info;
        }
    }
}
