/*
 * Closes the track info dialog and opens the song details dialog using only the AudioItem's title
 * and description, with artist, album, year and comment blanked.
 */
package com.SelneTor.zongi;

final class ShowTrackDialogRunnable implements Runnable
{
    private final Audioplayer_1608494089_861b67f91d owner;
    final AudioItem item;

    ShowTrackDialogRunnable(Audioplayer_1608494089_861b67f91d owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is the track info dialog
        this.owner.removeDialog(3);
        this.owner.resetTrackInfoRequest();
        this.owner.updateControls();
        this.owner.detailTitle = this.item.title;
        this.owner.detailArtist = "";
        this.owner.detailAlbum = "";
        this.owner.detailYear = "";
        this.owner.detailComment = "";
        this.owner.detailDescription = this.item.description;
        // All detail fields are set before prepareSongDetails is called, so it runs with this
        // item's values in place.
        this.owner.prepareSongDetails();
        this.owner.songDetailsShown = true;
        // Dialog 2 is the song details dialog
        this.owner.showDialog(2);
    }
}
