/*
 * Key names for a feed bundle. normalise ensures the bundle has an id, which TdBundle.equals and
 * the comparator depend on.
 */
package com.brivalor.tritonapp.feed;

import android.os.Bundle;
import android.text.TextUtils;

import com.brivalor.tritonapp.data.TdBundle;

public abstract class FeedBundle extends TdBundle {

    // Strings
    public static final String STR_TITLE = "Title";
    public static final String STR_DESCRIPTION = "Description";
    public static final String STR_DESCRIPTION_HTML = "DescriptionHtml";
    public static final String STR_URL = "Url";
    public static final String STR_TIME_FORMAT = "TimeFormat";
    public static final String STR_RAW_TIME = "RawTime";
    public static final String LONG_TIMESTAMP = "Timestamp";
    public static final String ARRAYLIST_ITEM = "Items";
    public static final String IMAGEBUNDLE = "Image";

    public static void normalise(Bundle bundle) {
        if (bundle == null) return;

        // An existing id is kept. Otherwise the feed URL is used, and without a URL "id" is joined
        // with the title and raw time, where missing parts appear as "null"; a title of "News"
        // with no raw time gives "idNewsnull".
        if (TextUtils.isEmpty(bundle.getString(STR_ID))) {
            String url = bundle.getString(STR_URL);
            if (TextUtils.isEmpty(url)) {
                bundle.putString(STR_ID, "id" + bundle.getString(STR_TITLE) + bundle.getString(STR_RAW_TIME));
            } else {
                bundle.putString(STR_ID, url);
            }
        }
    }
}
