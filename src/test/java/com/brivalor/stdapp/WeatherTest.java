/*
 * Robolectric tests that launch MainActivity and drive its weather action view. Before each test,
 * a content server is started through AppStart, coarse location is granted, and the shadow
 * location manager is kept so each test can set the device's location state before calling
 * start(). One test places the device, waits for the fetched temperature, then opens the weather
 * dialog and counts its hourly and daily rows. The other test turns every location provider off
 * and expects an alert dialog instead. tearDown stops the server, so no test sees another's
 * server.
 */
package com.brivalor.stdapp;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.brivalor.stubs.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The action bar's weather from the last known network location, its dialog, and the location-off path. */
@RunWith(RobolectricTestRunner.class)
public class WeatherTest {
    private ContentServer mServer;
    private ShadowLocationManager mLocationManager;

    @Before
    public void setUp() throws Exception {
        mServer = AppStart.startServer(null);
        Application app = RuntimeEnvironment.getApplication();
        // Granted in setUp, which runs before any test calls start(), so the permission is already
        // in place when the activity launches.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        mLocationManager = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void actionViewShowsTheServedTemperatureAndTheDialogItsHoursAndDays() {
        // The shadow hands this fix back from getLastKnownLocation for the network provider. Its
        // coordinates match the ones CurrentWeatherParserTest reads from the sample forecast
        // document.
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(45.5);
        location.setLongitude(-73.57);
        mLocationManager.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);

        MainActivity activity = start();
        View actionView = activity.getWindow().getDecorView().findViewById(R.id.tritonApp_weatherViewHolder_compoundButton_select);
        TextView temperature = actionView.findViewById(R.id.tritonApp_weatherViewHolder_textView_temperature);
        // The temperature arrives asynchronously, so the test polls until it reads 18 instead of
        // asserting once. A false result from idleUntil fails the test.
        assertTrue(AppStart.idleUntil(() -> "18".equals(temperature.getText().toString())));
        assertEquals("scattered clouds", ((TextView) actionView.findViewById(R.id.tritonApp_weatherViewHolder_textView_description)).getText().toString());

        // One row per served hour and day
        actionView.performClick();
        // Fragment transactions run on the main looper, so it is idled before the dialog fragment
        // is looked up by its tag.
        AppStart.idle();
        View dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("WeatherDialog")).getView();
        ViewGroup hours = dialog.findViewById(R.id.tritonApp_weather_viewGroup_hourly);
        ViewGroup days = dialog.findViewById(R.id.tritonApp_weather_viewGroup_daily);
        assertEquals(6, hours.getChildCount());
        assertEquals("19", ((TextView) hours.getChildAt(0).findViewById(R.id.tritonApp_weatherViewHolder_textView_temperature)).getText().toString());
        assertEquals(5, days.getChildCount());
        // The third daily row, at index 2, is expected to show a maximum of 23.
        assertEquals("23", ((TextView) days.getChildAt(2).findViewById(R.id.tritonApp_weatherViewHolder_textView_temperatureMax)).getText().toString());
    }

    @Test
    public void withLocationOffTheClickShowsTheEnableLocationDialog() {
        // Both the network and the GPS provider are disabled, so no provider can supply a
        // location.
        mLocationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        mLocationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, false);

        MainActivity activity = start();
        activity.getWindow().getDecorView().findViewById(R.id.tritonApp_weatherViewHolder_compoundButton_select).performClick();
        AppStart.idle();
        // Robolectric keeps the most recently shown AlertDialog, which should be the one the click
        // opened.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.tritonApp_main_please_enable_location_access), shadowOf(dialog).getMessage());
    }

    private MainActivity start() {
        MainActivity activity = AppStart.launch(new Intent(Intent.ACTION_MAIN)).get();
        AppStart.accept(activity);
        return activity;
    }
}
