package com.SelneTor.zongi;

import android.widget.Toast;

/**
 * Runs when track info cannot be obtained: closes dialog 3 and shows a long toast instead.
 */
final class Audioplayer_1608497393_ca2ae73387$19
implements Runnable
{
    final Audioplayer_1608497393_ca2ae73387 this$0;

   Audioplayer_1608497393_ca2ae73387$19(Audioplayer_1608497393_ca2ae73387 audioplayer_1608497393_ca2ae73387)
   {
      this$0 = audioplayer_1608497393_ca2ae73387;
   }

   @Override
   public final void run()
   {
      this$0.removeDialog(3);
      Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
