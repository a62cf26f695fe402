/*
 * Binds a feed item bundle to its views. The image comes from a nested image bundle, while the
 * title, link, description, date, duration, scroll position and share button each read their own
 * FeedItemBundle keys.
 */
package com.brivalor.tritonapp.feed;

import android.view.View;

import com.brivalor.tritonapp.R;
import com.brivalor.tritonapp.graphics.ImageViewHolder;
import com.brivalor.tritonapp.viewholder.ViewHolder;

public class FeedItemViewHolder extends ViewHolder {

    public FeedItemViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    protected void addNestedWidgets(View rootView) {
        // The nested image holder reads the sub-bundle stored under IMAGEBUNDLE. Its overlay
        // button acts as the image's select button, and false is passed as its third argument.
        ImageViewHolder ivh = new ImageViewHolder(rootView, R.id.tritonApp_feedItemViewHolder_imageView, false);
        ivh.setSelectButtonId(R.id.tritonApp_feedItemViewHolder_button_imageOverlay);
        addNestedViewHolder(ivh, FeedItemBundle.IMAGEBUNDLE);
    }

    @Override
    protected void addViewUpdaters() {
        addDurationTextViewUpdater(R.id.tritonApp_feedItemViewHolder_textView_duration, FeedItemBundle.INT_DURATION);
        // The description view is given both the plain and the HTML description keys.
        addHtmlTextViewUpdater(R.id.tritonApp_feedItemViewHolder_textView_description, FeedItemBundle.STR_DESCRIPTION, FeedItemBundle.STR_DESCRIPTION_HTML);
        // The date view is given the timestamp, the raw time text and the time format keys
        // together.
        addFullDateTextViewUpdater(R.id.tritonApp_feedItemViewHolder_textView_date, FeedItemBundle.LONG_TIMESTAMP,
                FeedItemBundle.STR_RAW_TIME, FeedItemBundle.STR_TIME_FORMAT);
        addTextViewUpdater(R.id.tritonApp_feedItemViewHolder_textView_title, FeedItemBundle.STR_TITLE);
        addTextViewUpdater(R.id.tritonApp_feedItemViewHolder_textView_url, FeedItemBundle.STR_LINK_URL);

        addScrollViewUpdater(R.id.tritonApp_feedItemViewHolder_scrollView);

        addShareButtonViewUpdater(R.id.tritonApp_feedItemViewHolder_button_share);
        // The compound button selects the item, which works with the single-selection mode set in
        // FeedItemRecyclerFragment.
        setSelectButtonId(R.id.tritonApp_feedItemViewHolder_compoundButton_select);
    }

    @Override
    protected String makeTag() {
        return "FeedItemViewHolder";
    }
}
