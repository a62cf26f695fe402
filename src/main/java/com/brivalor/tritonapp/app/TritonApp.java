package com.brivalor.tritonapp.app;

import android.app.Application;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.SparseArray;
import android.util.SparseIntArray;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivalor.tritonapp.graphics.ColorUtil;
import com.brivalor.tritonapp.view.Skinnable;

/**
 * Application holding the station skin: placeholder colors and drawables of the layouts are
 * replaced by the station ones in every {@link Skinnable} view.
 */
public abstract class TritonApp extends Application {
    public static final String ACTION_SKIN_UPDATED = "com.brivalor.TritonApp.action.SKIN_UPDATED";

    private final SparseIntArray mSkinColors = new SparseIntArray();
    private final SparseArray<Drawable> mSkinDrawables = new SparseArray<>();


    /**
     * Build the skin of the station, then tell the skinnable views.
     */
    public void setStationSkin(Bundle station) {
        mSkinColors.clear();
        mSkinDrawables.clear();

        initStationSkinColors(station);
        initStationSkinDrawables(station);

        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_SKIN_UPDATED));
    }


    /**
     * Fill the skin colors with {@link #putSkinColor(int, int)}.
     */
    protected abstract void initStationSkinColors(Bundle station);


    /**
     * Fill the skin drawables with {@link #putSkinDrawable(int, Drawable)}; called after the colors.
     */
    protected abstract void initStationSkinDrawables(Bundle station);


    /**
     * @param placeholderColor Color value used in the layouts
     * @param skinColor        Color value displayed instead
     */
    protected void putSkinColor(int placeholderColor, int skinColor) {
        mSkinColors.put(placeholderColor, skinColor);
    }


    /**
     * @param drawableResId Drawable resource used as background in the layouts
     * @param drawable      Drawable displayed instead
     */
    protected void putSkinDrawable(int drawableResId, Drawable drawable) {
        mSkinDrawables.put(drawableResId, drawable);
    }


    public Drawable getSkinDrawable(int drawableResId) {
        return mSkinDrawables.get(drawableResId);
    }


    /**
     * Apply the skin to the initial look of a view: background drawable or color, foreground colors.
     */
    public void skin(Skinnable view) {

        // Background
        final Drawable skinDrawable = getSkinDrawable(view.getBackgroundResource());
        final Drawable background = view.getBackground();
        if (skinDrawable != null) {
            // One drawable instance per view
            final Drawable.ConstantState state = skinDrawable.getConstantState();
            final Drawable drawable = (state == null) ? skinDrawable : state.newDrawable(getResources());
            drawable.setColorFilter(skinDrawable.getColorFilter());
            view.setBackground(drawable);
        }
        else if (background instanceof ColorDrawable) {
            final int colorIdx = mSkinColors.indexOfKey(ColorUtil.getColor((ColorDrawable) background));
            if (colorIdx >= 0)
                view.setBackgroundColor(mSkinColors.valueAt(colorIdx));
        }

        // Foreground
        final ColorStateList foregroundColors = view.getForegroundColors();
        if (foregroundColors != null && mSkinColors.size() > 0) {
            final int[][] states = ColorUtil.getStates(foregroundColors);
            final int[] colors = ColorUtil.getColors(foregroundColors);
            if (states != null && colors != null) {
                final int[] skinColors = colors.clone();
                boolean skinned = false;
                for (int i = 0; i < skinColors.length; i++) {
                    final int colorIdx = mSkinColors.indexOfKey(skinColors[i]);
                    if (colorIdx >= 0) {
                        skinColors[i] = mSkinColors.valueAt(colorIdx);
                        skinned = true;
                    }
                }
                if (skinned)
                    view.setForegroundColor(new ColorStateList(states, skinColors));
            }
        }
    }
}
