package com.SelneTor.zongi;

/**
 * One track of a playlist: its title, the path (file or URL) of its audio, a description and its
 * track type.
 */
final class AudioItem {
    final String title;
    /**
     * Also the track's key in the audio cache.
     */
    final String path;
    final String description;
    final String trackType;

    AudioItem(String title, String path, String description, String trackType) {
        this.title = title;
        this.path = path;
        this.description = description;
        this.trackType = trackType;
    }
}
