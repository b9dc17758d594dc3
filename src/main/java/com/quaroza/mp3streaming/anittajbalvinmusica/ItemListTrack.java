/*
 * Immutable holder for one track's id, display name, playable location and lyrics, made
 * Serializable so a whole list can be put into an Intent extra.
 */
package com.quaroza.mp3streaming.anittajbalvinmusica;

import java.io.Serializable;

/**
 * One track of the list that PlayerService plays, handed over in the SONGS extra.
 */
public class ItemListTrack implements Serializable {

    private final String trackId;
    private final String trackName;
    private final String trackUrl;
    private final String trackLyrics;

    /**
     * Values are stored as given, with no checks, so a null argument comes back unchanged from its
     * getter.
     */
    public ItemListTrack(String trackId, String trackName, String trackUrl, String trackLyrics) {
        this.trackId = trackId;
        this.trackName = trackName;
        this.trackUrl = trackUrl;
        this.trackLyrics = trackLyrics;
    }

    public String getTrackId() {
        return trackId;
    }

    public String getTrackName() {
        return trackName;
    }

    public String getTrackUrl() {
        return trackUrl;
    }

    public String getTrackLyrics() {
        return trackLyrics;
    }
}
