package com.brivalor.tritonapp.view;

import android.widget.Checkable;

/**
 *  Custom skinnable view that broadcasts its checked state changes, telling whether they came from the UI. <br/>
 *  Code is required to call the activateFromUiFlag() method before setChecked() for a change to be flagged as coming from the UI.
 */
public interface TdCheckable extends Checkable
{
    /**
     * Holds one listener at a time. Setting another replaces it, and null stops notifications.
     */
    void setOnCheckedChangeListener(OnCheckedChangeListener listener);
}
