/*
 * Names the keys used in station bundles and fills in a station bundle's missing or derived fields
 * in place. normalize fills default banners, normalized locale fields and lowercase transport, and
 * derives a missing color from the other color. It also derives cover art, name, display name and
 * the name hash. Each sort id equals the key of the field it sorts by, so the nested Comparator
 * can use the sort id directly as a field key. That Comparator orders stations by distance from a
 * given location or by a string field, and breaks ties by display name.
 */
package com.brivalor.tritonapp.station;

import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;

import com.brivalor.tritonapp.data.TdBundle;
import com.brivalor.tritonapp.graphics.ColorUtil;
import com.brivalor.tritonapp.util.LocaleUtil;
import com.brivalor.tritonapp.util.StringUtil;
import com.brivalor.util.Assert;

import java.util.Locale;

public abstract class StationBundle extends TdBundle {

    // Arraylist of bundles
    public static final String ARRAYLIST_LINKBUNDLE = "Links";
    public static final String ARRAYLIST_LINKBUNDLE_CONTACTS = "ContactLinks";
    public static final String ARRAYLIST_NEWS_URLS = "NewsUrls";
    public static final String ARRAYLIST_PODCAST_URLS = "PodcastUrls";

    // Array of double
    public static final String ARRAY_DOUBLE_COORDINATES = "Coordinates"; // Latitude, longitude

    // Boolean
    public static final String BOOL_DISABLE_EXOPLAYER = "DisableExoPlayer";
    public static final String BOOL_HAS_NPE = "HasNpe";
    public static final String BOOL_HAS_SONG_HISTORY = "HasSongHistory";
    public static final String BOOL_IS_TALK_RADIO = "IsTalkRadio";
    public static final String BOOL_SHOW_PLAYER_CTRL_COVER_ART = "ShowCoverArtInPlayerCtrl";

    // Bundle of image
    public static final String IMAGEBUNDLE_DEFAULT_COVER_ART = "DefaultCoverArt";
    public static final String IMAGEBUNDLE_LOGO = "Image";

    // Int
    public static final String INT_COLOR_PRIMARY = "PrimaryColor";
    public static final String INT_COLOR_PRIMARY_FOREGROUND = "PrimaryForegroundColor";
    public static final String INT_COLOR_SECONDARY = "SecondaryColor";
    public static final String INT_COLOR_SECONDARY_FOREGROUND = "SecondaryForegroundColor";
    public static final String INT_NIELSEN_TYPE = "NielsenType";
    public static final String INT_STREAM_ID= "StreamId";
    public static final String INT_TAP_CSEGID = "TapCsegid";

    // Sort id
    public static final String SORT_ID_DISPLAY_NAME = "DisplayName";
    public static final String SORT_ID_DISTANCE = "Coordinates";
    public static final String SORT_ID_GENRE = "Genre";
    public static final String SORT_ID_LOCATION_NAME = "City";

    // String
    public static final String STR_AD_BANNER_CLICKABLE_URL = "AdBannerClickableUrl";
    public static final String STR_AD_BANNER_URL = "AdBannerUrl";
    public static final String STR_ALTERNATE_MOUNT = "AlternateMount";
    public static final String STR_BROADCASTER = "Broadcaster";
    public static final String STR_CITY = "City";
    public static final String STR_COUNTRY = "Country";
    public static final String STR_DESCRIPTION = "Description";
    public static final String STR_DFP_ID = "DfpId";
    public static final String STR_DISPLAY_NAME = "DisplayName";
    public static final String STR_DISTRIBUTOR_TARGETING = "DistributorTargeting";
    public static final String STR_GENRE = "Genre";
    public static final String STR_LANGUAGE = "Language";
    public static final String STR_MOUNT = "Mount";
    /**
     * The station identifier is stored under "Id", and the station browser passes it to
     * selectStation.
     */
    public static final String STR_NAME = "Id";
    public static final String STR_ON_DEMAND_ADS_URL = "OnDemandAdsUrl";
    public static final String STR_TRANSPORT = "Transport";
    public static final String STR_TAP_BANNERS = "TapBanners";

    private static final String TAG = "StationBundle";
    private static final String DEFAULT_TAP_BANNERS = "300x50,320x50";


