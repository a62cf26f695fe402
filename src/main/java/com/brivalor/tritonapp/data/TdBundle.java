/*
 * Shared bundle keys and helpers built around each bundle's string id. putDefaultId fills in a
 * missing id, equals treats bundles with the same id as equal, and Comparator orders bundles only
 * once a sort bundle with an id is set. Within that ordering, pinned ids come first and subclasses
 * decide the rest.
 */
package com.brivalor.tritonapp.data;

import android.os.Bundle;
import android.text.TextUtils;

import com.brivalor.tritonapp.util.StringUtil;

import java.text.Collator;
import java.util.HashSet;

/**
 * Common keys and helpers for the Bundles used in this library.
 */
public abstract class TdBundle {

    /* Bundle keys */
    public static final String STR_ID = "Id";
    public static final String LONG_ID_HASH = "IdHash";

    /**
     * An existing non-empty id is never overwritten. Example: defaultId "3" with appendId "x"
     * produces "3_x", which is passed through StringUtil.scrubString before storing.
     */
    public static void putDefaultId(Bundle bundle, String defaultId, String appendId) {
        if (bundle == null) return;

        String id = bundle.getString(TdBundle.STR_ID);
        if (TextUtils.isEmpty(id)) {
            bundle.putString(STR_ID, StringUtil.scrubString((appendId == null) ? defaultId : defaultId + "_" + appendId));
        }
    }

    /**
     * Subclasses supply internalCompare; this base class handles equal ids, the unsorted state and
     * pinned items before calling it.
     */
    public abstract static class Comparator implements java.util.Comparator<Bundle> {

        protected final Collator mCollator = Collator.getInstance();
        private HashSet<String> mOnTopItemIds;
        private Bundle mSortBundle;

        public Comparator() {
            // PRIMARY strength makes the collator ignore case and accent differences, so "a" and
            // "Á" compare as equal.
            mCollator.setStrength(Collator.PRIMARY);
        }

        @Override
        public int compare(Bundle bundle1, Bundle bundle2) {
            // Bundles that share an id compare as equal before any pinning or field comparison is
            // attempted.
            if (TdBundle.equals(bundle1, bundle2)) {
                return 0;//no work to do
            }

            if (getSortId() == null) {
                // Without a sort bundle or its id, every pair compares equal, so no reordering
                // happens.
                return 0; /* Not sorted */
            }

            // Put some bundles on top of the list
            if (mOnTopItemIds != null && !mOnTopItemIds.isEmpty()) {
                int result = compareOnTopItems(bundle1, bundle2);
                if (result != 0) {
                    return result;
                }
            }

            return internalCompare(bundle1, bundle2);
        }

        public void setOnTopItemIds(HashSet<String> onTopItemIds) {
            mOnTopItemIds = onTopItemIds;
        }

        public String getSortId() {
            // The sort id is the STR_ID stored in the sort bundle, not in the items being sorted.
            return (mSortBundle == null) ? null : mSortBundle.getString(STR_ID);
        }

        public void setSortBundle(Bundle bundle) {
            mSortBundle = bundle;
        }

        protected abstract int internalCompare(Bundle bundle1, Bundle bundle2);

        protected int compareOnTopItems(Bundle bundle1, Bundle bundle2) {
            if (mOnTopItemIds == null || mOnTopItemIds.isEmpty()) {
                return 0;
            }

            String id1 = bundle1.getString(STR_ID);
            boolean inOnTopItemIds1 = mOnTopItemIds.contains(id1);

            String id2 = bundle2.getString(STR_ID);
            boolean inOnTopItemIds2 = mOnTopItemIds.contains(id2);

            // Example: if only bundle1's id is pinned, the result is -1 and bundle1 sorts first.
            // If both or neither are pinned, the result is 0 and internalCompare decides.
            if (inOnTopItemIds1 != inOnTopItemIds2) {
                return inOnTopItemIds1 ? -1 : 1;
            }

            return 0;
        }

        protected int compareStrField(Bundle bundle1, Bundle bundle2, String fieldName) {
            String value1 = bundle1.getString(fieldName);
            if (value1 == null) {
                // Bundles with no value for the field sort after those that have one; two missing
                // values are equal.
                return (bundle2.getString(fieldName) == null) ? 0 : 1;
            } else {
                String value2 = bundle2.getString(fieldName);
                return (value2 == null) ? -1 : mCollator.compare(value1, value2);
            }
        }
    }

    public static boolean equals(Bundle bundle1, Bundle bundle2) {
        if (bundle1 == bundle2) {
            return true;
        } else if (bundle1 == null || bundle2 == null) {
            return false;
        } else {
            // Compares ids only, so two bundles that both lack an id count as equal.
            return TextUtils.equals(bundle1.getString(STR_ID), bundle2.getString(STR_ID));
        }
    }
}
