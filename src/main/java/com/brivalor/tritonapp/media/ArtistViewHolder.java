/*
 * Binds an artist bundle to its views: biography and name text, a scroll view, and a nested image
 * holder fed from the "MainImage" sub-bundle; enhancement uses an ArtistEnhancer.
 */
package com.brivalor.tritonapp.media;

import android.content.Context;
import android.view.View;

import com.brivalor.tritonapp.R;
import com.brivalor.tritonapp.graphics.ImageViewHolder;
import com.brivalor.tritonapp.media.npe.ArtistEnhancer;
import com.brivalor.tritonapp.media.npe.NpeParser;
import com.brivalor.tritonapp.viewholder.ViewHolder;
import com.brivalor.util.Log;

public class ArtistViewHolder extends ViewHolder {

    public ArtistViewHolder(View rootView, boolean npeEnabled) {
        super(rootView, npeEnabled);
    }


    @Override
    protected String makeTag() {
        return Log.makeTag("ArtistViewHolder");
    }


    @Override
    protected void addNestedWidgets(View rootView) {
        // The nested holder shares this holder's enhancer flag and reads the single main image,
        // not the "Images" list.
        addNestedViewHolder(
                new ImageViewHolder(rootView, R.id.tritonApp_artistViewHolder_imageView, isEnhancerEnabled()),
                ArtistBundle.IMAGEBUNDLE_MAIN);
    }


    @Override
    protected void addViewUpdaters() {
        addTextViewUpdater(R.id.tritonApp_artistViewHolder_textView_biography, ArtistBundle.STR_BIOGRAPHY);
        addTextViewUpdater(R.id.tritonApp_artistViewHolder_textView_name, ArtistBundle.STR_NAME);
        addScrollViewUpdater(R.id.tritonApp_artistViewHolder_scrollView);
    }


    @Override
    protected NpeParser createEnhancer(Context context) {
        // Built from the context passed in, so each call yields a new enhancer.
        return new ArtistEnhancer(context);
    }
}
