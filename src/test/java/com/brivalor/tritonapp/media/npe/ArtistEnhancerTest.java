package com.brivalor.tritonapp.media.npe;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ArtistEnhancerTest {

    @Test
    public void artistIsAlreadyEnhancedOnceTheNpeDataIsMerged() {
        ArtistEnhancer enhancer = new ArtistEnhancer(RuntimeEnvironment.getApplication());
        Bundle artist = new Bundle();
        artist.putString("NpeStaticUrl", "http://npe.example/artist/1.json");
        enhancer.setArtist(artist);
        assertFalse(enhancer.isAlreadyEnhanced());

        // What a successful parse does: NpeParser merges the task data and sets "NpeDone"
        enhancer.syncTaskData(new Bundle());
        assertTrue(enhancer.isAlreadyEnhanced());
        assertTrue(artist.getBoolean("NpeDone"));
    }
}
