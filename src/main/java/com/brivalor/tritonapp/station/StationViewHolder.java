/*
 * Binds the fields of a station bundle to the views of a station row. addNestedWidgets attaches an
 * image view holder under the key "Image" with its own overlay select button. addViewUpdaters maps
 * each text view to the bundle key it shows, and adds a scroll view, a favorite toggle and a
 * select button. The favorite toggle reuses the base favorite-button updater and supplies only a
 * FavoriteStationDatabase built from the button's context.
 */
package com.brivalor.tritonapp.station;

import android.view.View;

import com.brivalor.tritonapp.FavoriteDatabase;
import com.brivalor.tritonapp.R;
import com.brivalor.tritonapp.graphics.ImageViewHolder;
import com.brivalor.tritonapp.view.TdCompoundImageButton;
import com.brivalor.tritonapp.viewholder.ViewHolder;

@SuppressWarnings("UnusedDeclaration")
public class StationViewHolder extends ViewHolder {

    public StationViewHolder(View rootView) {
        super(rootView);
    }


    @Override
    protected void addNestedWidgets(View rootView) {
        // The image holder looks up its own image view inside this row's root view.
        ImageViewHolder viewHolder = new ImageViewHolder(rootView, R.id.tritonApp_stationViewHolder_imageView, false);
        viewHolder.setSelectButtonId(R.id.tritonApp_stationViewHolder_button_imageOverlay);
        addNestedViewHolder(viewHolder, "Image");
    }


    @Override
    protected void addViewUpdaters() {
        addCountryTextViewUpdater(R.id.tritonApp_stationViewHolder_textView_country, "Country");
        addLanguageTextViewUpdater(R.id.tritonApp_stationViewHolder_textView_language, "Language");
        addScrollViewUpdater(R.id.tritonApp_stationViewHolder_scrollView);
        addTextViewUpdater(R.id.tritonApp_stationViewHolder_textView_broadcaster, "Broadcaster");
        addTextViewUpdater(R.id.tritonApp_stationViewHolder_textView_city, "City");
        addTextViewUpdater(R.id.tritonApp_stationViewHolder_textView_description, "Description");
        addTextViewUpdater(R.id.tritonApp_stationViewHolder_textView_displayName, "DisplayName");
        addTextViewUpdater(R.id.tritonApp_stationViewHolder_textView_genre, "Genre");
        addTextViewUpdater(R.id.tritonApp_stationViewHolder_textView_id, "Id");
        addTextViewUpdater(R.id.tritonApp_stationViewHolder_textView_mount, "Mount");

        // Registered after the text updaters, with the select button set last.
        addFavoriteStationButtonViewUpdater(R.id.tritonApp_stationViewHolder_compoundButton_favorite);
        setSelectButtonId(R.id.tritonApp_stationViewHolder_compoundButton_select);
    }


    /**
     * Returns null and registers nothing when viewId is 0 or the root view has no such view;
     * otherwise the button is tagged with this holder before its updater is added.
     */
    public TdCompoundImageButton addFavoriteStationButtonViewUpdater(int viewId) {
        if (viewId == 0) {
            return null;
        }

        TdCompoundImageButton btn = mRootView.findViewById(viewId);
        if (btn != null) {
            btn.setTag(this);
            addViewUpdater(new FavoriteStationButtonViewUpdater(btn));
        }

        return btn;
    }


    @Override
    protected String makeTag() {
        // A fixed tag, so every instance shares the same tag.
        return "StationViewHolder";
    }


    /**
     * Changes only which favorites database backs the toggle; the checked-state handling stays in
     * the base updater.
     */
    protected static class FavoriteStationButtonViewUpdater extends ViewHolder.FavoriteButtonViewUpdater {

        FavoriteStationButtonViewUpdater(TdCompoundImageButton view) {
            super(view);
        }


        @Override
        protected FavoriteDatabase createFavoriteDatabase() {
            // Built from the button view's context, so it needs no fragment or activity reference.
            return new FavoriteStationDatabase(mView.getContext());
        }
    }
}
