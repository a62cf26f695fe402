/*
 * Joins the app's skinning system: a SkinnableViewDelegate tracks the background resource and the
 * attach state, the application skins the button when it is built outside edit mode, and the
 * Skinnable foreground color maps to the button's text color.
 */
package com.brivalor.tritonapp.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.RadioButton;

import androidx.annotation.ColorInt;

import com.brivalor.tritonapp.app.TritonApp;

public class TdRadioButton extends RadioButton implements Skinnable {

    private final SkinnableViewDelegate mSkinnableViewDelegate;


    public TdRadioButton(Context context) {
        this(context, null);
    }


    public TdRadioButton(Context context, AttributeSet attrs) {
        // Passes the platform radioButtonStyle, so a view inflated from XML keeps the standard
        // radio look.
        this(context, attrs, android.R.attr.radioButtonStyle);
    }


    public TdRadioButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Outside edit mode, the application context must be a TritonApp for the skin call to
        // succeed.
        mSkinnableViewDelegate = new SkinnableViewDelegate(this, attrs, defStyleAttr);

        if (!isInEditMode()) {
            // Style with TritonApp object
            ((TritonApp) context.getApplicationContext()).skin(this);
        }
    }


    // To implement the Skinnable interface
    // -----------------------------------------------------------------------------------------------------------------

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

    @Override
    public Drawable getBackground() {
        return super.getBackground();
    }


    @Override
    public int getBackgroundResource() {
        return mSkinnableViewDelegate.getBackgroundResource();
    }


    @Override
    public void setBackground(Drawable background) {
        // setBackground exists only from API 16, hence the deprecated call on older versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            super.setBackgroundDrawable(background);
        else
            super.setBackground(background);
    }


    @Override
    public void setBackgroundColor(@ColorInt int color) {
        super.setBackgroundColor(color);
    }


    @Override
    public ColorStateList getForegroundColors() {
        // The foreground color here is the text color list, so skins read and write the same value
        // as setTextColor.
        return super.getTextColors();
    }


    @Override
    public void setForegroundColor(ColorStateList colorStateList) {
        super.setTextColor(colorStateList);
    }


    @Override
    public void setForegroundColor(@ColorInt int color) {
        // A single color becomes a list that is not stateful, replacing any per-state text colors.
        super.setTextColor(color);
    }

}
