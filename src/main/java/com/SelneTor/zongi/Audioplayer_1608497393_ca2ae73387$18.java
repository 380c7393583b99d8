package com.SelneTor.zongi;

/**
 * Fallback that shows dialog 2 with only the item's title and path and the other fields empty.
 */
final class Audioplayer_1608497393_ca2ae73387$18
implements Runnable
{
    final AudioItem val$item;
    final Audioplayer_1608497393_ca2ae73387 this$0;

   Audioplayer_1608497393_ca2ae73387$18(Audioplayer_1608497393_ca2ae73387 audioplayer_1608497393_ca2ae73387, AudioItem audioitem)
   {
      this$0 = audioplayer_1608497393_ca2ae73387;
      val$item = audioitem;
   }

   @Override
   public final void run()
   {
      // Dialog 3 is removed first so it never remains open alongside dialog 2.
      this$0.removeDialog(3);
      Audioplayer_1608497393_ca2ae73387.access$4500(this$0);
      Audioplayer_1608497393_ca2ae73387.access$4700(this$0);
      this$0.trackTitle = val$item.title;
      this$0.trackArtist = "";
      this$0.trackAlbum = "";
      this$0.trackGenre = "";
      this$0.trackComment = "";
      this$0.trackPath = val$item.path;
      Audioplayer_1608497393_ca2ae73387.access$4300(this$0);
      this$0.trackInfoReady = true;
      this$0.showDialog(2);
   }
}
