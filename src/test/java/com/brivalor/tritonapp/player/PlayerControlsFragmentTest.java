package com.brivalor.tritonapp.player;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivalor.tritonapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayerControlsFragmentTest {

    public static class Controls extends PlayerControlsFragment {
        int mStationPlaybackCount;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.stdapp_playercontrols, container, false);
        }

        @Override
        protected void startStationPlayback() {
            mStationPlaybackCount++;
        }
    }

    @Test
    public void showsTheDisplayedInfoAndStartsTheStationOrPauses() {
        Application app = RuntimeEnvironment.getApplication();
        PlayerService service = Robolectric.buildService(PlayerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayerService.class), service.onBind(null));

        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        container.setId(View.generateViewId());
        activity.setContentView(container);
        Controls controls = new Controls();
        activity.getSupportFragmentManager().beginTransaction().add(container.getId(), controls).commitNow();

        // A station becomes the source: its name shows, play starts the station
        Bundle station = new Bundle();
        station.putString("Id", "S1");
        station.putString("Mount", "MOUNT1");
        station.putString("DisplayName", "Station One");
        Intent setSource = new Intent(PlayerService.ACTION_SET_SOURCE);
        setSource.putExtra(PlayerService.EXTRA_STATION, station);
        service.onStartCommand(setSource, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        View view = controls.getView();
        assertEquals("Station One", ((TextView) view.findViewById(R.id.tritonApp_playerViewHolder_text0)).getText().toString());
        view.findViewById(R.id.tritonApp_playerViewHolder_button_playback).performClick();
        assertEquals(1, controls.mStationPlaybackCount);

        // While playing, the button pauses the player service
        Bundle info = new Bundle();
        info.putInt("player_state", 203);
        Intent playing = new Intent(PlayerService.ACTION_DISPLAY_INFO_CHANGED).putExtra(PlayerService.EXTRA_INFO, info);
        LocalBroadcastManager.getInstance(app).sendBroadcast(playing);
        shadowOf(Looper.getMainLooper()).idle();
        view.findViewById(R.id.tritonApp_playerViewHolder_button_playback).performClick();
        Intent sent, last = null;
        while ((sent = shadowOf(app).getNextStartedService()) != null) {
            last = sent;
        }
        assertEquals(PlayerService.ACTION_PAUSE, last.getAction());
        assertEquals(1, controls.mStationPlaybackCount);
    }
}
