package com.SelneTor.zongi;

/**
 * What hosts an audio cache, and hears of the state changes of its items.
 */
interface AudioCacheHost {
    /**
     * Told after a state is stored, outside the map's lock, on the thread that set the state.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.DownloadState status);
    }
}
