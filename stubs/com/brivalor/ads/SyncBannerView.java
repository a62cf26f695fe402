// Stand-in for the maker's com.brivalor.ads.SyncBannerView (not available): a banner synchronised with
// the player's cue points. No ad service: an "ad" cue point ends in onBannerError, anything else clears.
package com.brivalor.ads;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;

public class SyncBannerView extends BannerView {

    public SyncBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    /** A null cue point clears the banner. */
    public void loadCuePoint(Bundle cuePoint) {
        if (mListener == null) {
            return;
        }
        if (cuePoint != null && "ad".equals(cuePoint.getString("cue_type"))) {
            mListener.onBannerError(this, ERROR_NO_INVENTORY);
        } else {
            mListener.onBannerCleared(this);
        }
    }
}
