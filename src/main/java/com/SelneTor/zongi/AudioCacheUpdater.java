package com.SelneTor.zongi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download, KEY at PATH, in the audio cache file AUDIO_CACHE_FILENAME that is
 * not the current one, and broadcasts SAVED or ERROR with the extras it was given.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Foreground on every start, as in AudioCacheSaver.
        AudioCacheSaver.startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.SelneTor.zongi.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.SelneTor.zongi.extra.KEY");
        String result = "SAVED";
        try {
            // A map in memory for that file is updated, so that it is not saved over the file
            // later without this download.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                // This map is not registered. It is only read, changed and written straight back.
                map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                try {
                    // A file that exists but cannot be read ends in ERROR and is not overwritten.
                    map.load(this, filename);
                } catch (FileNotFoundException e) {
                    // a new cache file
                }
            }
            // Adding a new key here may evict the eldest item and delete its file. Path and flag
            // are set before the state, so a status listener sees DOWNLOADED only for an item that
            // has its file.
            map.setPath(key, intent.getStringExtra("com.SelneTor.zongi.extra.PATH"));
            map.setFlag(key, true);
            map.setState(key, CacheItem.DownloadState.DOWNLOADED);
            // Saved even when the map is registered, so the file holds the download at once.
            map.save(this, filename);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(AudioCacheSaver.reply(
                "com.SelneTor.zongi.AudioCacheUpdater.broadcast." + result, intent));
    }
}
