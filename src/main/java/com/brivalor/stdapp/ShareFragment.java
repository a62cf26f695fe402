/*
 * Gives the library share fragment the stdapp layouts and builds the argument bundles that open it
 * as a widget. Every bundle sets "Class" to this class's name, so code that instantiates widgets
 * from bundles creates this fragment. "ShareType" selects what is shared, and every type except
 * the application share nests the item bundle under "SharedItem".
 */
package com.brivalor.stdapp;

import android.os.Bundle;

public class ShareFragment extends com.brivalor.tritonapp.share.ShareFragment {
    @Override
    public int getLayout() {
        return R.layout.stdapp_recycler_light;
    }

    @Override
    protected int getItemLayout() {
        return R.layout.stdapp_share_item;
    }

    private static Bundle createBaseShareBundle() {
        Bundle widgetBundle = new Bundle();
        widgetBundle.putString("Class", ShareFragment.class.getName());
        return widgetBundle;
    }

    public static Bundle createShareAppBundle() {
        Bundle widgetBundle = createBaseShareBundle();
        // The application share has no "SharedItem" entry.
        widgetBundle.putSerializable("ShareType", ShareType.APPLICATION);
        return widgetBundle;
    }

    public static Bundle createSharePlayedSongBundle(Bundle sharedItemBundle) {
        Bundle widgetBundle = createBaseShareBundle();
        // The item bundle is stored as passed; TrackListWidget passes a played song's bundle to
        // createSharePlayedSongBundle.
        widgetBundle.putBundle("SharedItem", sharedItemBundle);
        widgetBundle.putSerializable("ShareType", ShareType.MEDIA_SONG);
        return widgetBundle;
    }
    public static Bundle createShareAlbumBundle(Bundle sharedItemBundle) {
        Bundle widgetBundle = createBaseShareBundle();
        widgetBundle.putBundle("SharedItem", sharedItemBundle);
        widgetBundle.putSerializable("ShareType", ShareType.ALBUM);
        return widgetBundle;
    }

    public static Bundle createShareNewsItem(Bundle sharedItemBundle) {
        Bundle widgetBundle = createBaseShareBundle();
        widgetBundle.putBundle("SharedItem", sharedItemBundle);
        widgetBundle.putSerializable("ShareType", ShareType.NEWS);
        return widgetBundle;
    }

    public static Bundle createSharePodcastItem(Bundle sharedItemBundle) {
        Bundle widgetBundle = createBaseShareBundle();
        widgetBundle.putBundle("SharedItem", sharedItemBundle);
        widgetBundle.putSerializable("ShareType", ShareType.PODCAST);
        return widgetBundle;
    }
}
