// Stand-in for the maker's com.brivalor.player.TritonPlayer (not available): a station player when the
// settings have a "station_mount", else a stream player on "stream_url".
package com.brivalor.player;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.mediarouter.media.MediaRouter;

public class TritonPlayer extends MediaPlayer {

    public TritonPlayer(Context context, Bundle settings) {
        super(context, settings);
    }


    /** No cast device here: playback stays local. */
    public void setMediaRoute(MediaRouter.RouteInfo route) {
    }


    /** Only one server here: never connected to an alternate mount. */
    public String getAlternateMount() {
        return null;
    }


    @Override
    protected String getStreamUrl() {
        return isLive() ? PlayerUtil.getMountStreamUrl(getMount()) : getSettings().getString("stream_url");
    }


    @Override
    protected String getCuePointUrl() {
        return PlayerUtil.getMountCuePointUrl(getMount());
    }


    @Override
    protected boolean isLive() {
        return !TextUtils.isEmpty(getMount());
    }


    private String getMount() {
        return getSettings().getString("station_mount");
    }
}
