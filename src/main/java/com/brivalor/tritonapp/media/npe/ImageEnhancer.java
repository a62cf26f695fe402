/*
 * Turns the "picture" object of the fetched JSON into an image bundle. The bundle carries a cache
 * max age, the static id and URL, and a list of size variants read from the "files" array. The
 * task overrides the base parseImage, so this richer form replaces the id-and-URL-only version.
 * Variants are read one by one, and entries with no URL are dropped. Each step checks isCancelled
 * and returns null once the task is cancelled.
 */
package com.brivalor.tritonapp.media.npe;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.brivalor.tritonapp.graphics.ImageBundle;
import com.brivalor.tritonapp.parser.Parser;
import com.brivalor.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageEnhancer extends NpeParser {

    public ImageEnhancer(Context context) {
        super(context);
    }


    @Override
    protected ParserTask createParserAsyncTask() {
        return new ImageEnhancerTask(this);
    }


    public Bundle getImageBundle() {
        return getDataBundle();
    }


    /**
     * Routed through NpeParser.setDataBundle, so the image's "NpeStaticUrl" becomes the URL this
     * parser requests.
     */
    public void setImageBundle(Bundle imageBundle) {
        setDataBundle(imageBundle);
    }


    private static class ImageEnhancerTask extends NpeParserTask {

        public ImageEnhancerTask(Parser parser) {
            super(parser);
        }


        @Override
        protected String getTag() {
            return Log.makeTag ("ImageEnhancerTask");
        }


        @Override
        protected Bundle doInBackgroundJsonParse(JSONObject rootJsonObject) throws JSONException {

            Bundle imageBundle = parseImage(rootJsonObject, "picture");

            // Normalize the image
            ImageBundle.normalize(imageBundle);
            return imageBundle;
        }


        @Override
        protected Bundle parseImage(JSONObject imageJsonObject, String subObjectName) throws JSONException {

            JSONObject jsonObject = getJsonObject(imageJsonObject, subObjectName);
            if (jsonObject == null || isCancelled()) {
                return null;
            }

            // "id":"56c853b925dfcf153a000149"

            Bundle imageBundle = new Bundle();

            // HTTP caching params
            imageBundle.putLong("HttpCacheMaxAge", HTTP_CACHE_MAX_AGE);


            // Id (static id)
            putStringInBundle(jsonObject, "id", imageBundle, "NpeId");

            // Static URL
            putStringInBundle(jsonObject, "staticURL", imageBundle, "NpeStaticUrl");

            // Variants (url, height, width)
            ArrayList<Bundle> variants = parseImageVariantArray(jsonObject, "files");
            if (variants != null && !variants.isEmpty()) {
                imageBundle.putParcelableArrayList("ImageVariants", variants);
            }

            return imageBundle;
        }

        /**
         * Builds one variant from {"url","height","width"}. A variant without a non-empty "url" is
         * skipped by returning null, so the size fields never appear without a URL.
         */
        protected Bundle parseImageVariant(JSONObject imageVariantJsonObject) throws JSONException {
            if (imageVariantJsonObject == null || isCancelled()) {
                return null;
            }

            String imageUrl = getString(imageVariantJsonObject, "url");
            if (TextUtils.isEmpty(imageUrl)) {
                return null;
            }

            Bundle variantBundle = new Bundle();
            variantBundle.putString("Url", imageUrl);

            putIntInBundle(imageVariantJsonObject, "height", variantBundle, "Height");
            putIntInBundle(imageVariantJsonObject, "width", variantBundle, "Width");

            return variantBundle;
        }

        /**
         * Returns null rather than an empty list when there is no array, when the task is
         * cancelled mid-loop, or when no entry had a URL. For example, three entries where one
         * lacks "url" yield a two-element list. getJSONObject throws JSONException if an element
         * is not an object.
         */
        protected ArrayList<Bundle> parseImageVariantArray(JSONObject filesJsonObject, String filesArrayName) throws JSONException {

            // files: [ {<variant0>}, {<variant1>}, {<variantN>} ]
            JSONArray filesJsonArray = getJsonArray(filesJsonObject, filesArrayName);
            if (filesJsonArray == null || isCancelled()) {
                return null;
            }

            ArrayList<Bundle> resultVariants = new ArrayList<>();
            int variantCount = filesJsonArray.length();
            for (int variantIdx = 0; variantIdx < variantCount; variantIdx++) {
                if (isCancelled()) {
                    return null;
                }

                JSONObject jsonObject = filesJsonArray.getJSONObject(variantIdx);
                Bundle variantBundle = parseImageVariant(jsonObject);
                if (variantBundle != null) {
                    resultVariants.add(variantBundle);
                }
            }

            return (!resultVariants.isEmpty()) ? resultVariants : null;
        }
    }
}
