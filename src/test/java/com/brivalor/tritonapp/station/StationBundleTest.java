/*
 * Tests StationBundle.normalize and StationBundle.Comparator on hand-built station Bundles.
 * normalize is checked on a station that has only a mount, a primary colour and a logo. The
 * comparator is given a sort Bundle whose Id picks the field to sort on, plus a location for the
 * distance sort. Collections.sort is stable, so each expected order shows where the comparator's
 * name tie-break decides rather than the input order.
 */
package com.brivalor.tritonapp.station;

import android.location.Location;
import android.os.Bundle;

import com.brivalor.tritonapp.data.TdBundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class StationBundleTest {

    @Test
    public void normalizeDerivesNameDisplayNameColorsAndCoverArt() {
        final Bundle logo = new Bundle();
        final Bundle station = new Bundle();
        station.putString(StationBundle.STR_MOUNT, "KROCKFM_AAC");
        station.putInt(StationBundle.INT_COLOR_PRIMARY, 0xFF102030);
        station.putBundle(StationBundle.IMAGEBUNDLE_LOGO, logo);

        StationBundle.normalize(station);

        // In this case normalize takes the name from the mount, and KROCKFM_AAC becomes KROCKFM
        // without the _AAC suffix.
        assertEquals("KROCKFM", station.getString(StationBundle.STR_NAME));
        assertEquals("KROCKFM", station.getString(StationBundle.STR_DISPLAY_NAME));
        // The default passed to getInt is the primary colour itself, so a missing secondary colour
        // also fails this assertion.
        assertNotEquals(0xFF102030, station.getInt(StationBundle.INT_COLOR_SECONDARY, 0xFF102030));
        // The default cover art is the very logo Bundle instance, not a copy.
        assertSame(logo, station.getBundle(StationBundle.IMAGEBUNDLE_DEFAULT_COVER_ART));
        assertEquals("300x50,320x50", station.getString(StationBundle.STR_TAP_BANNERS));
    }


    @Test
    public void distanceSortPutsNearestFirstAndStationsWithoutCoordinatesLast() {
        // From here, Near is about 0.01° away in latitude and longitude, roughly 1 to 2 km, while
        // Far is thousands of kilometres away.
        final Bundle far = station("Far", new double[]{48.85, 2.35});
        final Bundle near = station("Near", new double[]{45.51, -73.56});
        final Bundle nowhere = station("Nowhere", null);
        final Location here = new Location("test");
        here.setLatitude(45.50);
        here.setLongitude(-73.57);

        final StationBundle.Comparator comparator = new StationBundle.Comparator();
        final Bundle sort = new Bundle();
        sort.putString(TdBundle.STR_ID, StationBundle.SORT_ID_DISTANCE);
        comparator.setSortBundle(sort);
        comparator.setLocation(here);
        // Elsewhere comes after Nowhere in the input. A stable sort would keep that order if the
        // two stations simply compared equal, so the expected Elsewhere-before-Nowhere order comes
        // from the tie-break by name.
        final Bundle elsewhere = station("Elsewhere", null);
        final ArrayList<Bundle> stations = new ArrayList<>(Arrays.asList(nowhere, far, elsewhere, near));
        Collections.sort(stations, comparator);

        // Those without coordinates compare equal: by name
        assertEquals(Arrays.asList(near, far, elsewhere, nowhere), stations);
    }


    @Test
    public void stationsWithoutTheSortedFieldCompareEqualAndGoByName() {
        final Bundle rock = station("Rock", null);
        rock.putString(StationBundle.STR_GENRE, "Rock");
        final Bundle beta = station("Beta", null);
        final Bundle alpha = station("Alpha", null);

        final StationBundle.Comparator comparator = new StationBundle.Comparator();
        final Bundle sort = new Bundle();
        sort.putString(TdBundle.STR_ID, StationBundle.SORT_ID_GENRE);
        comparator.setSortBundle(sort);
        final ArrayList<Bundle> stations = new ArrayList<>(Arrays.asList(beta, rock, alpha));
        Collections.sort(stations, comparator);

        assertEquals(Arrays.asList(rock, alpha, beta), stations);
    }


    /**
     * Name and display name are set to the same value, so either one used as a tie-break gives the
     * same order.
     */
    private static Bundle station(String name, double[] coordinates) {
        final Bundle station = new Bundle();
        station.putString(StationBundle.STR_NAME, name);
        station.putString(StationBundle.STR_DISPLAY_NAME, name);
        if (coordinates != null) {
            station.putDoubleArray(StationBundle.ARRAY_DOUBLE_COORDINATES, coordinates);
        }
        return station;
    }
}
