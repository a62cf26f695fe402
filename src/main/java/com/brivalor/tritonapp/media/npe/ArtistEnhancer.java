/*
 * Turns the "artist" object of the fetched JSON into one normalized artist bundle, built by the
 * inherited NpeParserTask.parseArtist. The getter and setter expose the parser's data bundle under
 * artist naming. Because setting it goes through NpeParser.setDataBundle, the artist's
 * "NpeStaticUrl" becomes the parser's request URL.
 */
package com.brivalor.tritonapp.media.npe;

import android.content.Context;
import android.os.Bundle;

import com.brivalor.tritonapp.media.ArtistBundle;
import com.brivalor.tritonapp.parser.Parser;
import com.brivalor.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ArtistEnhancer extends NpeParser {

    public ArtistEnhancer(Context context) {
        super(context);
    }


    @Override
    protected ParserTask createParserAsyncTask() {
        return new ArtistEnhancerTask(this);
    }


    public Bundle getArtist() {
        return getDataBundle();
    }


    /**
     * The bundle passed here must carry "NpeStaticUrl" for the parser to have a URL. Its "Id" and
     * "NpeId" are later kept over the parsed values by NpeParser.syncTaskData.
     */
    public void setArtist(Bundle artist) {
        setDataBundle(artist);
    }



    private static class ArtistEnhancerTask extends NpeParserTask {

        public ArtistEnhancerTask(Parser parser) {
            super(parser);
        }

        @Override
        protected String getTag() {
            return Log.makeTag ("ArtistEnhancerTask");
        }


        @Override
        protected Bundle doInBackgroundJsonParse(JSONObject rootJsonObject) throws JSONException {
            Bundle artistBundle = parseArtist(rootJsonObject, "artist");

            // Normalize the artist
            ArtistBundle.normalize(artistBundle);

            return artistBundle;
        }
    }
}
