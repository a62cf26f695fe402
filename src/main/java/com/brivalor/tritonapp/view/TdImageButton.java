/*
 * An image view that uses the platform image-button default style and is made focusable.
 * Clickability is left to the style and to TdImageView.
 */
package com.brivalor.tritonapp.view;

import android.content.Context;
import android.util.AttributeSet;

public class TdImageButton extends TdImageView {

    public TdImageButton(Context context) {
        this(context, null);
    }


    public TdImageButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.imageButtonStyle);
    }


    public TdImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setFocusable(true);
    }
}
