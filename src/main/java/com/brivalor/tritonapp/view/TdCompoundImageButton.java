/*
 * Turns the checked image view into a clickable, focusable button with the image-button default
 * style, and toggles it on each click.
 */
package com.brivalor.tritonapp.view;

import android.content.Context;
import android.util.AttributeSet;

public class TdCompoundImageButton extends TdCheckedImageView {

    public TdCompoundImageButton(Context context) {
        this(context, null);
    }


    public TdCompoundImageButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.imageButtonStyle);
    }


    public TdCompoundImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setClickable(true);
        setFocusable(true);
    }


    @Override
    public boolean performClick() {
        // Calls activateFromUiFlag before toggle, and click listeners in super.performClick run
        // after the state has changed.
        activateFromUiFlag();
        toggle();
        return super.performClick();
    }
}
