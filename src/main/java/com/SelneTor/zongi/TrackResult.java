package com.SelneTor.zongi;

/**
 * What TrackResultTask read of a track: its tag information, or null when the audio has no tag.
 */
final class TrackResult {
    final TrackInfo info;

    TrackResult(TrackInfo info) {
        this.info = info;
    }
}
