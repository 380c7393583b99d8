package com.SelneTor.zongi;

/**
 * The player's audio service as the PlaylistManagers see it: it records the playlist that the
 * player is to play. Playback itself is not part of this app yet.
 */
final class AudioService {
    /**
     * Volatile, so every thread sees the latest playlist. Loading and expanding both just replace
     * it.
     */
    static volatile Playlist playlist;

    private AudioService() {
    }

    static void playlistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void playlistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
