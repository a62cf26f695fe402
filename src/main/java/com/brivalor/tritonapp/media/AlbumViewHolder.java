/*
 * Binds an album bundle to its detail views: text updaters for duration, release year, genres and
 * title, a scroll view, share and select buttons, and a nested image holder fed from the album's
 * "Image" sub-bundle. Its enhancer is an AlbumEnhancer built for the given context.
 */
package com.brivalor.tritonapp.media;

import android.content.Context;
import android.view.View;

import com.brivalor.tritonapp.R;
import com.brivalor.tritonapp.graphics.ImageViewHolder;
import com.brivalor.tritonapp.media.npe.AlbumEnhancer;
import com.brivalor.tritonapp.media.npe.NpeParser;
import com.brivalor.tritonapp.viewholder.ViewHolder;
import com.brivalor.util.Log;

public class AlbumViewHolder extends ViewHolder {

    public AlbumViewHolder(View rootView, boolean npeEnabled) {
        super(rootView, npeEnabled);
    }


    @Override
    protected String makeTag() {
        return Log.makeTag("AlbumViewHolder");
    }


    @Override
    protected void addNestedWidgets(View rootView) {

        // The nested image holder shares this holder's enhancer flag.
        ImageViewHolder imageViewHolder = new ImageViewHolder(rootView, R.id.tritonApp_albumViewHolder_imageView, isEnhancerEnabled());
        imageViewHolder.setSelectButtonId(R.id.tritonApp_albumViewHolder_button_imageOverlay);

        // This is the sub-bundle that AlbumBundle.normalize fills from the artist's main image
        // when the album has none.
        addNestedViewHolder(imageViewHolder, AlbumBundle.IMAGEBUNDLE);
    }


    @Override
    protected void addViewUpdaters() {

        addDurationTextViewUpdater(R.id.tritonApp_albumViewHolder_textView_duration, AlbumBundle.INT_DURATION);
        addIntegerTextViewUpdater(R.id.tritonApp_albumViewHolder_textView_releaseYear, AlbumBundle.INT_YEAR);
        addScrollViewUpdater(R.id.tritonApp_albumViewHolder_scrollView);
        // Genres are read as a string list under "Genres", not as a single string.
        addStringArrayTextViewUpdater(R.id.tritonApp_albumViewHolder_textView_genres, AlbumBundle.ARRAYLIST_STR_GENRE);
        addTextViewUpdater(R.id.tritonApp_albumViewHolder_textView_title, AlbumBundle.STR_TITLE);
        addShareButtonViewUpdater(R.id.tritonApp_albumViewHolder_button_share);
        setSelectButtonId(R.id.tritonApp_albumViewHolder_compoundButton_select);
    }


    @Override
    protected NpeParser createEnhancer(Context context) {
        return new AlbumEnhancer(context);
    }

}
