package com.brivalor.tritonapp.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.annotation.ColorInt;

import com.brivalor.tritonapp.app.TritonApp;

/**
 * A LinearLayout on which TritonApp applies a skin.
 * <p></p>
 * How to use: Create a LinearLayout in a XML layout as you would normally do, but use "TdLinearLayout"
 * instead of "LinearLayout".
 */
public class TdLinearLayout extends LinearLayout implements Skinnable {
    /**
     * The skin is applied through this delegate and TritonApp. Foreground colour is not supported.
     */
    private final SkinnableViewDelegate mSkinnableViewDelegate;


    public TdLinearLayout(Context context) {
        this(context, null);
    }


    /**
     * Passes no default style attribute, so both super and the delegate get 0 and no theme style
     * is read.
     */
    public TdLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        mSkinnableViewDelegate = new SkinnableViewDelegate(this, attrs, 0);

        // Style with TritonApp object
        if (!isInEditMode()) {
            ((TritonApp) context.getApplicationContext()).skin(this);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mSkinnableViewDelegate.onAttachedToWindow();
    }


    /**
     * The delegate is notified last on attach and first on detach, so it only runs while the view
     * is attached.
     */
    @Override
    public void onDetachedFromWindow() {
        mSkinnableViewDelegate.onViewDetachedFromWindow();
        super.onDetachedFromWindow();
    }


    // To implement the Skinnable interface
    // -----------------------------------------------------------------------------------------------------------------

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
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            super.setBackgroundDrawable(background);
        else
            super.setBackground(background);
    }


    @Override
    public void setBackgroundColor(@ColorInt int color) {
        super.setBackgroundColor(color);
    }


    /**
     * Foreground colour calls are ignored, and getForegroundColors returns null.
     */
    @Override
    public void setForegroundColor(@ColorInt int color) {
        // This view does not support setting foreground color
    }


    @Override
    public void setForegroundColor(ColorStateList colorStateList) {
        // This view does not support setting foreground color
    }


    @Override
    public ColorStateList getForegroundColors() {
        // This view does not support setting foreground color
        return null;
    }

}
