package com.brivalor.tritonapp.app;

import android.os.Bundle;

/**
 * A fragment that can be listed as a widget (main menu, pager page, dialog).
 */
public interface Widget {

    /**
     * @param appConfig    The app config
     * @param station      The current station
     * @param widgetBundle The widget declaration (Class, Label, Id and its arguments)
     * @return true when the widget has something to display
     */
    boolean shouldBeDisplayed(Bundle appConfig, Bundle station, Bundle widgetBundle);
}
