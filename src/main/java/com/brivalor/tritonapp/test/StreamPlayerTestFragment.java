/*
 * Plays the stream at a typed URL through StreamPlayer, turning the URL field and profile spinner
 * into the settings Bundle that the base fragment compares and passes to createPlayer. The spinner
 * position picks both the MIME type and the transport: position 0 leaves both null, and positions
 * 1 and 2 select a fixed MIME type with flv transport. createSettings overrides that choice for
 * HLS URLs and derives an sbm_url from the stream URL by swapping its suffix.
 */
package com.brivalor.tritonapp.test;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import com.brivalor.player.StreamPlayer;
import com.brivalor.tritonapp.R;

// Player usage example
public class StreamPlayerTestFragment extends PlayerTestFragment<StreamPlayer> {

    private static final String DEFAULT_URL = "http://storage.googleapis.com/automotive-media/Jazz_In_Paris.mp3";

    private EditText mUrlEditText;
    private Spinner mProfileSpinner;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        rootView.findViewById(R.id.tritonApp_playerTest_view_streamPlayer).setVisibility(View.VISIBLE);
        mUrlEditText = rootView.findViewById(R.id.tritonApp_test_editText_url);
        mProfileSpinner = rootView.findViewById(R.id.tritonApp_playerTest_spinner_playerProfile);

        return rootView;
    }


    @Override
    public void onDestroy() {
        mUrlEditText = null;
        mProfileSpinner = null;

        super.onDestroy();
    }


    @Override
    protected void reset() {

        super.reset();

        // Reset all fields
        mUrlEditText.setText(DEFAULT_URL);
        mProfileSpinner.setSelection(0);
    }


    @Override
    protected StreamPlayer createPlayer(Context context, Bundle settings) {
        return new StreamPlayer(context, settings);
    }


    @Override
    protected Bundle createSettings() {

        String url = getUrl();
        String mimeType = getMimeType();
        String transport = getTransport();

        // If HLS URL
        if (url.endsWith(".m3u8") || url.endsWith("_HLS")) {
            // Use HLS API
            mProfileSpinner.setSelection(0);
            // A URL ending in .m3u8 or _HLS overrides the spinner: the spinner is moved back to
            // profile 0, the MIME type is cleared and the transport becomes hls.
            mimeType = null;
            transport = "hls";
        }

        // Only if the URL is a Triton Media URL and if the transport is not FLV
        String sbmUrl = null;
        // sbm_url stays null unless the URL matches isTritonUrl and the transport is not flv. For
        // example, a matching URL ending in abc_SC with profile 0 has a null transport, which
        // counts as auto, so sbm_url becomes the same URL ending in abc_SBM; with profile 1 the
        // transport is flv and sbm_url stays null.
        if (isTritonUrl(url) && isTransportWithSbm(transport)) {

            if (url.endsWith("_HLS") || url.contains("_HLS?")) {
                // String.replace substitutes every occurrence of the suffix, not just the last
                // one.
                sbmUrl = url.replace("_HLS", "_SBM");

            } else if (url.endsWith("_SC") || url.contains("_SC?")) {
                sbmUrl = url.replace("_SC", "_SBM");
            }
        }

        // Player settings
        Bundle settings = new Bundle();
        settings.putString("stream_url", url);
        // Null values are stored too, so the base class's bundle comparison sees the same keys on
        // every call.
        settings.putString("sbm_url", sbmUrl);
        settings.putString("mime_type", mimeType);
        settings.putString("transport", transport);

        return settings;
    }


    private boolean isTransportWithSbm(String transport) {
        // A null transport means automatic selection and is treated as one that can carry an SBM
        // URL.
        if (transport == null) {
            // Auto
            return true;
        }

        return !transport.equals("flv");
    }


    private static boolean isTritonUrl(String url) {
        return url.contains("streamtheworld.") || url.contains("brivalor.");
    }


    /**
     * Get the URL EditText value.
     */
    private String getUrl() {
        // Trimmed so that trailing spaces do not defeat the suffix checks in createSettings.
        return mUrlEditText.getText().toString().trim();
    }


    /**
     * Get the MIME type of the selected profile.
     */
    private String getMimeType() {
        // Positions must match the spinner's entries: 1 maps to audio/aac, 2 to audio/mpeg, and
        // any other position leaves the MIME type unset.
        switch (mProfileSpinner.getSelectedItemPosition()) {

            case 1:
                return "audio/aac";

            case 2:
                return "audio/mpeg";

            default:
                return null;
        }
    }


    /**
     * Get the transport of the selected profile.
     */
    private String getTransport() {
        switch (mProfileSpinner.getSelectedItemPosition()) {

            case 1:
            case 2:
                return "flv";

            default:
                return null;
        }
    }
}
