/*
 * Binds one feed Bundle to the feed item layout: a nested image holder bound from "Image", date,
 * description, URL and title text views, a scroll view, a share button and a select button. Its
 * enhancer is a FeedParser in enhancer mode, which makes the parse task header-only, so an
 * enhancer run fetches only feed-level fields.
 */
package com.brivalor.tritonapp.feed;

import android.content.Context;
import android.view.View;

import com.brivalor.tritonapp.R;
import com.brivalor.tritonapp.graphics.ImageViewHolder;
import com.brivalor.tritonapp.parser.Parser;
import com.brivalor.tritonapp.viewholder.ViewHolder;

public class FeedViewHolder extends ViewHolder {

    public FeedViewHolder(View view, boolean enableEnhancer) {
        super(view, enableEnhancer);
    }


    @Override
    protected void addNestedWidgets(View view){
        addNestedViewHolder( new ImageViewHolder(view, R.id.tritonApp_feedViewHolder_imageView, false), "Image" );
    }


    @Override
    protected void addViewUpdaters(){
        // The date view receives "Timestamp" together with "RawTime" and "TimeFormat", the pair
        // FeedParser always stores side by side.
        addFullDateTextViewUpdater(R.id.tritonApp_feedViewHolder_textView_date,  "Timestamp", "RawTime", "TimeFormat");
        // "Description" and "DescriptionHtml" are the plain and HTML keys that the parser fills
        // depending on the content type.
        addHtmlTextViewUpdater(R.id.tritonApp_feedViewHolder_textView_description, "Description", "DescriptionHtml");
        addTextViewUpdater(R.id.tritonApp_feedViewHolder_textView_url, "Url");
        addTextViewUpdater(R.id.tritonApp_feedViewHolder_textView_title, "Title");
        addScrollViewUpdater(R.id.tritonApp_feedViewHolder_scrollView);
        addShareButtonViewUpdater(R.id.tritonApp_feedViewHolder_button_share);

        setSelectButtonId(R.id.tritonApp_feedViewHolder_compoundButton_select);
    }


    @Override
    @SuppressWarnings("unchecked")
    protected Parser createEnhancer(Context context){
        FeedParser parser = new FeedParser(context);
        parser.setEnhancerMode(true);
        return parser;
    }


    @Override
    protected String makeTag(){
        return "FeedViewHolder";
    }
}
