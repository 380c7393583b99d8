package com.SelneTor.zongi;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the audio cache map registered for FILENAME to the app's private file of that name, and
 * broadcasts SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    static final String EXTRA_FILENAME = "com.SelneTor.zongi.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Done on every start, before the request is queued. A start made with
        // startForegroundService then reaches the foreground in time, even while earlier requests
        // are still running.
        startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Only a map registered in AudioCacheService can be saved. With none, the reply is ERROR
        // and the file is left untouched.
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        if (map != null) {
            try {
                map.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                reply("com.SelneTor.zongi.AudioCacheSaver.broadcast." + result, intent));
    }

    /** A broadcast of that action that hands back the extras of the request. */
    static Intent reply(String action, Intent request) {
        // CATEGORY_DEFAULT lets the broadcast match filters that add that category, as the player
        // screen's filter does. All extras of the request go back with it, FILENAME included.
        return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }

    /** A service started with startForegroundService must soon be in the foreground. */
    static void startForeground(Service service) {
        // Shared with AudioCacheUpdater, which goes to the foreground the same way.
        service.startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.status_saving))
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .build());
    }
}
