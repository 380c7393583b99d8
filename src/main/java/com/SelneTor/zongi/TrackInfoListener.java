package com.SelneTor.zongi;

/**
 * Hears the tag information of a track.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
