// Stand-in for the maker's com.brivalor.player.StreamPlayer (not available): plays the "stream_url"
// setting (see MediaPlayer for what "plays" means here).
package com.brivalor.player;

import android.content.Context;
import android.os.Bundle;

public class StreamPlayer extends MediaPlayer {

    public StreamPlayer(Context context, Bundle settings) {
        super(context, settings);
    }


    @Override
    protected String getStreamUrl() {
        return getSettings().getString("stream_url");
    }
}
