package com.SelneTor.zongi;

/**
 * Fills the activity's track fields from the received metadata, then shows dialog 2.
 */
final class Audioplayer_1608497393_ca2ae73387$17
implements TrackInfoListener
{
    final AudioItem val$item;
    final Audioplayer_1608497393_ca2ae73387 this$0;

   Audioplayer_1608497393_ca2ae73387$17(Audioplayer_1608497393_ca2ae73387 audioplayer_1608497393_ca2ae73387, AudioItem audioitem)
   {
      this$0 = audioplayer_1608497393_ca2ae73387;
      val$item = audioitem;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackinfo)
   {
      this$0.removeDialog(3);
      Audioplayer_1608497393_ca2ae73387.access$4500(this$0);
      this$0.trackTitle = val$item.title;
      // Null metadata still shows the dialog, with empty artist, album and genre.
      if (trackinfo != null)
      {
         this$0.trackArtist = trackinfo.artist;
         this$0.trackAlbum = trackinfo.album;
         this$0.trackGenre = trackinfo.genre;
      }
      else
      {
         this$0.trackArtist = "";
         this$0.trackAlbum = "";
         this$0.trackGenre = "";
      }
      this$0.trackComment = "";
      this$0.trackPath = val$item.path;
      Audioplayer_1608497393_ca2ae73387.access$4300(this$0);
      // Set only after every field is filled, so a reader never sees a partly updated track.
      this$0.trackInfoReady = true;
      Audioplayer_1608497393_ca2ae73387.access$4700(this$0);
      this$0.showDialog(2);
   }
}
