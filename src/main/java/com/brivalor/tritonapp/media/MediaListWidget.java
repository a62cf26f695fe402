package com.brivalor.tritonapp.media;

import android.content.Context;
import android.os.Bundle;

import com.brivalor.tritonapp.BundleListWidget;
import com.brivalor.tritonapp.adapter.BundleArrayAdapter;
import com.brivalor.tritonapp.data.TdBundle;

import java.util.ArrayList;

/**
 * Base class for fragments that contain a list of medias.
 */
public abstract class MediaListWidget extends BundleListWidget {
    /**
     * Internal
     */
    public static final String ARG_MEDIAS = "Bundles";


    @Override
    protected BundleArrayAdapter createBundleArrayAdapter(Context context, int resTextViewId, ArrayList<Bundle> bundleArray) {
        return new MediaAdapter(context, resTextViewId, bundleArray);
    }


    @Override
    protected TdBundle.Comparator createListComparator() {
        return new MediaBundle.Comparator();
    }


    /**
     * Copies the data of already enhanced items into the matching new items.
     */
    @Override
    public void setItems(ArrayList<Bundle> newItems) {
        // Only the first 64 items of each list are compared, which caps the search at 64 × 64 =
        // 4096 comparisons. An enhanced old item beyond index 63 passes nothing on.
        ArrayList<Bundle> oldItems = getItems();

        if (oldItems != null && newItems != null && !newItems.isEmpty()) {
            int newItemCount = Math.min(64, newItems.size());
            final int oldItemCount = Math.min(64, oldItems.size());
            Bundle oldBundle;

            for (int i = 0; i < oldItemCount; ++i) {
                oldBundle = oldItems.get(i);

                // If this bundle is already enhanced
                if (oldBundle.getBoolean(MediaBundle.BOOL_ENHANCED)) {
                    // Search for this bundle in the new bundle array
                    for (int j = 0; j < newItemCount; ++j) {
                        Bundle newBundle = newItems.get(j);

                        // Only the first matching new item receives the old data. putAll
                        // overwrites keys that exist in both bundles with the old values.
                        if (MediaBundle.equals(oldBundle, newBundle)) {
                            newBundle.putAll(oldBundle);
                            break;
                        }
                    }
                }
            }
        }

        super.setItems(newItems);
    }
}
