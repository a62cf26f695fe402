/*
 * A Button whose look comes from the app skin. The constructor builds a delegate that records the
 * look set by the layout, then applies the current skin, except in editor preview. Attach and
 * detach are forwarded so the delegate listens for skin updates only while the button is attached.
 * Skinnable's foreground calls map onto the button's text colors.
 */
package com.brivalor.tritonapp.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.Button;

import androidx.annotation.ColorInt;

import com.brivalor.tritonapp.app.TritonApp;

/**
 *  Button with a configurable look.
 */
public class TdButton extends Button implements Skinnable
{
    private final SkinnableViewDelegate mSkinnableViewDelegate;


    public TdButton(Context context)
    {
        this(context, null);
    }


    public TdButton(Context context, AttributeSet attrs)
    {
        // Falls back to the platform button style when no style is given.
        this(context, attrs, android.R.attr.buttonStyle);
    }


    public TdButton(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        // View behavior delegates
        mSkinnableViewDelegate = new SkinnableViewDelegate(this, attrs, defStyleAttr);

        // Custom look
        if (!isInEditMode()) {
            ((TritonApp) context.getApplicationContext()).skin(this);
        }
    }


    //###############################################################################################
    // SKINNABLE IMPLEMENTATION
    //###############################################################################################
    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // Registers for skin updates once attached.
        mSkinnableViewDelegate.onAttachedToWindow();
    }


    @Override
    public void onDetachedFromWindow()
    {
        // Unregisters before super so no skin update is handled after detaching begins.
        mSkinnableViewDelegate.onViewDetachedFromWindow();
        super.onDetachedFromWindow();
    }


    @Override
    public Drawable getBackground()
    {
        return super.getBackground();
    }


    @Override
    public int getBackgroundResource()
    {
        // Returns the layout's background resource, not the current background.
        return mSkinnableViewDelegate.getBackgroundResource();
    }


    @SuppressWarnings("deprecation")
    @Override
    public void setBackground(Drawable background)
    {
        // setBackground only exists from JELLY_BEAN on; older versions use the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            super.setBackgroundDrawable(background);
        }
        else {
            super.setBackground(background);
        }
    }


    @Override
    public void setBackgroundColor(@ColorInt int color)
    {
        super.setBackgroundColor(color);
    }


    @Override
    public ColorStateList getForegroundColors()
    {
        // The foreground of this view is its text color state list.
        return super.getTextColors();
    }


    @Override
    public void setForegroundColor(ColorStateList foregroundColor)
    {
        super.setTextColor(foregroundColor);
    }


    @Override
    public void setForegroundColor(@ColorInt int foregroundColor)
    {
        super.setTextColor(foregroundColor);
    }
}
