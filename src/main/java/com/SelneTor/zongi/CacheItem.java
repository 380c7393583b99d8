package com.SelneTor.zongi;

/**
 * One item of an audio cache: the download URI that is its key, the path of its local file, its
 * size, whether its file is on disk, and the state of its download.
 */
final class CacheItem {
    enum DownloadState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    final String key;
    String path = "";
    int size;
    /**
     * True when the item's file is on disk. isTracked reads it.
     */
    boolean flag;
    DownloadState state = DownloadState.READY;

    CacheItem(String key) {
        this.key = key;
    }

    /** An item with no key, for lookups that find nothing. */
    static CacheItem empty() {
        // A new object on each call, so changes a caller makes to it affect nothing else.
        return new CacheItem("");
    }
}
