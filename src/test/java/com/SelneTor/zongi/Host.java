package com.SelneTor.zongi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

/**
 * Plays Android's part for the app under Robolectric, where startService only records the
 * intent: it builds each started service, hands it its intents, lets IntentServices and
 * AsyncTasks finish their work, and hands the AudioCacheService binder to bindService.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioCacheService cacheService;
    private final Map<Class<?>, Service> running = new HashMap<>();
    private int startId;

    Host() {
        // Static state of an earlier test's app must not reach this one.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Cleared so that the new service starts without maps kept from an earlier test.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        running.put(AudioCacheService.class, cacheService);
        // bindService for AudioCacheService then hands out this same service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
    }

    /** Runs the app until no service, task or message has anything left to do. */
    Host settle() {
        // The round limit makes work that never ends fail the test instead of hanging it.
        for (int round = 0; round < 1000; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean started = false;
            // started turns true only after at least one intent was delivered, because the loop
            // update runs after each body.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; started = true) {
                start(intent);
            }
            // Iterates over a copy because a stopped service is removed from running inside the
            // loop.
            for (Service service : new ArrayList<>(running.values())) {
                if (service instanceof IntentService) {
                    Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
                    Handler handler = new Handler(looper);
                    // The marker runs after the intents queued before it, so their work is done
                    // when await returns.
                    await(handler::post);
                    // A service that stopped itself is destroyed and dropped, so the next intent
                    // builds a new one.
                    if (shadowOf(service).isStoppedBySelf()) {
                        service.onDestroy();
                        running.remove(service.getClass());
                    }
                }
            }
            // A marker on the serial executor waits until all AsyncTasks queued before it have
            // run.
            await(AsyncTask.SERIAL_EXECUTOR::execute);
            // Finished only when no intent was delivered this round and the main looper has
            // nothing queued. Otherwise the work done may have posted more.
            if (!started && shadowOf(Looper.getMainLooper()).isIdle()) {
                return this;
            }
        }
        throw new AssertionError("the app did not settle");
    }

    /** Delivers an intent to its service, building the service when it is not running. */
    private void start(Intent intent) {
        Class<? extends Service> type;
        try {
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        Service service = running.get(type);
        if (service == null) {
            service = Robolectric.buildService(type, intent).create().get();
            running.put(type, service);
        }
        // startId rises with each delivery, as Android's start ids do.
        service.onStartCommand(intent, 0, ++startId);
    }

    /** Waits for a marker handed to an executor to run, so that all work before it is done. */
    private static void await(Executor executor) {
        CountDownLatch done = new CountDownLatch(1);
        executor.execute(done::countDown);
        try {
            // The 20-second limit makes stuck background work fail the test.
            if (!done.await(20, TimeUnit.SECONDS)) {
                throw new AssertionError("background work did not finish");
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
