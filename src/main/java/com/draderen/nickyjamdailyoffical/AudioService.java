package com.draderen.nickyjamdailyoffical;

/**
 * Told by the playlist managers when a playlist has been loaded or expanded; keeps the playlist
 * handed in.
 */
public class AudioService {
    private static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