    public static void normalize(Bundle station) {
        if (station == null)
            return;

        // Default to 300x50,320x50
        if (TextUtils.isEmpty(station.getString(STR_TAP_BANNERS))) {
            station.putString(STR_TAP_BANNERS, DEFAULT_TAP_BANNERS);
        }

        // Normalize country
        String country = station.getString(STR_COUNTRY);
        if (country != null) {
            // If the normalizer returns null, the original value is kept.
            country = LocaleUtil.NormalizeCountryCode(country);
            if (country != null) {
                station.putString(STR_COUNTRY, country);
            }
        }

        // Normalize language
        String language = station.getString(STR_LANGUAGE);
        if (language != null) {
            language = LocaleUtil.NormalizeLanguage(language);
            if (language != null) {
                station.putString(STR_LANGUAGE, language);
            }
        }

        // Normalize transport
        String transport = station.getString(STR_TRANSPORT);
        if (transport != null) {
            station.putString(STR_TRANSPORT, transport.toLowerCase(Locale.ENGLISH));
        }

        // Integer.MIN_VALUE marks a missing color, and when exactly one color is set the other is
        // derived from it with factor 0.3f. Two missing colors or two set colors leave both
        // unchanged.
        final int primaryColor = station.getInt(INT_COLOR_PRIMARY, Integer.MIN_VALUE);
        final int secondaryColor = station.getInt(INT_COLOR_SECONDARY, Integer.MIN_VALUE);

        if (primaryColor == Integer.MIN_VALUE && secondaryColor != Integer.MIN_VALUE) {
            station.putInt(INT_COLOR_PRIMARY, ColorUtil.lightenDarkDarkenLight(secondaryColor, 0.3f));
        } else if (secondaryColor == Integer.MIN_VALUE && primaryColor != Integer.MIN_VALUE) {
            station.putInt(INT_COLOR_SECONDARY, ColorUtil.lightenDarkDarkenLight(primaryColor, 0.3f));
        }

        // Default coverart
        if (station.getBundle(IMAGEBUNDLE_DEFAULT_COVER_ART) == null) {
            // The logo is used as the fallback cover art, and when there is no logo either, null
            // is stored.
            station.putBundle(IMAGEBUNDLE_DEFAULT_COVER_ART, station.getBundle(IMAGEBUNDLE_LOGO));
        }

        // Derive name if empty
        String name = station.getString(STR_NAME);
        // A missing or empty name is derived from the mount; for example, "ROCK_AAC" becomes
        // "ROCK".
        if (TextUtils.isEmpty(name)) {
            name = mountToName(station.getString(STR_MOUNT));
            if (name != null) {
                station.putString(STR_NAME, name);
            }
        }

        // Derive display name if empty
        if (TextUtils.isEmpty(station.getString(STR_DISPLAY_NAME))) {
            // The name used here may be null when neither "Id" nor "Mount" is set.
            station.putString(STR_DISPLAY_NAME, name);
        }

        // Runs last so that IdHash matches the final name.
        syncIdHash(station, name);
    }


    @Deprecated
    public static void syncIdHash(Bundle stationBundle, String stationName) {
        if (stationBundle == null)
            return;

        // An empty or null name removes IdHash rather than hashing it.
        if (TextUtils.isEmpty(stationName)) {
            stationBundle.remove("IdHash");
        } else {
            stationBundle.putLong("IdHash", StringUtil.hash(stationName));

        }
    }


    public static String mountToName(String mountValue) {
        if (mountValue == null) {
            return null;
        }

        // Strip suffixes from the mount name
        mountValue = mountValue.replaceAll("(_AAC|_MP3|AAC|V2AAC|AACV2|MP3|DROID|.preprod|.PREPROD)$", "");
        // Removes a single underscore left after stripping, turning "ROCK_" into "ROCK".
        mountValue = mountValue.replaceAll("[_]$", "");
        return mountValue;
    }

    /*
     * Comparator
     */

    public static class Comparator extends TdBundle.Comparator {

        // Location buffers reused for every comparison
        private final Location mLeftLocationBuffer = new Location(TAG);
        private final Location mRightLocationBuffer = new Location(TAG);
        /**
         * The reference point for distance; while it is null, every distance comparison returns 0.
         */
        private Location mLocation;


        public void setLocation(Location location) {
            mLocation = location;
        }


        @Override
        public int internalCompare(Bundle left, Bundle right) {
            final String sortId = getSortId();

            switch (sortId) {
                case StationBundle.SORT_ID_DISTANCE: {
                    int result = compareDistance(left, right);
                    // A tie on the main key breaks out to the display-name tiebreak below.
                    if (result != 0)
                        return result;
                }
                break;

                case StationBundle.SORT_ID_DISPLAY_NAME:
                case StationBundle.SORT_ID_GENRE:
                case StationBundle.SORT_ID_LOCATION_NAME: {
                    int result = compareStrField(left, right, sortId);
                    if (result != 0)
                        return result;
                }
                break;

                default:
                    // An unhandled sort id is reported, then the stations are ordered by display
                    // name.
                    Assert.failUnhandledValue(TAG, sortId);

            }

            // By default, sort by station name
            return compareStrField(left, right, StationBundle.SORT_ID_DISPLAY_NAME);
        }


        private int compareDistance(Bundle left, Bundle right) {
            if (mLocation == null) {
                return 0;
            }

            // Distance of the left bundle
            final double[] leftCoordArray = left.getDoubleArray(StationBundle.ARRAY_DOUBLE_COORDINATES);
            // Stations with coordinates come before those without, and two without coordinates are
            // equal.
            if (leftCoordArray == null) {
                return (right.getDoubleArray(StationBundle.ARRAY_DOUBLE_COORDINATES) == null) ? 0 : 1;
            }

            // Distance of the right bundle
            final double[] rightCoordArray = right.getDoubleArray(StationBundle.ARRAY_DOUBLE_COORDINATES);
            if (rightCoordArray == null) {
                return -1;
            }

            // Left
            {
                // Transform for comparing
                mLeftLocationBuffer.setLatitude(leftCoordArray[0]);
                mLeftLocationBuffer.setLongitude(leftCoordArray[1]);

                // Distance
                float leftDist = mLocation.distanceTo(mLeftLocationBuffer);

                // Right
                mRightLocationBuffer.setLatitude(rightCoordArray[0]);
                mRightLocationBuffer.setLongitude(rightCoordArray[1]);

                // Distance
                float rightDist = mLocation.distanceTo(mRightLocationBuffer);

                // Compare distance
                if (leftDist < rightDist)
                    return -1;
                if (leftDist > rightDist)
                    return 1;
            }

            return 0;
        }
    }
}
