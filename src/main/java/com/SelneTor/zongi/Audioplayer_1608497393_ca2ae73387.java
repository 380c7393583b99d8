package com.SelneTor.zongi;

import android.content.Intent;

/**
 * The second player screen: the first one with its own PlaylistManager, and song details that
 * show the genre and the track's path.
 */
public class Audioplayer_1608497393_ca2ae73387 extends Audioplayer_1608494089_861b67f91d {
    // The song details that dialog 2 shows, set by the track info helpers.
    String trackTitle = "";
    String trackArtist = "";
    String trackAlbum = "";
    String trackGenre = "";
    String trackComment = "";
    String trackPath = "";
    boolean trackInfoReady;
    String trackError;

    @Override
    String actionPrefix() {
        return Audioplayer_1608497393_ca2ae73387_PlaylistManager.getActionPrefix();
    }

    @Override
    Intent createLoadIntent() {
        return Audioplayer_1608497393_ca2ae73387_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audioplayer_1608497393_ca2ae73387_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Playlist getPlaylist() {
        return Audioplayer_1608497393_ca2ae73387_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    TrackResultTask.TrackResultListener trackResultListener(AudioItem item) {
        return new Audioplayer_1608497393_ca2ae73387$16(this, item);
    }

    @Override
    TrackInfoListener trackInfoListener(AudioItem item) {
        return new Audioplayer_1608497393_ca2ae73387$17(this, item);
    }

    @Override
    Runnable noTagRunnable(AudioItem item) {
        return new Audioplayer_1608497393_ca2ae73387$18(this, item);
    }

    @Override
    Runnable noResultRunnable() {
        return new Audioplayer_1608497393_ca2ae73387$19(this);
    }

    @Override
    void prepareSongDetails() {
        songDetails = getString(R.string.song_details_genre, trackTitle, trackArtist, trackAlbum,
                trackGenre, trackComment, trackPath);
    }

    // The track info helpers reach the screen through these.

    static void access$2900(Audioplayer_1608497393_ca2ae73387 screen, AudioItem item, TrackResult result) {
        screen.onTrackResult(item, result);
    }

    static void access$4300(Audioplayer_1608497393_ca2ae73387 screen) {
        screen.prepareSongDetails();
    }

    static void access$4500(Audioplayer_1608497393_ca2ae73387 screen) {
        screen.resetTrackInfoRequest();
    }

    static void access$4700(Audioplayer_1608497393_ca2ae73387 screen) {
        screen.updateControls();
    }
}
