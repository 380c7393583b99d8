package com.SelneTor.zongi;

/**
 * Callback for the track request on a given item; results go back to the owning activity.
 */
final class Audioplayer_1608497393_ca2ae73387$16
implements TrackResultTask.TrackResultListener
{
    final AudioItem val$item;
    final Audioplayer_1608497393_ca2ae73387 this$0;

   Audioplayer_1608497393_ca2ae73387$16(Audioplayer_1608497393_ca2ae73387 audioplayer_1608497393_ca2ae73387, AudioItem audioitem)
   {
      this$0 = audioplayer_1608497393_ca2ae73387;
      val$item = audioitem;
   }

   @Override
   public final void onMessage(String s, int i)
   {
      // Only error codes -3 and -1 record the message; other codes are ignored here.
      if (i == -3 || i == -1)
      {
         this$0.trackError = s;
      }
   }

   @Override
   public final void onResult(TrackResult trackresult)
   {
      Audioplayer_1608497393_ca2ae73387.access$2900(this$0, val$item, trackresult);
   }
}
