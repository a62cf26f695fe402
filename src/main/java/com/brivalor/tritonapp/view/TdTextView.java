/*
 * A TextView that joins the app's skinning the same way as the other Td views: its constructor
 * builds a SkinnableViewDelegate and passes the view to the TritonApp skin method, and attach and
 * detach are relayed to the delegate. The Skinnable foreground is mapped onto the text color, so a
 * skin's foreground color changes the text. Background getters and setters use the framework,
 * except the resource id, which the delegate supplies.
 */
package com.brivalor.tritonapp.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.annotation.ColorInt;

import com.brivalor.tritonapp.app.TritonApp;

public class TdTextView extends TextView implements Skinnable {

    private final SkinnableViewDelegate mSkinnableViewDelegate;

    public TdTextView(Context context) {
        this(context, null);
    }


    public TdTextView(Context context, AttributeSet attrs) {
        // Supplies the platform textViewStyle as the default style attribute, so an instance
        // without its own style still takes the theme's text view defaults.
        this(context, attrs, android.R.attr.textViewStyle);
    }


    public TdTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mSkinnableViewDelegate = new SkinnableViewDelegate(this, attrs, defStyle);
        // Not done in layout editor previews, where casting the application context to TritonApp
        // may fail.
        if (!isInEditMode())
            ((TritonApp) context.getApplicationContext()).skin(this);
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mSkinnableViewDelegate.onAttachedToWindow();
    }


    @Override
    public void onDetachedFromWindow() {
        mSkinnableViewDelegate.onViewDetachedFromWindow();
        super.onDetachedFromWindow();
    }


    //==============================================================================================
    // Background
    //==============================================================================================

    @Override
    public Drawable getBackground() {
        return super.getBackground();
    }


    @Override
    public int getBackgroundResource() {
        // Answered by the delegate, not by the View's background drawable.
        return mSkinnableViewDelegate.getBackgroundResource();
    }


    @SuppressWarnings("deprecation")
    @Override
    public void setBackground(Drawable background) {

        // We need to check the API level because setBackgroundDrawable() has been deprecated
        // in API level 16, and setBackground() doesn't exist in API level < 16.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            super.setBackgroundDrawable(background);
        else
            super.setBackground(background);
    }


    @Override
    public void setBackgroundColor(@ColorInt int color) {
        super.setBackgroundColor(color);
    }


    //==============================================================================================
    // Foreground (TextColor)
    //==============================================================================================

    public ColorStateList getForegroundColors() {
        // Returns the full state list, not just the current color; the int setter below replaces
        // it with one color for every state.
        return super.getTextColors();
    }


    public void setForegroundColor(ColorStateList foregroundColors) {
        super.setTextColor(foregroundColors);
    }


    @Override
    public void setForegroundColor(@ColorInt int color) {
        super.setTextColor(color);
    }
}
