/*
 * Makes the checkable frame layout clickable and focusable, and has each click toggle it before
 * the normal click handling runs.
 */
package com.brivalor.tritonapp.view;

import android.content.Context;
import android.util.AttributeSet;

public class TdCompoundFrameLayout extends TdCheckableFrameLayout {
    public TdCompoundFrameLayout(Context context) {
        this(context, null);
    }

    public TdCompoundFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TdCompoundFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setClickable(true);
        setFocusable(true);
    }


    @Override
    public boolean performClick() {
        // Calls activateFromUiFlag before toggle, then runs the normal click handling, so click
        // listeners see the new state.
        activateFromUiFlag();
        toggle();
        return super.performClick();
    }
}
