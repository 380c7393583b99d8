/*
 * Forwards a result for a fixed AudioItem to the owner's onTrackResult and keeps some messages as
 * the owner's error text.
 */
package com.SelneTor.zongi;

final class TrackResultCallback implements TrackResultTask.TrackResultListener
{
    private final Audioplayer_1608494089_861b67f91d owner;
    private final AudioItem item;

    TrackResultCallback(Audioplayer_1608494089_861b67f91d owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(TrackResult value)
    {
        this.owner.onTrackResult(this.item, value);
    }

    @Override
    public final void onMessage(String message, int status)
    {
        // Only statuses -3 and -1 store the message. Other statuses are dropped, which leaves any
        // earlier message in place.
        if ((status == -3) || (status == -1))
            this.owner.trackErrorMessage = message;
    }
}
