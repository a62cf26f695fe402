// Stand-in for the maker's com.brivalor.player.StationPlayer (not available): plays the "station_mount"
// setting from the stream host and delivers the mount's newest cue point while playing (hosts: PlayerUtil).
package com.brivalor.player;

import android.content.Context;
import android.os.Bundle;

public class StationPlayer extends MediaPlayer {

    public StationPlayer(Context context, Bundle settings) {
        super(context, settings);
    }


    @Override
    protected String getStreamUrl() {
        return PlayerUtil.getMountStreamUrl(getSettings().getString("station_mount"));
    }


    @Override
    protected String getCuePointUrl() {
        return PlayerUtil.getMountCuePointUrl(getSettings().getString("station_mount"));
    }


    @Override
    protected boolean isLive() {
        return true;
    }
}
