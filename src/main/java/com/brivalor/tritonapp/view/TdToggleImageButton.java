/*
 * An image button whose displayed image follows its checked state, drawing one icon when checked
 * and another when not. The icons come from XML attributes or from the setters. Every path that
 * changes the state or an icon calls syncIconState, so the image stays in step.
 */
package com.brivalor.tritonapp.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.brivalor.tritonapp.R;

/**
 * Toggle button that use different icons depending its state.<br/>
 * <p/>
 * The following attributes are available:<br/>
 * backgroundDrawable<br/>
 * foregroundColorStateList<br/>
 */
public class TdToggleImageButton extends TdCompoundImageButton {

    private Drawable mIconOnDrawable;
    private Drawable mIconOffDrawable;


    public TdToggleImageButton(Context context) {
        this(context, null);
    }


    public TdToggleImageButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.imageButtonStyle);
    }


    public TdToggleImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Load the TdToggleImageButton attributes from the XML
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TdToggleImageButton, defStyle, 0);
        // Either attribute may be absent, leaving that icon null.
        mIconOnDrawable = a.getDrawable(R.styleable.TdToggleImageButton_iconOnDrawable);
        mIconOffDrawable = a.getDrawable(R.styleable.TdToggleImageButton_iconOffDrawable);
        // Runs once both icons are read, so the first image matches the starting state.
        syncIconState();
        a.recycle();
    }


    //==============================================================================================

    public void setChecked(boolean checked) {
        super.setChecked(checked);
        // Synced after the parent stores the state, because syncIconState reads isChecked().
        syncIconState();
    }


    //==============================================================================================

    private void syncIconState() {

        boolean isChecked = isChecked();

        // If the icon for the current state is null the image is left unchanged; for example, a
        // checked button with no on-icon keeps whatever image was showing.
        if (isChecked && mIconOnDrawable != null)
            setImageDrawable(mIconOnDrawable);
        else if (!isChecked && mIconOffDrawable != null)
            setImageDrawable(mIconOffDrawable);
    }


    //==============================================================================================

    public Drawable getIconOn() {
        return mIconOnDrawable;
    }


    public void setIconOn(Drawable iconOn) {
        mIconOnDrawable = iconOn;
        syncIconState();
    }


    public Drawable getIconOff() {
        return mIconOffDrawable;
    }


    public void setIconOff(Drawable iconOff) {
        mIconOffDrawable = iconOff;
        syncIconState();
    }
}
