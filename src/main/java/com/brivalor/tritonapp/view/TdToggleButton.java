/*
 * A ToggleButton that is skinned like the other Td views, with the foreground mapped to the text
 * color. It reports check changes to a single app-level OnCheckedChangeListener, along with
 * whether the change came from a user click. performClick raises a flag, the framework's toggle
 * calls setChecked, and setChecked forwards that flag to the listener and then clears it. The
 * listener is called only when the state actually changes, and a guard stops it from being
 * re-entered when it sets the state itself.
 */
package com.brivalor.tritonapp.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ToggleButton;

import androidx.annotation.ColorInt;

import com.brivalor.tritonapp.app.TritonApp;

/**
 * Toggle button extension displaying skinnable background, and foreground.<br/>
 * <p/>
 * The following attributes are available:<br/>
 * backgroundDrawable<br/>
 * foregroundColorStateList<br/>
 */
public class TdToggleButton extends ToggleButton implements Skinnable, TdCheckable {

    private final SkinnableViewDelegate mSkinnableViewDelegate;
    private com.brivalor.tritonapp.view.OnCheckedChangeListener mOnCheckedChangeListener;

    /**
     * True while the listener runs; a setChecked call made from inside the listener updates the
     * state without notifying again.
     */
    private boolean mBroadcasting;
    /**
     * Set by performClick and cleared by every setChecked call, so only the setChecked that the
     * click triggers is reported as coming from the UI.
     */
    private boolean mFromUi;



    public TdToggleButton(Context context) {
        this(context, null);
    }


    public TdToggleButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyleToggle);
    }


    public TdToggleButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mSkinnableViewDelegate = new SkinnableViewDelegate(this, attrs, defStyle);
        if(!isInEditMode())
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
        return mSkinnableViewDelegate.getBackgroundResource();
    }


    @SuppressWarnings("deprecation")
    @Override
    public void setBackground(Drawable background) {

        // We need to check the API level because setBackgroundDrawable() has been deprecated
        // in API level 16, and setBackground() doesn't exist in API level < 16.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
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
        return super.getTextColors();
    }


    public void setForegroundColor(ColorStateList foregroundColors) {
        super.setTextColor(foregroundColors);
    }


    public void setForegroundColor(@ColorInt int color) {
        super.setTextColor(color);
    }


    //==============================================================================================
    @Override
    public boolean performClick() {
        // Example: an unchecked button is tapped, the flag becomes true, the framework toggle
        // calls setChecked(true), and the listener receives (this, true, true).
        mFromUi = true;
        return super.performClick();
    }


    @Override
    public void setChecked(boolean checked) {
        setChecked(checked, mFromUi);
    }


    protected void setChecked(boolean checked, boolean fromUi) {
        if (isChecked() != checked && !mBroadcasting) {
            mBroadcasting = true;
            if (mOnCheckedChangeListener != null) {
                // The listener runs before super.setChecked, so isChecked() still returns the
                // previous state inside the callback.
                mOnCheckedChangeListener.onCheckedChanged(this, checked, fromUi);
            }
            mBroadcasting = false;
        }

        // Cleared even when no change was reported, so a later programmatic call is not mistaken
        // for a UI one.
        mFromUi = false;
        super.setChecked(checked);
    }


    @Override
    public void setOnCheckedChangeListener(com.brivalor.tritonapp.view.OnCheckedChangeListener listener) {
        // Only one listener is held; a new one replaces the old, and null stops notifications.
        mOnCheckedChangeListener = listener;
    }
}
