/*
 * Reports checked-state changes; isFromUi marks changes caused by user interaction.
 */
package com.brivalor.tritonapp.view;

import android.view.View;

/**
 *  Broadcast change state events.
 */
public interface OnCheckedChangeListener
{
    void onCheckedChanged(View view, boolean isChecked, boolean isFromUi);
}
