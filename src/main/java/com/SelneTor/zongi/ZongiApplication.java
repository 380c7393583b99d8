package com.SelneTor.zongi;

import android.app.Application;

/**
 * The application: hands its context on to the parts that have none of their own.
 */
public class ZongiApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Application.onCreate runs before any activity, service or receiver is created, so these
        // statics are set before those components use them.
        ConnectivityChecker.context = this;
        AudioCacheMap.directory = getDir("audio_cache", MODE_PRIVATE).getPath();
    }
}
