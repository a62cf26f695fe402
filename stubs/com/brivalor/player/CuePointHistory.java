// Stand-in for the maker's com.brivalor.player.CuePointHistory (not available): downloads the mount's cue
// point history (host: PlayerUtil.getMountCuePointUrl) off the main thread and reports it on the main
// thread, newest first, filtered by cue type and cut to the max item count.
package com.brivalor.player;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CuePointHistory {

    public interface CuePointHistoryListener {
        void onCuePointHistoryReceived(CuePointHistory src, List<Bundle> cuePoints);
        void onCuePointHistoryFailed(CuePointHistory src, int errorCode);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private CuePointHistoryListener mListener;
    private List<String> mCueTypeFilter = Collections.emptyList();
    private int mMaxItems;          // 0: no limit
    private String mMount;
    private int mRequestId;         // Bumped to drop the result of an older request


    public void setListener(CuePointHistoryListener listener) { mListener = listener; }
    public void setMaxItems(int maxItems)                      { mMaxItems = maxItems; }
    public void setMount(String mount)                         { mMount = mount; }


    public void setCueTypeFilter(String cueType) {
        setCueTypeFilter((cueType == null) ? null : Collections.singletonList(cueType));
    }


    /** An empty or null list means no filter. */
    public void setCueTypeFilter(List<String> cueTypes) {
        mCueTypeFilter = (cueTypes == null) ? Collections.<String>emptyList() : new ArrayList<>(cueTypes);
    }


    public void cancelRequest() {
        mRequestId++;
    }


    public void request() {
        final int requestId = ++mRequestId;
        final String url = PlayerUtil.getMountCuePointUrl(mMount);
        final List<String> cueTypes = mCueTypeFilter;
        final int maxItems = mMaxItems;

        new Thread("CuePointHistory") {
            @Override
            public void run() {
                final int[] error = new int[1];
                final List<Bundle> cuePoints = filter(PlayerUtil.readCuePoints(url, error), cueTypes, maxItems);

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (requestId != mRequestId || mListener == null) {
                            return;
                        }
                        if (cuePoints != null) {
                            mListener.onCuePointHistoryReceived(CuePointHistory.this, cuePoints);
                        } else {
                            mListener.onCuePointHistoryFailed(CuePointHistory.this, error[0]);
                        }
                    }
                });
            }
        }.start();
    }


    private static List<Bundle> filter(List<Bundle> cuePoints, List<String> cueTypes, int maxItems) {
        if (cuePoints == null) {
            return null;
        }
        List<Bundle> result = new ArrayList<>();
        for (Bundle cuePoint : cuePoints) {
            if ((maxItems <= 0 || result.size() < maxItems)
                    && (cueTypes.isEmpty() || cueTypes.contains(cuePoint.getString("cue_type")))) {
                result.add(cuePoint);
            }
        }
        return result;
    }


    public static String debugErrorToStr(int error) {
        return MediaPlayer.debugErrorToStr(error);
    }
}
