// Stand-in for the maker's com.brivalor.player.TritonPlayer (not available): a station player when the
// settings have a "station_mount", else a stream player on "stream_url". No cast device: the route is kept.
package com.brivalor.player;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.mediarouter.media.MediaRouter;

public class TritonPlayer extends MediaPlayer {
    private MediaRouter.RouteInfo mMediaRoute;


    public TritonPlayer(Context context, Bundle settings) {
        super(context, settings);
    }


    public void setMediaRoute(MediaRouter.RouteInfo route) {
        mMediaRoute = route;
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
