/*
 * Parses a JSON document into an Android Bundle inside a background task. The task takes its text
 * from a content file when one is set, otherwise from a string. It builds the root object, hands
 * it to the subclass's doInBackgroundJsonParse, then stamps a result code under KEY_INT_RESULT.
 * The helper methods copy one typed value from a JSON key into a bundle key. Each helper skips a
 * missing or JSON-null key without error, and most let a value that can't be converted raise
 * JSONException, which the task turns into result code 4003.
 */
package com.brivalor.tritonapp.parser;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;

import com.brivalor.tritonapp.content.ResourcesUtil;
import com.brivalor.tritonapp.graphics.ColorUtil;
import com.brivalor.tritonapp.graphics.ImageBundle;
import com.brivalor.util.Assert;
import com.brivalor.util.Log;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonParser extends Parser {

    public JsonParser(Context context) {
        super(context);
    }


    /**
     * Subclasses implement only doInBackgroundJsonParse; reading the content, handling errors and
     * setting the result code are done here.
     */
    public static abstract class JsonParserTask extends ParserTask {

        public JsonParserTask(Parser caller) {
            super(caller);
        }

        @Override
        protected Bundle doInBackgroundParse(Object... params) {

            // Set data
            if (mContentFile != null) {
                // A content file takes precedence and overwrites any string already set; a null
                // read leads to the 4003 result below.
                mContentStr = ResourcesUtil.readFileContent(mContentFile);
            }

            // Error - No data
            if (mContentStr == null) {
                // Missing content and a JSON syntax error both give this same code.
                return createEmptyDataBundle(4003);
            }
            else {
                try {

                    // Throws JSONException when the text is not a JSON object, including when it
                    // is a top-level array.
                    Bundle jsonParserData = doInBackgroundJsonParse(new JSONObject(mContentStr));

                    // Lets a subclass return null when it has nothing to add.
                    if (jsonParserData == null) {
                        jsonParserData = new Bundle();
                    }

                    // Written after the subclass's data, so it replaces any value the subclass put
                    // under this key.
                    jsonParserData.putInt(KEY_INT_RESULT, 4000);
                    return jsonParserData;
                }
                catch (JSONException e) {
                    return onException(e);
                }
            }
        }


        @SuppressWarnings("WeakerAccess")
        protected Bundle onException(JSONException exp) {

            // Logs the error, then the whole source text at debug level to help locate it;
            // subclasses may override this to return a different bundle.
            Log.e(getTag(), exp.toString());
            Log.d(getTag(), mContentStr);
            return createEmptyDataBundle(4003);
        }

        public JSONObject getJsonObject(JSONObject jsonData, String jsonKey) throws JSONException {

            if(!hasKey(jsonData, jsonKey)){
                return null;
            }

            JSONObject childJsonObject = null;
            try {
                // A value that is not an object fails the cast and is reported through
                // Assert.fail; if that returns, null is returned.
                childJsonObject = (JSONObject) jsonData.get(jsonKey);
            }
            catch (ClassCastException e) {
                Assert.fail(getTag(), "getChildJsonArray() - JsonKey: " + jsonKey + " e:" + e);
            }
            return childJsonObject;
        }


        public JSONArray getJsonArray(JSONObject jsonData, String jsonKey) throws JSONException {

            if (!hasKey(jsonData, jsonKey)) {
                return null;
            }

            JSONArray childJsonArray = null;
            try {
                // A value that is not an array fails the cast and is reported through Assert.fail;
                // if that returns, null is returned.
                childJsonArray = (JSONArray) jsonData.get(jsonKey);
            }
            catch (ClassCastException e) {
                Assert.fail(getTag(), "getChildJsonArray() - JsonKey: " + jsonKey + " e:" + e);
            }
            return childJsonArray;
        }


        public void putBooleanInBundle(JSONObject jsonData, String jsonKey, Bundle bundle, String bundleKey) throws JSONException {

            if(!hasKey(jsonData, jsonKey)){
                return;
            }
            bundle.putBoolean(bundleKey, jsonData.getBoolean(jsonKey));
        }


        public void putIntInBundle(JSONObject json, String jsonKey, Bundle bundle, String bundleKey) throws JSONException {

            if (!hasKey(json, jsonKey)) {
                return;
            }
            bundle.putInt(bundleKey, json.getInt(jsonKey));
        }


        public void putDensityPixelsInBundle(JSONObject json, String jsonKey, Bundle bundle, String bundleKey, Context ctx) throws JSONException {

            if (! hasKey(json, jsonKey)) {
                return;
            }

            // org.json yields Integer for whole numbers in int range, so a plain number is taken
            // as pixels unchanged. A string goes through the density conversion, and any other
            // type, such as 12.5 or a boolean, puts nothing.
            Object jsonObj = json.get(jsonKey);
            if (jsonObj instanceof Integer) {
                bundle.putInt(bundleKey, (Integer) jsonObj);
            }
            else if (jsonObj instanceof String) {
                String dpStr = (String) jsonObj;
                float density = ResourcesUtil.getDensityPixelScale(ctx);
                int px = ResourcesUtil.densityPixelsStringToPixels(density, dpStr);
                bundle.putInt(bundleKey, px);
            }
        }


        public void putColorInBundle(JSONObject jsonData, String jsonKey, Bundle bundle, String bundleKey) throws JSONException {

            String colorStr = null;
            try {
                if(!hasKey(jsonData, jsonKey)){
                    return;
                }

                colorStr = jsonData.getString(jsonKey);
                // An empty string leaves the key unset instead of being parsed.
                if(!colorStr.isEmpty()){
                    bundle.putInt(bundleKey, ColorUtil.parseColor(colorStr));
                }
            }
            catch(IllegalArgumentException e){
                // A parse failure is reported here instead of thrown, and the bundle key stays
                // unset.
                Assert.fail(getTag(), "putColorInBundle() - jsonKey: " + jsonKey + " - colorStr: " + colorStr + " e:" + e);
            }

        }


        public void putStringArrayInBundle(JSONObject jsonData, String jsonKey, Bundle bundle, String bundleKey) throws JSONException {

            if(!hasKey(jsonData, jsonKey)){
                return;
            }

            ArrayList<String> stringArray = new ArrayList<String>();
            JSONArray subArray = jsonData.getJSONArray(jsonKey);

            int numItem = subArray.length();
            for(int i=0; i<numItem; i++){

                // getString converts non-string elements, so [1, true] becomes the list "1",
                // "true".
                String url = subArray.getString(i);
                stringArray.add(url);
            }
            // With an empty bundle key the list is built but not stored; an empty JSON array
            // stores an empty list.
            if(!bundleKey.isEmpty()){
                bundle.putStringArrayList(bundleKey, stringArray);
            }
        }



        @SuppressWarnings("WeakerAccess")
        public String getString(JSONObject jsonData, String jsonKey) throws JSONException {

            if(!hasKey(jsonData, jsonKey)){
                return null;
            }

            String value = jsonData.getString(jsonKey);
            // An empty string is returned as null, so callers test a single case.
            if (TextUtils.isEmpty(value)) {
                return null;
            }
            return value;
        }


        public void putStringInBundle(JSONObject json, String jsonKey, Bundle bundle, String bundleKey) throws JSONException {

            if (! hasKey(json, jsonKey)) {
                return;
            }
            String value = json.getString(jsonKey);
            // An empty value is not stored, so the key stays absent.
            if (! TextUtils.isEmpty(value)) {
                bundle.putString(bundleKey, value);

            }
        }


        public void putDoubleInBundle(JSONObject json, String jsonKey, Bundle bundle, String bundleKey) throws JSONException {

            if(!hasKey(json, jsonKey)){
                return;
            }
            bundle.putDouble(bundleKey, json.getDouble(jsonKey));
        }


        /*
         * Put an image bundle built from the URL found at the given JSON key, with an HTTP cache
         * maximum age of one hour.
         */
        public void putImageFromUriInBundle(JSONObject json, String jsonKey, Bundle bundle, String bundleKey) throws JSONException {

            putImageFromUrlInBundle (json, jsonKey, bundle, bundleKey, 1000 * 3600); // 1h
        }


        /*
         * Put an image bundle built from the URL found at the given JSON key.
         * @param json JSON object containing the URL
         * @param jsonKey JSON key of the URL
         * @param bundle Bundle where to put the image bundle
         * @param bundleKey Bundle key to use for the image bundle
         * @param httpCacheMaxAge Maximum time for the file in the HTTP cache before downloading it back (in milliseconds)
         */
        public void putImageFromUrlInBundle(JSONObject json, String jsonKey, Bundle bundle, String bundleKey, long httpCacheMaxAge) throws JSONException {

            if (! hasKey(json, jsonKey)) {
                return;
            }

            // Parse url
            String url = json.getString(jsonKey);
            // The whole string must match the web URL pattern; otherwise nothing is put.
            if (! Patterns.WEB_URL.matcher(url).matches()) {
                return;
            }

            // Add url
            Bundle imageVariant = new Bundle();
            imageVariant.putString("Url", url);

            // Add imageVariant to imageBundle
            Bundle imageBundle = new Bundle();
            // The outer bundle holds the maximum age in milliseconds and receives the single
            // variant before normalize runs on it.
            imageBundle.putLong("HttpCacheMaxAge", httpCacheMaxAge);
            ImageBundle.addImageVariant(imageBundle, imageVariant);
            ImageBundle.normalize(imageBundle);

            bundle.putBundle(bundleKey, imageBundle);
        }


        public void putIntCoordInBundle(JSONObject jsonData, String jsonKey, Bundle bundle, String bundleKey) throws JSONException {

            if (!hasKey(jsonData, jsonKey)) {
                return;
            }

            JSONArray valueArray = jsonData.getJSONArray(jsonKey);
            int[] valueIntArray = new int[2];

            // Only the first two elements are read; an array with fewer makes getInt throw
            // JSONException, and extra elements are ignored.
            valueIntArray[0] = valueArray.getInt(0);
            valueIntArray[1] = valueArray.getInt(1);

            bundle.putIntArray(bundleKey, valueIntArray);
        }


        public void putDoubleCoordInBundle(JSONObject jsonData, String jsonKey, Bundle bundle, String bundleKey) throws JSONException {

            if (!hasKey(jsonData, jsonKey)) {
                return;
            }

            JSONArray valueArray = jsonData.getJSONArray(jsonKey);
            double[] valueDoubleArray = new double[2];

            // Same rule as the int version: two values are required and any more are ignored.
            valueDoubleArray[0] = valueArray.getDouble(0);
            valueDoubleArray[1] = valueArray.getDouble(1);

            bundle.putDoubleArray(bundleKey, valueDoubleArray);
        }


        public void putUrlInBundle(JSONObject jsonData, String jsonKey, Bundle bundle, String bundleKey) throws JSONException {

            if (!hasKey(jsonData, jsonKey)) {
                return;
            }

            final String urlStr = jsonData.getString(jsonKey);
            // A value that fails the web URL pattern is dropped without notice.
            if (Patterns.WEB_URL.matcher(urlStr).matches()) {
                bundle.putString(bundleKey, urlStr);
            }
        }


        /**
         * Put a enum serialized by its JSON name(Lowercase) into the bundle in upcase
         */
        public <EnumClass extends Enum<EnumClass>> void putEnumInBundle(JSONObject jsonData, String
                jsonKey, Bundle bundle, String bundleKey, Class<EnumClass> enumClass) throws JSONException {

            if (!hasKey(jsonData, jsonKey)) {
                return;
            }
            EnumClass enumValue = Enum.valueOf(enumClass, jsonData.getString(jsonKey).toUpperCase(Locale
                    .ENGLISH));
            bundle.putSerializable(bundleKey, enumValue);
        }


        public void putFloatInBundle(JSONObject jsonData, String jsonKey, Bundle bundle, String bundleKey) throws JSONException {

            if (!hasKey(jsonData, jsonKey)) {
                return;
            }
            // Narrowed from double, so any precision beyond what a float holds is lost.
            bundle.putFloat(bundleKey, (float) jsonData.getDouble(jsonKey));
        }


        public void putIntFromDoubleInBundle(JSONObject jsonData, String jsonKey, Bundle bundle, String bundleKey) throws JSONException {

            if (!hasKey(jsonData, jsonKey)) {
                return;
            }
            // The cast truncates toward zero: 3.9 gives 3 and -2.7 gives -2.
            bundle.putInt(bundleKey, (int) jsonData.getDouble(jsonKey));
        }


        public void putLongInBundle(JSONObject json, String jsonKey, Bundle bundle, String bundleKey) throws JSONException {

            if (! hasKey(json, jsonKey)) {
                return;
            }
            bundle.putLong(bundleKey, json.getLong(jsonKey));
        }


        public void putTimestampInBundle(JSONObject json, String jsonKey, Bundle bundle, String bundleKey) throws JSONException {

            if (! hasKey(json, jsonKey)) {
                return;
            }

            long value = json.getLong(jsonKey);

            // Java timestamps are expressed in millisecond, JSON ones in second: convert when needed
            if (value < 10000000000L) {
                // Values below 10000000000 are taken as seconds: 1500000000 becomes 1500000000000,
                // while 1500000000000 is at or above the threshold and is kept as milliseconds.
                value *= 1000;
            }

            bundle.putLong(bundleKey, value);
        }


        public boolean hasKey(JSONObject json, String jsonKey) {

            // isNull is true both for a missing key and for an explicit JSON null, so every helper
            // treats the two alike.
            return json != null && ! json.isNull(jsonKey);
        }


        /*
        * Executed on separate thread to do CPU heavy data parsing. May return null, in which
        * case an empty Bundle is used.
        * @param data JSON containing feed data
        * @return Result data to send to the main thread
        */
        protected abstract Bundle doInBackgroundJsonParse(JSONObject data) throws JSONException;
    }
}
