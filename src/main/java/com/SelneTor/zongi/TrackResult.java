package com.SelneTor.zongi;

/**
 * What TrackResultTask read of a track: where its audio is, and its tag information, or null
 * when the audio has no tag.
 */
final class TrackResult {
    final String source;
    final TrackInfo info;

    TrackResult(String source, TrackInfo info) {
        this.source = source;
        this.info = info;
    }
}
