/*
 * Turns the "album" object of the fetched JSON into one album bundle. The base parser obtains its
 * background task from createParserAsyncTask. That task's doInBackgroundJsonParse runs the
 * inherited NpeParserTask.parseAlbum, normalizes the result and returns it as the task's bundle.
 */
package com.brivalor.tritonapp.media.npe;

import android.content.Context;
import android.os.Bundle;

import com.brivalor.tritonapp.media.AlbumBundle;
import com.brivalor.tritonapp.parser.Parser;
import com.brivalor.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class AlbumEnhancer extends NpeParser {

    public AlbumEnhancer(Context context) {
        super(context);
    }


    @Override
    protected ParserTask createParserAsyncTask() {
        return new AlbumEnhancerTask(this);
    }



    private static class AlbumEnhancerTask extends NpeParserTask {

        public AlbumEnhancerTask(Parser parser) {
            super(parser);
        }

        @Override
        protected String getTag() {
            return Log.makeTag ("AlbumEnhancerTask");
        }


        @Override
        protected Bundle doInBackgroundJsonParse(JSONObject rootJsonObject) throws JSONException {

            // parseAlbum yields null when the root has no "album" object; that null still goes
            // through normalize and is returned.
            Bundle albumBundle = parseAlbum(rootJsonObject, "album");

            // Normalize the album
            AlbumBundle.normalize(albumBundle);

            return albumBundle;
        }
    }
}
