/*
 * Closes the track info dialog and tells the user, with a long toast, that track info could not be
 * fetched.
 */
package com.SelneTor.zongi;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable
{
    /*******************************************************************************************
     * Constructor
     *
     * @param owner
     ******************************************************************************************/
    UnableToGetTrackInfoRunnable(Audioplayer_1608494089_861b67f91d owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is the track info dialog
        this.owner.removeDialog(3);
        // The owner is passed as the toast's Context.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    /**
     * Set once in the constructor, and both steps in run act on this owner.
     */
    private final Audioplayer_1608494089_861b67f91d owner;
}
