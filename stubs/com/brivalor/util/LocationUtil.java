// Stand-in for the maker's com.brivalor.util.LocationUtil (not available): hands on to LocationManager.
package com.brivalor.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public class LocationUtil {
    private static final String TAG = Log.makeTag("LocationUtil");


    /**
     * The last known location is read from LocationManager when asked: nothing to start here.
     */
    public static void prefetchNetworkLocation(Context context) {
    }


    public static Location getLastKnownNetworkLocation(Context context) {
        try {
            final LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            return lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        catch (SecurityException e) {
            Log.w(TAG, e);
            return null;
        }
    }


    public static boolean isAnyLocationProviderEnabled(Context context) {
        final LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) || lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
}
