/*
 * Turns the app configuration JSON into a Bundle. The parser creates an AppConfigParserTask, whose
 * doInBackgroundJsonParse builds the bundle through parseApplication, and syncTaskData stores the
 * result for getAppConfig. parseApplication copies the top-level settings, a Nielsen block and
 * custom data, then parses the station defaults, the default station and the station list, and
 * finally fills gaps with AppConfigBundle.normalize. The two player flags read at app level are
 * kept on the task and stamped onto every station parsed after them, so they must be read before
 * any station.
 */
package com.brivalor.tritonapp.app;

import android.content.Context;
import android.os.Bundle;
import android.util.Patterns;

import com.brivalor.tritonapp.parser.JsonParser;
import com.brivalor.tritonapp.parser.Parser;
import com.brivalor.tritonapp.station.StationBundle;
import com.brivalor.util.Assert;
import com.brivalor.util.Debug;
import com.brivalor.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppConfigParser extends JsonParser {
    /**
     * 7 × 24 × 3,600,000 ms = 604,800,000 ms, which fits in an int before widening to long.
     */
    private static final long IMAGES_HTTP_CACHE_MAX_AGE = 7 * 24 * 3600000;  // One week
    private Bundle mAppConfig;


    public AppConfigParser(Context context) {
        super(context);
    }


    @Override
    protected ParserTask createParserAsyncTask() {
        return new AppConfigParserTask(this);
    }


    @Override
    protected void syncTaskData(Bundle cfgBundle) {
        // Until this runs, getAppConfig returns null, and a null result from parseApplication also
        // leaves it null.
        mAppConfig = cfgBundle;
    }


    @Override
    protected long getHttpCacheMaxAge() {
        // No cache in debug mode
        return Debug.isDebugMode() ? (0) : (60 * 60 * 1000);   // Cache timeout: in milliseconds (1 hour default)
    }


    public Bundle getAppConfig() {
        return mAppConfig;
    }



    protected static class AppConfigParserTask extends JsonParserTask {
        /**
         * Both are set in parseApplication and copied into each station by parseStation, so they
         * override any per-station value.
         */
        private boolean mDisableExoPlayer;
        private boolean mShowCoverArtInPlayerCtrl;


        public AppConfigParserTask(Parser parser) {
            super(parser);
        }


        @Override
        protected String getTag() {
            return Log.makeTag("AppConfigParserTask");
        }


        @Override
        protected Bundle doInBackgroundJsonParse(JSONObject jsonAppConfig) throws JSONException {
            return parseApplication(jsonAppConfig);
        }


        /**
         * Null counts as disabled. A present "Enabled" key decides the result, and a value that is
         * neither a boolean nor the string true or false makes getBoolean throw JSONException.
         */
        private boolean isEnabled(JSONObject jsonObject) throws JSONException {
            if (jsonObject == null) {
                return false;
            }

            if (jsonObject.has("Enabled")) {
                return jsonObject.getBoolean("Enabled");
            } else {
                // Note: An object is enabled by default
                return true;
            }
        }


        /**
         * Returns null for a null or disabled root object, and no key is read in that case.
         */
        private Bundle parseApplication(JSONObject jsonObject) throws JSONException {
            if ((jsonObject != null) && isEnabled(jsonObject)) {
                Bundle appBundle = new Bundle();

                // UninstallApp
                putBooleanInBundle(jsonObject, "UninstallApp", appBundle, AppConfigBundle.BOOL_UNINSTALL_APP);

                // DisableExoPlayer
                putBooleanInBundle(jsonObject, "DisableExoPlayer", appBundle, AppConfigBundle.BOOL_DISABLE_EXOPLAYER);

                // ShowCoverArtInPlayerCtrl
                putBooleanInBundle(jsonObject, "ShowCoverArtInPlayerCtrl", appBundle, AppConfigBundle.BOOL_SHOW_PLAYER_CTRL_COVER_ART);

                // ImageUrl
                putImageFromUrlInBundle(jsonObject, "ImageUrl", appBundle, AppConfigBundle.IMAGEBUNDLE, IMAGES_HTTP_CACHE_MAX_AGE);

                // AndroidMinVersionCode
                putIntInBundle(jsonObject, "AndroidMinVersionCode", appBundle, AppConfigBundle.INT_MIN_VERSION_CODE);

                // AndroidAppReplaced
                putStringInBundle(jsonObject, "AndroidAppReplaced", appBundle, AppConfigBundle.STR_APP_REPLACED);

                // PrivacyPolicyVersion
                putStringInBundle(jsonObject, "PrivacyPolicyVersion", appBundle, AppConfigBundle.STR_PRIVACY_POLICY_VERSION);

                // SupportEmail
                putStringInBundle(jsonObject, "SupportEmail", appBundle, AppConfigBundle.STR_SUPPORT_EMAIL);

                // GoogleAnalyticsID
                putStringInBundle(jsonObject, "GoogleAnalyticsID", appBundle, AppConfigBundle.STR_GOOGLE_ANALYTICS_ID);

                // DefaultStationsSorting
                putStringInBundle(jsonObject, "DefaultStationsSorting", appBundle, AppConfigBundle.STR_DEFAULT_STATIONS_SORTING);

                // Package
                putStringInBundle(jsonObject, "Package", appBundle, AppConfigBundle.STR_PACKAGE);

                // StoreId
                putStringInBundle(jsonObject, "StoreId", appBundle, AppConfigBundle.STR_STORE_ID);

                // StoreUrl
                putStringInBundle(jsonObject, "StoreUrl", appBundle, AppConfigBundle.STR_STORE_URL);

                // PrivacyPolicyUrl
                putUrlInBundle(jsonObject, "PrivacyPolicyUrl", appBundle, AppConfigBundle.STR_PRIVACY_POLICY_URL);

                // Read back from the bundle rather than the JSON, so a missing key gives false for
                // ExoPlayer and true for cover art. These reads must happen before the
                // parseStation calls below.
                mDisableExoPlayer = appBundle.getBoolean(AppConfigBundle.BOOL_DISABLE_EXOPLAYER, false);
                mShowCoverArtInPlayerCtrl = appBundle.getBoolean(AppConfigBundle.BOOL_SHOW_PLAYER_CTRL_COVER_ART, true);

                // Nielsen
                JSONObject jsonNielsen = getJsonObject(jsonObject, "Nielsen");
                // A missing or disabled Nielsen object gives null, and the key is then left out.
                Bundle nielsenBundle = parseNielsen(jsonNielsen);
                if (nielsenBundle != null) {
                    appBundle.putBundle(AppConfigBundle.NIELSENBUNDLE, nielsenBundle);
                }

                // CustomData
                parseCustomData(jsonObject, appBundle);

                // Stations default values
                JSONObject jsonStationsDefaultValues = getJsonObject(jsonObject, "StationsDefaultValues");
                // The one-argument parseStation applies no base values. Its result, or null,
                // becomes the base for every station below and also carries the two player flags
                // and its own custom data.
                Bundle stationDefaultValues = parseStation(jsonStationsDefaultValues);


                // Generic station
                // Note: A default station is always set
                JSONObject jsonDefStation = getJsonObject(jsonObject, "DefaultStation");
                // Never null, so STATIONBUNDLE_DEFAULT is always present.
                Bundle defStationBundle = parseDefaultStation(jsonDefStation, stationDefaultValues);
                appBundle.putBundle(AppConfigBundle.STATIONBUNDLE_DEFAULT, defStationBundle);

                // All the stations
                JSONArray stationArray = jsonObject.getJSONArray("Stations");
                ArrayList<Bundle> stationBundles = parseStationList(stationArray, stationDefaultValues);
                appBundle.putParcelableArrayList(AppConfigBundle.ARRAYLIST_STATIONBUNDLE, stationBundles);

                // Replace any missing data with default values
                AppConfigBundle.normalize(appBundle);

                return appBundle;
            }

            return null;
        }


        /**
         * Copies four Nielsen strings under their JSON names; returns null when the object is null
         * or disabled.
         */
        private Bundle parseNielsen(JSONObject jsonObject) throws JSONException {
            if (!isEnabled(jsonObject)) {
                return null;
            }

            Bundle bundle = new Bundle();
            putStringInBundle(jsonObject, "DebugAppId", bundle, "DebugAppId");
            putStringInBundle(jsonObject, "DebugSfCode", bundle, "DebugSfCode");
            putStringInBundle(jsonObject, "ReleaseAppId", bundle, "ReleaseAppId");
            putStringInBundle(jsonObject, "ReleaseSfCode", bundle, "ReleaseSfCode");

            return bundle;
        }


        /**
         * Disabled entries are skipped, so list positions need not match the JSON array, and
         * getJSONObject throws if an entry is not an object. Example: three entries with the
         * second disabled yield a two-item list.
         */
        private ArrayList<Bundle> parseStationList(JSONArray jsonStationArray, Bundle stationDefaultValues) throws JSONException {
            if (jsonStationArray == null) {
                return null;
            }

            ArrayList<Bundle> stationList = new ArrayList<>();
            int stationCount = jsonStationArray.length();
            for (int i = 0; i < stationCount; ++i) {
                JSONObject jsonStation = jsonStationArray.getJSONObject(i);
                Bundle station = parseStation(jsonStation, stationDefaultValues);
                if (station != null) {
                    StationBundle.normalize(station);
                    stationList.add(station);
                }
            }

            return stationList;
        }


        // Legacy data can be an array or an Url string even if the standard is an array.
        public void putUrlArrayListInBundle(JSONObject jsonObject, String jsonKey, Bundle bundle, String key) throws JSONException {
            // An empty array stores nothing. A non-empty one is filtered by Patterns.WEB_URL, and
            // the list is stored even if no entry matches. Example: two entries, one a valid URL
            // and one plain text, give a one-item list.
            if (hasKey(jsonObject, jsonKey)) {
                JSONArray jsonArray = jsonObject.getJSONArray(jsonKey);
                int length = jsonArray.length();
                ArrayList<String> array = null;
                if (length != 0) {
                    array = new ArrayList<>();
                    for (int i = 0; i < length; ++i) {
                        String url = jsonArray.getString(i);
                        if (Patterns.WEB_URL.matcher(url).matches()) {
                            array.add(url);
                        }
                    }
                }
                if (array != null)
                    bundle.putStringArrayList(key, array);
            }
        }


        // Legacy data can be an array or an Url string even if the standard is an array.
        public void putUrlToUrlArrayInBundle(JSONObject jsonObject, String jsonKey, Bundle bundle, String key) throws JSONException {
            // Wraps a single URL string in a one-item list; a string that fails Patterns.WEB_URL
            // stores nothing.
            if (hasKey(jsonObject, jsonKey)) {
                String str = jsonObject.getString(jsonKey);
                if (Patterns.WEB_URL.matcher(str).matches()) {
                    ArrayList<String> array = new ArrayList<>();
                    array.add(str);
                    bundle.putStringArrayList(key, array);
                }
            }
        }


        private Bundle parseDefaultStation(JSONObject jsonStation, Bundle defaultValues) throws JSONException {
            // Null when the JSON object is missing or disabled, which the fallback below covers.
            Bundle station = parseStation(jsonStation, defaultValues);

            // If there is no default station, take the default values if they exists
            if (station == null) {
                if (defaultValues == null) {
                    station = new Bundle();
                } else {
                    // Copying keeps the shared defaults bundle unchanged by the removals below.
                    station = new Bundle(defaultValues);    // Inherit values to padd/replace any missing data
                }
            }

            // Remove info that does not make sense for a default station
            station.remove("Mount");
            station.remove("Id");

            // Fill the bundle with constants
            StationBundle.normalize(station);

            return station;
        }


        private Bundle parseStation(JSONObject jsonStation) throws JSONException {
            return parseStation(jsonStation, null);
        }


        /**
         * Convert a JSON object in the Bundle version of a StationBundle.
         *
         * @param jsonStation    JSON station data.
         * @param defaultValues Default values for the station (Can be null).
         * @return A Bundle containing the station data in the StationBundle format.
         */
        private Bundle parseStation(JSONObject jsonStation, Bundle defaultValues) throws JSONException {
            // A null or disabled station gives null, which parseStationList skips and
            // parseDefaultStation replaces.
            if ((jsonStation == null) || !isEnabled(jsonStation)) {
                return null;
            }

            Bundle station;

            // Padd the station with missing data
            if (defaultValues == null) {
                station = new Bundle();
            } else {
                // Starting from a copy lets each station's own values be written over the
                // inherited ones without changing the caller's defaults bundle.
                station = new Bundle(defaultValues);    // Inherit values to padd any missing information
            }

            // IsTalkRadio
            putBooleanInBundle(jsonStation, "IsTalkRadio", station, "IsTalkRadio");

            // Podcast / News
            putUrlToUrlArrayInBundle(jsonStation, "NewsFeedUrl", station, "NewsUrls");
            // Single feed strings become one-item lists under NewsUrls and PodcastUrls. The array
            // keys read further down use the same bundle keys, so a non-empty array there replaces
            // them.
            putUrlToUrlArrayInBundle(jsonStation, "PodcastFeedUrl", station, "PodcastUrls");

            // Writes to the same bundle key as the capitalised read above, so a value stored here
            // replaces that one.
            putBooleanInBundle(jsonStation, "isTalkRadio", station, "IsTalkRadio");

            // Colors
            putColorInBundle(jsonStation, "ColorPrimary", station, "PrimaryColor");
            putColorInBundle(jsonStation, "ColorPrimaryForeground", station, "PrimaryForegroundColor");
            putColorInBundle(jsonStation, "ColorSecondary", station, "SecondaryColor");
            putColorInBundle(jsonStation, "ColorSecondaryForeground", station, "SecondaryForegroundColor");

            // Coordinates
            putDoubleCoordInBundle(jsonStation, "Coordinates", station, "Coordinates");

            // DefaultCoverArt
            putImageFromUrlInBundle(jsonStation, "DefaultCoverArtUrl", station, "DefaultCoverArt", IMAGES_HTTP_CACHE_MAX_AGE);

            // LogoUrl
            putImageFromUrlInBundle(jsonStation, "LogoUrl", station, "Image", IMAGES_HTTP_CACHE_MAX_AGE);

            // NielsenType
            putIntInBundle(jsonStation, "NielsenType", station, "NielsenType");

            // StreamId
            putIntInBundle(jsonStation, "StreamId", station, "StreamId");

            // TapCsegid
            putIntInBundle(jsonStation, "TapCsegid", station, "TapCsegid");

            // Broadcaster
            putStringInBundle(jsonStation, "Broadcaster", station, "Broadcaster");

            // City
            putStringInBundle(jsonStation, "City", station, "City");

            // Country
            putStringInBundle(jsonStation, "Country", station, "Country");

            // Description
            putStringInBundle(jsonStation, "Description", station, "Description");

            // DfpId
            putStringInBundle(jsonStation, "DfpId", station, "DfpId");

            // DisplayName
            putStringInBundle(jsonStation, "DisplayName", station, "DisplayName");

            // Genre
            putStringInBundle(jsonStation, "Genre", station, "Genre");

            // Id
            putStringInBundle(jsonStation, "Id", station, "Id");

            // Language
            putStringInBundle(jsonStation, "Language", station, "Language");

            // Mount
            putStringInBundle(jsonStation, "Mount", station, "Mount");

            // TapBanners
            putStringInBundle(jsonStation, "TapBanners", station, "TapBanners");

            // Transport
            putStringInBundle(jsonStation, "Transport", station, "Transport");

            // AdBannerUrl
            putUrlInBundle(jsonStation, "AdBannerUrl", station, "AdBannerUrl");

            // AdBannerClickableUrl
            putUrlInBundle(jsonStation, "AdBannerClickableUrl", station, "AdBannerClickableUrl");

            // OnDemandAdsUrl
            putUrlInBundle(jsonStation, "OnDemandAdsUrl", station, "OnDemandAdsUrl");

            // NewsUrls
            putUrlArrayListInBundle(jsonStation, "NewsUrls", station, "NewsUrls");

            // PodcastUrls
            putUrlArrayListInBundle(jsonStation, "PodcastUrls", station, "PodcastUrls");

            // Overwrite the station settings by the app settings.
            station.putBoolean("DisableExoPlayer", mDisableExoPlayer);
            station.putBoolean("ShowCoverArtInPlayerCtrl", mShowCoverArtInPlayerCtrl);

            // CustomData
            parseCustomData(jsonStation, station);

            return station;
        }


        private void parseCustomData(JSONObject jsonStation, Bundle station) throws JSONException {
            // A station without CustomData is left unchanged; getJSONObject throws if the value is
            // not an object.
            if (jsonStation.has("CustomData")) {
                JSONObject customData = jsonStation.getJSONObject("CustomData");
                Assert.assertNotNull(getTag(), customData);

                JSONArray names = customData.names();
                // org.json's names() returns null for an empty object, which becomes a count of 0.
                int namesCount = names != null ? names.length() : 0;

                for (int i = 0; i < namesCount; ++i) {
                    String key = (String) names.get(i);
                    Object value = customData.get(key);

                    if (value instanceof String) {
                        station.putString(key, (String) value);

                    } else if (value instanceof Boolean) {
                        station.putBoolean(key, (Boolean) value);

                    } else if (value instanceof Integer) {
                        // The type follows how org.json parsed the number: Integer for values that
                        // fit an int, Long for larger ones, Double for fractions.
                        station.putInt(key, (int) value);

                    } else if (value instanceof Double) {
                        station.putDouble(key, (double) value);

                    } else if (value instanceof Long) {
                        station.putLong(key, (long) value);

                    } else {
                        // Nested objects, arrays and JSON null fall through to here and are stored
                        // in their string form.
                        station.putString(key, value.toString());
                    }
                }
            }
        }
    }
}
