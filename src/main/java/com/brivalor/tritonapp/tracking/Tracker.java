package com.brivalor.tritonapp.tracking;

import android.os.Bundle;

/**
 * Interface that tracking modules must implement.
 */
public interface Tracker {

    /**
     * Call when an item from the main menu has been selected.
     *
     * @param params Bundle will contains :
     *               <ul>
     *               <li>"Class" (String) : Widget class name</li>
     *               <li>"Label" (Integer) : Widget label resource ID</li>
     *               </ul>
     */
    void onWidgetSelected(Bundle params);


    /**
     * Call when a station has been selected.
     *
     * @param params Bundle will contains :
     *               <ul>
     *               <li>"Id" (String) : Station ID</li>
     *               <li>"Name" (String) : Station Name</li>
     *               <li>"Broadcaster" (String) : Broadcaster Name</li>
     *               <li>"Mount" (String) : Mount Name (Can be null)</li>
     *               <li>"Format" (String) : Station Format (Can be null)</li>
     *               </ul>
     */
    void onStationChanged(Bundle params);


    /**
     * Call when the player state change.
     *
     * @param state New state :
     *              <ul>
     *              <li>{@link com.brivalor.media.PlayerStatus#BUFFERING}</li>
     *              <li>{@link com.brivalor.media.PlayerStatus#CONNECTING}</li>
     *              <li>{@link com.brivalor.media.PlayerStatus#ERROR}</li>
     *              <li>{@link com.brivalor.media.PlayerStatus#PLAYING}</li>
     *              <li>{@link com.brivalor.media.PlayerStatus#STOPPED}</li>
     *              </ul>
     */
    void onPlayerStateChanged(int state);


    /**
     * Call when the alarm has been activated.
     */
    void onAlarmEnabled();


    /**
     * Call when the player source change.
     *
     * @param stationParams Bundle will contains :
     *               <ul>
     *               <li>"Id" (String) : Station ID</li>
     *               <li>"Name" (String) : Station Name</li>
     *               <li>"Broadcaster" (String) : Broadcaster Name</li>
     *               <li>"Mount" (String) : Mount Name (Can be null)</li>
     *               <li>"Format" (String) : Station Format (Can be null)</li>
     *               </ul>
     */
    void onPlayerSourceChanged(Bundle stationParams, Bundle podcastParams);


    /**
     * Call then the application shutdown.
     */
    void release();
}
