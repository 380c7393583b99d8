/*
 * Reuses the first player screen, but points every hook at its own PlaylistManager and at the four
 * nested helpers below, which write tag results into this screen's track fields. A tag read ends
 * in one of three helpers: tags found fill the fields, no tags fill them with blanks, and no
 * result shows a toast. The two helpers that fill fields then rebuild songDetails and show dialog
 * 2, whose text carries the genre and the track's path.
 */
package com.SelneTor.zongi;

import android.content.Intent;
import android.widget.Toast;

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
        // This screen keeps its playlist through the manager's current-playlist accessors.
        Audioplayer_1608497393_ca2ae73387_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Playlist getPlaylist() {
        return Audioplayer_1608497393_ca2ae73387_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    TrackResultTask.TrackResultListener trackResultListener(AudioItem item) {
        return new TrackResultCallback(this, item);
    }

    @Override
    TrackInfoListener trackInfoListener(AudioItem item) {
        return new TrackInfoCallback(this, item);
    }

    @Override
    Runnable noTagRunnable(AudioItem item) {
        return new ShowTrackDialogRunnable(this, item);
    }

    @Override
    Runnable noResultRunnable() {
        return new UnableToGetTrackInfoRunnable(this);
    }

    @Override
    void prepareSongDetails() {
        // Fills the genre format in this order: title, artist, album, genre, comment, path.
        songDetails = getString(R.string.song_details_genre, trackTitle, trackArtist, trackAlbum,
                trackGenre, trackComment, trackPath);
    }

    static final class TrackResultCallback
    implements TrackResultTask.TrackResultListener
    {
        private final AudioItem item;
        private final Audioplayer_1608497393_ca2ae73387 owner;

        TrackResultCallback(Audioplayer_1608497393_ca2ae73387 owner, AudioItem item)
        {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onMessage(String message, int status)
        {
            // Only these two statuses keep their message in trackError; any other message is
            // dropped.
            if (status == -3 || status == -1)
            {
                owner.trackError = message;
            }
        }

        @Override
        public final void onResult(TrackResult trackresult)
        {
            owner.onTrackResult(item, trackresult);
        }
    }

    static final class TrackInfoCallback
    implements TrackInfoListener
    {
        private final AudioItem item;
        private final Audioplayer_1608497393_ca2ae73387 owner;

        TrackInfoCallback(Audioplayer_1608497393_ca2ae73387 owner, AudioItem item)
        {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackinfo)
        {
            // Removing dialog 3, not just dismissing it, discards it, so the next long press gets
            // a new one.
            owner.removeDialog(3);
            owner.resetTrackInfoRequest();
            owner.trackTitle = item.title;
            // Without tag info the tag fields are blanked, so details from an earlier track never
            // carry over.
            if (trackinfo != null)
            {
                owner.trackArtist = trackinfo.artist;
                owner.trackAlbum = trackinfo.album;
                owner.trackGenre = trackinfo.genre;
            }
            else
            {
                owner.trackArtist = "";
                owner.trackAlbum = "";
                owner.trackGenre = "";
            }
            // The comment is always blank and the path is always the item's own, even when the
            // tags were read from a cached copy.
            owner.trackComment = "";
            owner.trackPath = item.path;
            // Must run before showDialog, since the dialog's show listener reads songDetails.
            owner.prepareSongDetails();
            owner.trackInfoReady = true;
            owner.updateControls();
            owner.showDialog(2);
        }
    }

    static final class ShowTrackDialogRunnable
    implements Runnable
    {
        private final AudioItem item;
        private final Audioplayer_1608497393_ca2ae73387 owner;

        ShowTrackDialogRunnable(Audioplayer_1608497393_ca2ae73387 owner, AudioItem item)
        {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void run()
        {
            owner.removeDialog(3);
            owner.resetTrackInfoRequest();
            owner.updateControls();
            // A track with no tags still gets a details dialog, with only its title and path
            // filled in.
            owner.trackTitle = item.title;
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackGenre = "";
            owner.trackComment = "";
            owner.trackPath = item.path;
            owner.prepareSongDetails();
            owner.trackInfoReady = true;
            owner.showDialog(2);
        }
    }

    static final class UnableToGetTrackInfoRunnable
    implements Runnable
    {
        private final Audioplayer_1608497393_ca2ae73387 owner;

        UnableToGetTrackInfoRunnable(Audioplayer_1608497393_ca2ae73387 owner)
        {
            this.owner = owner;
        }

        @Override
        public final void run()
        {
            // Only the progress dialog is removed; the fields and the last shown details stay as
            // they were.
            owner.removeDialog(3);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
