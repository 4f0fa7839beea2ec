package com.bravorio.lagufirmanoffline;

/**
 * The player's side of the playlists: the player itself is not in this code, so this class only
 * keeps the playlist that it plays.
 */
public class AudioService {
    /**
     * Volatile so a playlist set on PlaylistManager's worker thread is seen on other threads.
     */
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
