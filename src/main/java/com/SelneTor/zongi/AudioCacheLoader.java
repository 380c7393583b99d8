/*
 * Loads a saved audio cache file, named by the request's filename extra, into a fresh map of the
 * default size, and registers that map with AudioCacheService only when loading succeeds. It then
 * broadcasts the outcome with the request's extras handed back.
 */
package com.SelneTor.zongi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the app's private audio cache file FILENAME into a new map, registers it with
 * AudioCacheService, and broadcasts LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
        // With no delete listener, any items evicted while loading past the default size lose
        // their files and no one is told.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        String result;
        try {
            map.load(this, filename);
            AudioCacheService.registerCacheMap(filename, map);
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(AudioCacheSaver.reply(
                "com.SelneTor.zongi.AudioCacheLoader.broadcast." + result, intent));
    }
}
