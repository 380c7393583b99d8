/*
 * Receives track info for one AudioItem and shows it in the song details dialog. Title and
 * description come from the item, while artist, album and year come from the TrackInfo.
 */
package com.SelneTor.zongi;

final class TrackInfoCallback implements TrackInfoListener
{
    private final Audioplayer_1608494089_861b67f91d owner;
    
    private final AudioItem item;

    TrackInfoCallback(Audioplayer_1608494089_861b67f91d owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo value)
    {
        // Dialog 3 is the track info dialog
        this.owner.removeDialog(3);
        this.owner.resetTrackInfoRequest();
        this.owner.detailTitle = this.item.title;
        // A null result still opens the details dialog, only with blank artist, album and year.
        if (value != null)
        {
            this.owner.detailArtist = value.artist;
            this.owner.detailAlbum = value.album;
            this.owner.detailYear = value.year;
        }
        else
        {
            this.owner.detailArtist = "";
            this.owner.detailAlbum = "";
            this.owner.detailYear = "";
        }
        this.owner.detailComment = "";
        this.owner.detailDescription = this.item.description;
        this.owner.prepareSongDetails();
        this.owner.songDetailsShown = true;
        this.owner.updateControls();
        // Dialog 2 is the song details dialog
        this.owner.showDialog(2);
    }
}
