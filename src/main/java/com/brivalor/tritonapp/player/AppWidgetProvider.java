package com.brivalor.tritonapp.player;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;

import com.brivalor.util.Log;

/**
 * Home screen player widget. Its views are pushed by PlayerService (same layout as the notification).
 */
public class AppWidgetProvider extends android.appwidget.AppWidgetProvider {
    private static final String TAG = Log.makeTag("AppWidgetProvider");


    /**
     * A widget has been placed: start the player service so it pushes its views.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        try {
            context.startService(new Intent(context, PlayerService.class));
        } catch (IllegalStateException e) {
            // The app is in background (Android 8+): the views will be pushed at the next playback.
            Log.w(TAG, "Can't start the player service: " + e);
        }
    }
}
