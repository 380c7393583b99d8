/*
 * Keeps a size-limited map of downloaded audio items tied to a named cache file, and drives the
 * FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater services, which report
 * back through local broadcasts. Commands arrive either as onStartCommand intents or as direct
 * calls on the bound service; each starts one of those services, and the four inner receivers turn
 * their result broadcasts into item state changes and AudioCache broadcasts for the rest of the
 * app. Started downloads raise a counter that holds the service in the foreground; when finished,
 * cancelled or failed results bring it back to zero, the cache is saved if it changed and the
 * foreground notification is removed. savingFileName and loadingFileName stop a second save or
 * load of the same file while one is running, and pendingFileName holds a load to run after a save
 * ends. A static registry maps file names to cache maps, so a map can be looked up by file name
 * through getCacheMap.
 */
package com.SelneTor.zongi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A service that keeps an AudioCacheMap of downloaded audio files, starts and supervises
 * FileDownloader downloads, and saves and loads the cache with AudioCacheSaver and
 * AudioCacheLoader.
 */
public class AudioCacheService extends Service implements AudioCacheHost {

    /********************************************************************************************
     * CONSTANTS                                                                                *
     ********************************************************************************************/

    private static final String TAG = "AudioCacheService";

    /**
     * Size limit handed to every AudioCacheMap this service creates; defaultCacheSize returns the
     * same value.
     */
    private static final int MAX_CACHE_SIZE = 1024;

    /**
     * Added to every broadcast this service sends and required by every filter it registers, so
     * senders and receivers must agree on it or broadcasts are silently dropped.
     */
    private static final String BROADCAST_CATEGORY = Intent.CATEGORY_DEFAULT;


    /********************************************************************************************
     * LOCAL DECLARATIONS                                                                       *
     ********************************************************************************************/

    // a broadcast manager that this service uses to communicate status
    LocalBroadcastManager localBroadcastManager;

    /**
     * Used to repost the progress notification under the same id that startForeground used, so
     * updates replace the foreground notification instead of adding a new one.
     */
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and then reused, so each progress update only changes
     * text and progress on the same builder.
     */
    private NotificationCompat.Builder notificationBuilder;

    // the file name of the current cache
    private String currentFileName = "";

    /**
     * Static, so it is shared by every instance of the service in the process; created lazily by
     * registerCacheMap. ConcurrentHashMap accepts no null values, which is why registerCacheMap
     * removes the entry instead of storing a null map.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    // the name of a file that is awaiting load when the current save is complete
    private String pendingFileName = "";

    /**
     * Must stay above currentCache: Java runs field initializers top to bottom, and the
     * currentCache initializer passes this listener into the new map.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private AudioCacheMap.DeleteListener evictionListener =
            (key, path, succeeded) -> {
                // On success the deletion is broadcast as DELETED with key and path; on failure an
                // ERROR broadcast carries a localized message naming the path.
                if (succeeded) {
                    notifyDeleted(key, path);
                } else {
                    notifyErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                }
            };

    // a data structure in which downloaded files are recorded
    private AudioCacheMap currentCache = new AudioCacheMap(MAX_CACHE_SIZE, evictionListener);

    // The file name of the cached set of items that is undergoing a save operation.
    // Used as a locking mechanism.
    private String savingFileName;

    // The file name of a cached set of items that is undergoing a load operation.
    // Used as a locking mechanism.
    private String loadingFileName;

    // this is the receiver for broadcasts from AudioCacheSaver
    private AudioCacheSaverReceiver saverReceiver;
    // this is the receiver for broadcasts from AudioCacheLoader
    private AudioCacheLoaderReceiver loaderReceiver;
    // this is the receiver for Saved, Cancelled and Error broadcasts from AudioCacheUpdater
    private AudioCacheUpdaterReceiver updaterReceiver;
    // keys of downloads started by this service that have not finished yet
    private Set<String> pendingDownloads;
    // The number of items for which downloads have been issued during the current cache activity.
    // Decrements every time OnDownloaded, OnCancelled or OnError is received for a download file.
    // When it hits zero, the current CacheMap is saved.
    private int activeDownloads;

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Optional extra observer; when non-null it gets every status change of the current cache,
     * after the STATUS_CHANGE broadcast has been sent.
     */
    private AudioCacheHost.StatusListener statusListener;

    // responds to item status changes of the current cache
    private AudioCacheHost.StatusListener cacheStatusListener = new AudioCacheHost.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.DownloadState status) {
            // Raising lastChangeTime makes isDirty true until a later SAVED broadcast raises
            // lastSaveTime past it; persistCurrentCache and the ONLY_IF_CHANGED save option depend
            // on this.
            lastChangeTime = System.currentTimeMillis();   // update last change time
            // broadcast the change in status
            Intent intent = new Intent();
            // The status travels as the enum constant name, so receivers must turn it back with
            // DownloadState.valueOf; the FILE extra holds the item key.
            intent.setAction("com.SelneTor.zongi.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(BROADCAST_CATEGORY);
            intent.putExtra("com.SelneTor.zongi.extra.STATUS", status.name());
            intent.putExtra("com.SelneTor.zongi.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);
            // is there a registered status listener? Forward the status change to it.
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };
    /**
     * Milliseconds of the most recent item status change in the current cache, or of a load or
     * merge that left unsaved data.
     */
    private long lastChangeTime;
    /**
     * Set only when a SAVED broadcast for the file being saved arrives. Example: change at 1000
     * and save confirmed at 1500 gives clean; a further change at 1600 gives dirty again.
     */
    private long lastSaveTime;

    @Override
    public void onCreate() {
        // Creates the notification channel, makes sure a usable current cache exists, and
        // registers the four receivers that carry the replies of the helper services.
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; the channel id must match the one given to
        // NotificationCompat.Builder in getNotificationBuilder, or download notifications cannot
        // be posted there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // api 26 or later
            final String CHANNEL_ID = "audio_cache";
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // Low importance with no lock-screen content, badge, light or vibration keeps the
            // long-running download notification quiet.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // The field initializer already builds a map; this replaces it only if it was cleared or
        // points at the shared EMPTY_MAP instance, which must not receive this service's
        // listeners.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY_MAP) {
            currentCache = new AudioCacheMap(MAX_CACHE_SIZE, evictionListener);
        }
        // Without this the current map would change state without broadcasts and lastChangeTime
        // would never move, so isDirty would stay false.
        currentCache.statusListener = cacheStatusListener;
        // instantiate a FileDownloader receiver
        if (downloaderReceiver == null) {
            // One filter for the five FileDownloader actions, all routed to
            // FileDownloaderReceiver.
            IntentFilter filter = new IntentFilter("com.SelneTor.zongi.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.SelneTor.zongi.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.SelneTor.zongi.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.SelneTor.zongi.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.SelneTor.zongi.FileDownloader.broadcast.ERROR");
            filter.addCategory(BROADCAST_CATEGORY);
            downloaderReceiver = new FileDownloaderReceiver();
            // Each receiver is registered only when it was null, so a second onCreate on the same
            // object would not register it twice.
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            // Saver results are matched against savingFileName, so that lock is reset to empty
            // here, meaning no save is in progress.
            IntentFilter filter = new IntentFilter("com.SelneTor.zongi.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.SelneTor.zongi.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.SelneTor.zongi.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(BROADCAST_CATEGORY);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            // Loader results are matched against loadingFileName, which is likewise reset to empty
            // here.
            IntentFilter filter = new IntentFilter("com.SelneTor.zongi.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.SelneTor.zongi.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.SelneTor.zongi.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.SelneTor.zongi.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(BROADCAST_CATEGORY);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            // AudioCacheUpdater results are matched by item key against pendingDownloads, not by
            // file name, so no lock is reset here.
            IntentFilter filter = new IntentFilter("com.SelneTor.zongi.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.SelneTor.zongi.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.SelneTor.zongi.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(BROADCAST_CATEGORY);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    ///////////////////////////////////////////////////////
    //                  start service:
    ////////////////////////////////////////////////////////

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the intent action; START and SET_ITEM only make sure the service is
        // running. Unknown actions are ignored.
        String action = intent.getAction();
        if (action.equals("com.SelneTor.zongi.AudioCache.action.START")) {
            // nothing to do
        } else {
            if (action.equals("com.SelneTor.zongi.AudioCache.action.SAVE_CACHE")) {
                // A missing or empty FILENAME extra falls back to the current file; if both are
                // empty, startSaver ignores the request.
                String destinationFile = intent.getStringExtra(
                        "com.SelneTor.zongi.extra.FILENAME");
                if (destinationFile == null || destinationFile.length() == 0) {
                    if (currentFileName != null && currentFileName.length() > 0) {
                        destinationFile = currentFileName;
                    }
                }
                // With ONLY_IF_CHANGED set, the save runs only when isDirty; without it the
                // current cache is saved even if nothing changed.
                boolean onlyIfDirty = intent.getBooleanExtra(
                        "com.SelneTor.zongi.extra.ONLY_IF_CHANGED", false);
                if (!onlyIfDirty || isDirty()) {
                    saveCache(destinationFile);
                }
            } else if (action.equals("com.SelneTor.zongi.AudioCache.action.LOAD_CACHE")) {
                // Same fallback as for saving: an empty FILENAME means reload the current file,
                // and loadCache ignores an empty name.
                String filepath = intent.getStringExtra("com.SelneTor.zongi.extra.FILENAME");
                if (filepath == null || filepath.length() == 0) {
                    if (currentFileName != null && currentFileName.length() > 0) {
                        filepath = currentFileName;
                    }
                }
                loadCache(filepath);
            } else if (action.equals("com.SelneTor.zongi.AudioCache.action.SET_ITEM")) {
                // nothing to do
            } else if (action.equals("com.SelneTor.zongi.AudioCache.action.DOWNLOAD")) {
                // The DOWNLOAD extras map one to one onto startDownload's parameters; its boolean
                // result is dropped here.
                startDownload(intent.getStringExtra("com.SelneTor.zongi.extra.FROM_URI"),
                        intent.getBooleanExtra("com.SelneTor.zongi.extra.OVERWRITE", false),
                        intent.getBooleanExtra("com.SelneTor.zongi.extra.AUTOPLAY", false),
                        intent.getParcelableExtra("com.SelneTor.zongi.extra.AUTOPLAY_INTENT"));
            } else if (action.equals("com.SelneTor.zongi.AudioCache.action.DELETE")) {
                // The item to delete is named by FROM_URI, the same key used for downloads.
                deleteItem(intent.getStringExtra("com.SelneTor.zongi.extra.FROM_URI"));
            }
        }
        // START_NOT_STICKY: if the process is killed, Android does not recreate the service just
        // to restart it without an intent.
        return START_NOT_STICKY;
    }

    /**
     * The counter rises once for every download that startDownload() hands to FileDownloader.
     * Each finished, cancelled or failed download decrements it,
     * and at zero the service saves and leaves the foreground.
     */
    private void startDownloadForeground(Notification notification) {
        // The counter is raised before FileDownloader starts, so a very early result broadcast
        // cannot bring it below the number of downloads still running.
        ++activeDownloads;
        // Uses the same notification id as the progress updates in FileDownloaderReceiver, so
        // those updates replace this notification.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Saves to the current file only when isDirty; if no current file is set, startSaver rejects
     * the empty name.
     */
    private void persistCurrentCache() {
        if (isDirty()) {
            startSaver(currentFileName, currentCache);
        }
    }

    /**
     * Unlike persistCurrentCache, saves whether or not anything changed.
     */
    private void saveCache(String destinationFile) {
        startSaver(destinationFile, currentCache);
    }

    /**
     * Skips an empty name, a null map, or a file already being saved. Example: two SAVE_CACHE
     * intents for the same file in quick succession start only one saver, until its SAVED,
     * CANCELLED or ERROR broadcast clears savingFileName.
     */
    private void startSaver(String destinationFile, AudioCacheMap cacheMap) {
        if (!(destinationFile == null || destinationFile.length() == 0 || cacheMap == null ||
                destinationFile.equals(savingFileName))) {
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            // The intent carries only the file name, so the map is registered first to make it
            // reachable through getCacheMap under that name.
            registerCacheMap(destinationFile, cacheMap);
            saveIntent.putExtra("com.SelneTor.zongi.extra.FILENAME", destinationFile);
            // Cleared by AudioCacheSaverReceiver when a result broadcast with the same file name
            // arrives.
            savingFileName = destinationFile;
            // ContextCompat uses startForegroundService on API 26 and later and plain startService
            // before that.
            ContextCompat.startForegroundService(this, saveIntent);
        }
    }

    /**
     * Ignores an empty name or a load of the file already being loaded; loadingFileName is cleared
     * by loader result broadcasts, or when onDestroy runs.
     */
    final void loadCache(String filename) {
        if (!(filename == null || filename.length() == 0 || filename.equals(loadingFileName))) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.SelneTor.zongi.extra.FILENAME", filename);
            loadingFileName = filename;
            startService(loadIntent);
            // The deferred load is being issued now, so pendingFileName is cleared so the save
            // receivers do not start it a second time.
            if (filename.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    /**
     * Stores the map under the file name, or removes the entry when the map is null; an empty or
     * null name is ignored.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
        if (!(filename == null || filename.length() == 0)) {
            // Lazy creation of the shared registry; the following null check cannot fail after
            // this.
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty or null name, before any map was registered, or when no map is
     * stored under that name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if ((filename == null || filename.length() == 0 || cacheMaps == null)) {
            return null;
        } else {
            return cacheMaps.get(filename);
        }
    }


    /**
     * Requests a load of the given cache file, to be merged with the current cache and then
     * deleted, unless the file was marked as not found or is the current file.
     */
    public final void loadAndMerge(String filename) {
        // Uses no lock and leaves loadingFileName alone, so a merge load can run beside a normal
        // load; the result is handled by mergeAndDeleteCache.
        if (filename.length() > 0) {
            // was this file marked as not found before?
            boolean fileNotFound = false;
            if (filename.length() > 0) {
                // The preferences name equals TAG, which markNotFound writes to, so both methods
                // read and write the same notfound_ entries.
                SharedPreferences pref = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (pref != null) {
                    fileNotFound = pref.getBoolean("notfound_" + filename, false);
                }
            }
            // A file already marked missing would only produce another FILE_NOT_FOUND, and merging
            // the current file into itself would delete the file that holds the current cache.
            if (!fileNotFound && !filename.equals(currentFileName)) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.SelneTor.zongi.extra.FILENAME", filename);
                // AudioCacheLoaderReceiver reads this same extra from the loader's broadcasts to
                // choose between the merge path and a normal load.
                loadIntent.putExtra("com.SelneTor.zongi.extra.MERGE_AND_DELETE", true);
                startService(loadIntent);
            }
        }
    }

    /**
     * With no map registered for the file, a new empty map becomes current at once and a load is
     * started; its LOADED broadcast later calls this method again with merging enabled.
     */
    private void switchCache(String filename, boolean mergeLoadedData) {
        AudioCacheMap cache = getCacheMap(filename);
        if (cache == null) {
            currentCache = new AudioCacheMap(MAX_CACHE_SIZE, evictionListener);
            currentCache.statusListener = cacheStatusListener;
            registerCacheMap(filename, currentCache);
            loadCache(filename);
        } else {
            // A map from the registry may have been made elsewhere, so both listeners are rebound
            // before it becomes current.
            cache.deleteListener = evictionListener;
            cache.statusListener = cacheStatusListener;
            // Merging pulls the entries of the outgoing map into the incoming one; the identity
            // check avoids merging a map into itself when the load filled the same object.
            if (mergeLoadedData && currentCache != null) {
                if (cache != currentCache) {
                    cache.mergeFrom(currentCache);
                }
            }
            currentCache = cache;
        }
        // Set in both branches, so later saves, downloads and loader results are matched against
        // the new name.
        currentFileName = filename;
    }

    /**
     * Switches to a new current cache
     */
    public final void selectFile(String filename) {
        // An empty name is ignored; selecting the file that is already current does nothing.
        if (filename.length() > 0) {
            if (currentCache != null) {
                if (filename.equals(currentFileName)) {
                    // switching to the same filename: nothing to do
                    return;
                }
                // With no file name yet, the entries gathered so far are carried into the chosen
                // file's map instead of being dropped.
                if (currentFileName == null || currentFileName.length() <= 0) {
                    // no file yet: keep the current entries in the new cache
                    switchCache(filename, true);
                    return;
                }
                // The outgoing map is registered and saved under its own name before the switch,
                // so its entries survive. Example: current a.cache, selecting b.cache saves
                // a.cache, then installs or loads b.cache without merging.
                registerCacheMap(currentFileName, currentCache);
                saveCache(currentFileName);
            }
            switchCache(filename, false);
        }
    }

    /**
     * Strictly greater: a change within the same millisecond as the confirmed save counts as
     * saved.
     */
    private boolean isDirty() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The set is created on first use; the receivers set it back to null once it becomes empty.
     */
    private void markPending(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Null-safe: a null key or no pending set gives false.
     */
    final boolean isPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Convenience form of startDownload with no overwrite and no autoplay.
     */
    public final boolean download(String uri) {
        return startDownload(uri, false, false, null);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Lazily built once; "audio_cache" must match the channel id created in onCreate.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")   // banner display at time of notification post
                    .setOnlyAlertOnce(true) // prevents repeated sound and vibration
                    .setOngoing(true)
                    .setShowWhen(false); // hides time stamp in expanded view
        }
        return notificationBuilder;
    }

    /**
     * Returns true when the key is already downloading, when an existing local file is reused, or
     * when a download is started; false when the uri is empty, no cache is loaded, or the device
     * is offline.
     */
    public final boolean startDownload(String uri, boolean overwrite, boolean autoplay,
                                    PendingIntent autoplayIntent) {
        // A second request for a key still in flight returns true without queuing a duplicate
        // download or raising the counter again.
        if (isPending(uri)) {
            return true;
        }
        if (currentCache == null || uri == null || uri.length() == 0) {
            // invalid input conditions. Not much we can do about it.
            return false;
        }
        // Can we already provide this item from local storage?
        if (!overwrite && currentCache.hasEntry(uri)) {
            String localPath = currentCache.getPath(uri);
            if (new File(localPath).exists()) {
                currentCache.setState(uri, CacheItem.DownloadState.READY);
                notifyAlreadyInCache(uri, localPath);
                return true;
            }
        }
        // The offline check comes after the local lookup, so cached items are still served without
        // a connection.
        if (!ConnectivityChecker.isConnected()) {
            // We have no Internet connection.
            return false;
        }
        // Setting QUEUED goes through the map, so listeners see the item before the download
        // starts.
        currentCache.setState(uri, CacheItem.DownloadState.QUEUED);
        File cacheDir = new File(currentCache.getCacheDirectory());
        // The downloader writes into this directory, so it is created first if it does not exist.
        cacheDir.mkdirs();
        // download to a temporary filename
        String tempFilename = currentCache.getTempPath(uri);
        // The item's path now points at the temporary file, and the TO_PATH extra below reads it
        // back from the map.
        currentCache.setPath(uri, tempFilename);
        // Generate and send a download intent to the FileDownloader.
        Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra("com.SelneTor.zongi.extra.FROM_URI", uri);
        downloadIntent.putExtra("com.SelneTor.zongi.extra.TO_PATH", currentCache.getPath(uri));
        downloadIntent.putExtra("com.SelneTor.zongi.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra("com.SelneTor.zongi.extra.AUTOPLAY", autoplay);
        // Tags the download with the current file name, so FileDownloaderReceiver can tell whether
        // a result belongs to the current cache even after selectFile has switched files.
        downloadIntent.putExtra("com.SelneTor.zongi.extra.AUDIO_CACHE_FILENAME", currentFileName);
        downloadIntent.putExtra("com.SelneTor.zongi.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            downloadIntent.putExtra("com.SelneTor.zongi.extra.AUTOPLAY_INTENT",
                    autoplayIntent);
        }
        // FileDownloader is sent false here regardless of the overwrite argument, which only
        // decided above whether an existing local copy is reused.
        downloadIntent.putExtra("com.SelneTor.zongi.extra.OVERWRITE", false);
        // A server answering with an HTML page instead of audio is listed as unacceptable for
        // FileDownloader.
        final ArrayList<String> unacceptable = new ArrayList<>();
        unacceptable.add("text/html");
        downloadIntent.putStringArrayListExtra(
                "com.SelneTor.zongi.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
        // Clears any text left on the shared builder from an earlier download's progress.
        NotificationCompat.Builder builder = getNotificationBuilder();
        builder.setContentText("");  // we will update with progress data subsequently
        Notification notification = builder.build();
        // Foreground and counter are set up before FileDownloader is started.
        startDownloadForeground(notification);
        startService(downloadIntent);
        // insert into the list of downloads that may cause me to auto-stopForeground() when they complete
        markPending(uri);
        return true;
    }

    /**
     * Issue a request to cancel the download for the specified item
     *
     * @param key the identifying key of the item to be cancelled
     */
    public final void cancelDownload(final String key) {
        // Only QUEUED or DOWNLOADING items get a cancel request; the tag matches the current file
        // so FileDownloaderReceiver treats the outcome as belonging to the current cache.
        if (currentCache != null && key != null && key.length() > 0) {
            CacheItem.DownloadState status = currentCache.getState(key);
            if (status == CacheItem.DownloadState.QUEUED || status == CacheItem.DownloadState.DOWNLOADING) {
                Intent intent = new Intent("com.SelneTor.zongi.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.SelneTor.zongi.extra.FROM_URI", key);
                intent.putExtra("com.SelneTor.zongi.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.SelneTor.zongi.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Delete the specified item from the cache and local storage.
     *
     * @param key the key of the item whose file is to be deleted
     */
    public final boolean deleteItem(final String key) {
        // Requires a loaded cache, a non-empty key, an existing entry and a network connection;
        // otherwise returns false and nothing changes.
        if (currentCache != null && key != null && key.length() > 0
                && ConnectivityChecker.isConnected() && currentCache.hasEntry(key)) {
            final String path = currentCache.getPath(key);
            // An entry without a path still returns true, though no file is touched and no state
            // changes.
            if (path != null && path.length() > 0) {
                File file = new File(path);
                // A file already gone is treated as deleted: flag cleared and state READY, but no
                // DELETED broadcast is sent.
                if (!file.exists()) {
                    // already successfully deleted
                    currentCache.setFlag(key, false);
                    currentCache.setState(key, CacheItem.DownloadState.READY);
                } else {
                    // delete on a background thread
                    FileDeleteTask deleteTask = new FileDeleteTask(succeeded -> {
                        if (succeeded) {
                            currentCache.setFlag(key, false);
                            currentCache.setState(key, CacheItem.DownloadState.READY);
                            notifyDeleted(key, path);
                        } else {
                            notifyErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                        }
                    });
                    deleteTask.execute(path);
                }
            }
            // True means the delete request was accepted, not that the file is gone; the outcome
            // arrives later as a DELETED or ERROR broadcast.
            return true;
        }
        return false;
    }


    public final String getCurrentFileName() {
        return currentFileName;
    }

    /**
     * After onDestroy clears currentCache, callers get CacheItem.empty() instead of null.
     */
    public final CacheItem getItem(String key) {
        return currentCache != null ? currentCache.getItem(key) : CacheItem.empty();
    }

    /**
     * isCached asks the map whether the key is tracked, while hasItem asks whether it has an
     * entry; the two are separate AudioCacheMap queries.
     */
    public final boolean isCached(String key) {
        return currentCache != null && currentCache.isTracked(key);
    }

    public final boolean hasItem(String key) {
        return currentCache != null && currentCache.hasEntry(key);
    }


    /**
     * Each setter below does nothing when no cache is loaded.
     */
    public final void setItemFlag(String key, boolean flag) {
        if (currentCache != null) {
            currentCache.setFlag(key, flag);
        }
    }

    public final void setItemSize(String key, int size) {
        if (currentCache != null) {
            currentCache.setSize(key, size);
        }
    }


    public final void setItemState(String key, CacheItem.DownloadState state) {
        if (currentCache != null) {
            currentCache.setState(key, state);
        }
    }

    public final void setItemSizeAndState(String key, int size, CacheItem.DownloadState state) {
        if (currentCache != null) {
            currentCache.setSizeAndState(key, size, state);
        }
    }

    /**
     * Returns an empty string instead of null when no cache is loaded.
     */
    public final String getItemPath(String key) {
        return currentCache != null ? currentCache.getPath(key) : "";
    }

    public final String getItemName(String key) {
        return currentCache != null ? currentCache.getName(key) : "";
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind when clients bind again after all had
        // unbound.
        return true;
    }

    @Override
    public void onDestroy() {
        // unregister receivers
        if (downloaderReceiver != null) {
            // Receivers are unregistered first so no broadcast reaches a half-torn-down service.
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // The save lock is cleared here, so the save below is not skipped as a duplicate of
            // one still running.
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // attempt to save the CacheMap, if it has changed since the last save
        persistCurrentCache();
        // release references to parent data to which event listeners have been attached
        if (currentCache != null) {
            // The map may still be referenced from the static registry, so the listeners that
            // point back into this service are detached from it.
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        // Later calls to the accessors then return their empty fallbacks instead of touching the
        // old map.
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // For now, nothing.
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients receive a ServiceBinder wrapping this instance, through which they can
        // call the public methods directly.
        return new ServiceBinder<>(this);
    }


    // Broadcasts of the service's events

    final void notifyDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.SelneTor.zongi.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(BROADCAST_CATEGORY);
        intent.putExtra("com.SelneTor.zongi.extra.FROM_URI", key);
        intent.putExtra("com.SelneTor.zongi.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent instead of DOWNLOADED when startDownload reuses an existing local file.
     */
    private void notifyAlreadyInCache(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.SelneTor.zongi.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(BROADCAST_CATEGORY);
        intent.putExtra("com.SelneTor.zongi.extra.FROM_URI", key);
        intent.putExtra("com.SelneTor.zongi.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a normal load is installed and after a merge load is folded into the current
     * cache.
     */
    final void notifyLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.SelneTor.zongi.AudioCache.broadcast.LOADED");
        intent.addCategory(BROADCAST_CATEGORY);
        intent.putExtra("com.SelneTor.zongi.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The same CANCELLED action reports both cancelled saves and cancelled loads; only the file
     * name tells them apart.
     */
    final void notifyCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.SelneTor.zongi.AudioCache.broadcast.CANCELLED");
        intent.addCategory(BROADCAST_CATEGORY);
        intent.putExtra("com.SelneTor.zongi.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void notifyDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.SelneTor.zongi.AudioCache.broadcast.DELETED");
        intent.addCategory(BROADCAST_CATEGORY);
        intent.putExtra("com.SelneTor.zongi.extra.FROM_URI", key);
        intent.putExtra("com.SelneTor.zongi.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    // when we get a nonspecific error, on which we have no information,
    // we send an empty message
    final void notifyError() {
        Intent intent = new Intent();
        intent.setAction("com.SelneTor.zongi.AudioCache.broadcast.ERROR");
        intent.addCategory(BROADCAST_CATEGORY);
        intent.putExtra("com.SelneTor.zongi.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Callers in this class pass an item key as filePath, and that value goes into the FILE extra.
     */
    final void notifyErrorMessage(String filePath, String message) {
        Intent intent = new Intent();
        intent.setAction("com.SelneTor.zongi.AudioCache.broadcast.ERROR");
        intent.addCategory(BROADCAST_CATEGORY);
        intent.putExtra("com.SelneTor.zongi.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.SelneTor.zongi.extra.FILE", filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Marks a cache file as not found, so that later merge requests for it are skipped.
     *
     * @param context    the context whose preferences hold the mark
     * @param filename   the name of the cache file
     */
    private static void markNotFound(Context context, String filename) {
        // Ignores an empty name; apply writes the flag in the background, and loadAndMerge reads
        // it later under the same preferences name and key.
        if (!(filename == null || filename.length() == 0)) {
            SharedPreferences pref = context.getSharedPreferences(
                    TAG, Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    // Merges the current cache into the loaded cache of the given file and makes that
    // the current cache; then deletes the file and forgets its cache map.
    private boolean mergeAndDeleteCache(String filename) {
        // The current file is never merged into itself and deleted; such a request returns false
        // and changes nothing.
        if (filename == null || filename.length() == 0 || filename.equals(currentFileName)) {
            return false;
        }
        // The loaded data is looked up in the registry under the merged file's name; if nothing is
        // registered there, the request returns false and no file is deleted.
        AudioCacheMap cache = getCacheMap(filename);
        if (cache != null) {
            if (cache != null) {
                cache.deleteListener = evictionListener;
                cache.statusListener = cacheStatusListener;
                // Entries of the present cache are merged into the loaded map, which then becomes
                // current under the current file name, so the merged result is saved to the
                // current file.
                if (cache != currentCache) {
                    if (cache != null && currentCache != null) {
                        cache.mergeFrom(currentCache);
                    }
                }
                currentCache = cache;
                // Registered under currentFileName, replacing the old map for that name in the
                // registry.
                registerCacheMap(currentFileName, currentCache);
            }
            // getFileStreamPath resolves the name inside the app's private files directory, where
            // the merged cache file is expected.
            File deleteFile = getFileStreamPath(filename);
            final String path = deleteFile.getAbsolutePath();
            if (deleteFile.exists()) {
                // Deletion runs in the background with an empty callback, so a failed delete is
                // not reported.
                FileDeleteTask deleteTask = new FileDeleteTask(
                        didDelete -> {
                        });
                deleteTask.execute(path);
            }
            // The file is marked missing whether or not it existed, so later loadAndMerge calls
            // for it are skipped.
            markNotFound(this, filename);
            if (cacheMaps != null) {
                cacheMaps.remove(filename);
            }
            // True tells AudioCacheLoaderReceiver to mark the cache dirty and broadcast LOADED.
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the part of a path after its last separator.
     */
    private static String getFileName(String key) {
        // Looks for '/' first and for '\' only when there is no '/'. Example: "dir/song.mp3" gives
        // "song.mp3", "C:\x\y.ogg" gives "y.ogg", and "song.mp3" comes back unchanged.
        if (key == null) {
            return "";
        }
        int lastSepIndex = key.lastIndexOf('/');
        if (lastSepIndex < 0) {
            lastSepIndex = key.lastIndexOf('\\');
        }
        if (lastSepIndex >= 0) {
            return key.substring(lastSepIndex + 1);
        }
        return key;
    }

    /////////////////////////////////////////////////////////////
    //
    // BROADCAST RECEIVER CLASSES
    //
    /////////////////////////////////////////////////////////////

    static int defaultCacheSize() {
        // Lets other classes build maps of the same size as this service's.
        return MAX_CACHE_SIZE;
    }


    /**
     * When we receive an AudioCacheSaver.ACTION_SAVED event, we check
     * the filename against savingFileName, a member that keeps track of whether
     * we are currently in an AudioCacheSaver.ACTION_SAVED operation, and
     * if so, whose. When an AudioCacheSaver.ACTION_SAVED state completes
     * successfully or with an error, we clear that member. We also clear it
     * on receiving an AudioCacheSaver.ACTION_CANCELLED.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Results for any file other than savingFileName are ignored, so a late reply for an
            // older save cannot clear the lock of the save now running.
            if ("com.SelneTor.zongi.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filepath = intent.getStringExtra("com.SelneTor.zongi.extra.FILENAME");
                if (filepath != null && filepath.equals(savingFileName)) {
                    // Moving lastSaveTime forward makes isDirty false until the next status
                    // change.
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.SelneTor.zongi.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(BROADCAST_CATEGORY);
                    savedIntent.putExtra("com.SelneTor.zongi.extra.FILENAME", filepath);
                    // Forwarded as an AudioCache SAVED broadcast for the app's own listeners.
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFileName = "";
                    // following a successful save, load anything that has been
                    // request in the meantime
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.SelneTor.zongi.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filepath = intent.getStringExtra("com.SelneTor.zongi.extra.FILENAME");
                if (filepath != null && filepath.equals(savingFileName)) {
                    notifyCancelled(filepath);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.SelneTor.zongi.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filepath = intent.getStringExtra("com.SelneTor.zongi.extra.FILENAME");
                if (filepath != null && filepath.equals(savingFileName)) {
                    notifyError();
                    // no longer in the act of saving anything
                    savingFileName = "";
                    // we still load whatever was requested in the meantime
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the loaded, file-not-found, cancelled and error broadcasts of AudioCacheLoader.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // LOADED is handled through the merge path or, for a normal load, only when the file
            // is still the current one; loads of other files are ignored.
            if ("com.SelneTor.zongi.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String destinationFile = intent.getStringExtra("com.SelneTor.zongi.extra.FILENAME");
                if (destinationFile != null && destinationFile.length() > 0) {
                    boolean doDelete = intent.getBooleanExtra("com.SelneTor.zongi.extra.MERGE_AND_DELETE", false);
                    if (doDelete) {
                        // When the merge succeeds, the combined data exists only in memory, so the
                        // cache is marked changed before LOADED is sent.
                        if (mergeAndDeleteCache(destinationFile)) {
                            // change the last change time to now, because the new, merged load data
                            // is not yet saved to persistent storage
                            lastChangeTime = System.currentTimeMillis();
                            notifyLoaded(destinationFile);
                        }
                    } else if (destinationFile.equals(currentFileName)) {
                        // install the loaded cache, merging the current one into it
                        switchCache(destinationFile, true);
                        if (destinationFile.equals(pendingFileName)) {
                            pendingFileName = "";
                        }
                        // The merged entries are not on disk yet, so the cache is marked dirty.
                        lastChangeTime = System.currentTimeMillis();
                        notifyLoaded(destinationFile);
                        // once a load has succeeded, we clear the loading filanme.
                        loadingFileName = "";
                    }
                }
            } else if ("com.SelneTor.zongi.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Only the cancel of the load in progress releases the lock and is forwarded.
                String destinationFile = intent.getStringExtra("com.SelneTor.zongi.extra.FILENAME");
                if (destinationFile != null && destinationFile.equals(loadingFileName)) {
                    notifyCancelled(destinationFile);
                    loadingFileName = "";
                }
            } else if ("com.SelneTor.zongi.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String destinationFile = intent.getStringExtra("com.SelneTor.zongi.extra.FILENAME");
                boolean doDelete = intent.getBooleanExtra("com.SelneTor.zongi.extra.MERGE_AND_DELETE", false);
                // A missing merge source is remembered so loadAndMerge does not request it again;
                // nothing is broadcast.
                if (doDelete) {
                    // the file to merge does not exist: remember that
                    markNotFound(AudioCacheService.this, destinationFile);
                } else if (destinationFile != null && destinationFile.equals(loadingFileName)) {
                    // we could not find the file to load
                    notifyError();
                    // A missing file for a normal load is reported as a general ERROR without a
                    // message, and the lock is released.
                    loadingFileName = "";
                }
            } else if ("com.SelneTor.zongi.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String destinationFile = intent.getStringExtra("com.SelneTor.zongi.extra.FILENAME");
                boolean doDelete = intent.getBooleanExtra("com.SelneTor.zongi.extra.MERGE_AND_DELETE", false);
                // Errors on merge loads are ignored; only the normal load in progress is reported
                // and unlocked.
                if (!doDelete && destinationFile != null && destinationFile.equals(loadingFileName)) {
                    notifyError();
                    loadingFileName = "";
                }
            }
        }
    }


    /**
     * Handles the broadcasts of AudioCacheUpdater, which records downloads into
     * cache files other than the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String key;
            String action = intent.getAction();
            if ("com.SelneTor.zongi.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // AudioCacheUpdater reports a download it recorded into another cache file; the
                // item key arrives in KEY, not in FROM_URI.
                key = intent.getStringExtra("com.SelneTor.zongi.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }
                String path = intent.getStringExtra("com.SelneTor.zongi.extra.PATH");
                boolean mustPlay = intent.getBooleanExtra("com.SelneTor.zongi.extra.AUTOPLAY", false);
                // Starts playback through the caller's PendingIntent; a PendingIntent that was
                // cancelled meanwhile is ignored.
                if (mustPlay) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.SelneTor.zongi.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // do nothing
                        }
                    }
                }
                // Only downloads in pendingDownloads count toward activeDownloads; other saves are
                // just forwarded as DOWNLOADED.
                if (isPending(key)) {
                    // remove from list of keys that are being downloaded
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    // forward the broadcast intent containing this SAVED event
                    notifyDownloaded(key, path);
                    // The counter is clamped at zero. Example: two downloads started gives 2; the
                    // first result gives 1 and the service stays in the foreground; the second
                    // gives 0, which saves a dirty cache and removes the notification.
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        persistCurrentCache();
                        // all currently queued downloads have finished.
                        stopForeground(true);
                    }
                } else {
                    // a save of a resource that we didn't download. Forward the save event.
                    notifyDownloaded(key, path);
                }
            } else if ("com.SelneTor.zongi.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                key = intent.getStringExtra("com.SelneTor.zongi.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    // remove from list of keys that are being downloaded
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        persistCurrentCache();
                        stopForeground(true);
                    }
                }
            } else if ("com.SelneTor.zongi.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra("com.SelneTor.zongi.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    // remove from list of keys that are being downloaded
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        persistCurrentCache();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handle broadcast events received from FileDownloader
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        /**
         * Handle broadcast intents received by the service containing
         * this object
         *
         * @param context the Context in which the onReceive is running
         * @param intent  the Intent that the Context has received
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            int progress;
            int total;
            String key;
            // True only when the download was tagged with the current file name; an untagged
            // result or one from another file gives false.
            boolean fromCurrentCache = false;
            String sourceFile = intent.getStringExtra(
                    "com.SelneTor.zongi.extra.AUDIO_CACHE_FILENAME");
            if (sourceFile != null && sourceFile.equals(currentFileName)) {
                fromCurrentCache = true;
            }
            // Handled when the download belongs to the current file or the map already tracks the
            // key; the key is marked pending and a DOWNLOADING broadcast is sent.
            if ("com.SelneTor.zongi.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                key = intent.getStringExtra("com.SelneTor.zongi.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (fromCurrentCache || currentCache.isTracked(key)) {
                        String path = intent.getStringExtra("com.SelneTor.zongi.extra.TO_PATH");
                        currentCache.setState(key, CacheItem.DownloadState.DOWNLOADING);
                        markPending(key);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.SelneTor.zongi.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(BROADCAST_CATEGORY);
                        downloadingIntent.putExtra("com.SelneTor.zongi.extra.FROM_URI", key);
                        downloadingIntent.putExtra("com.SelneTor.zongi.extra.TO_PATH", path);
                        localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            // In the DOWNLOADED branch the first block updates the current cache and the second
            // hands downloads tagged with another file to AudioCacheUpdater; both run when a key
            // from another file is also tracked here.
            if ("com.SelneTor.zongi.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                key = intent.getStringExtra("com.SelneTor.zongi.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (fromCurrentCache || currentCache.isTracked(key)) {
                        String path = intent.getStringExtra("com.SelneTor.zongi.extra.TO_PATH");
                        // item found and copied to local storage? Mark it live.
                        currentCache.setFlag(key, true);
                        currentCache.setState(key, CacheItem.DownloadState.DOWNLOADED);
                        // if this is an AutoPlay event, start playback
                        boolean autoplay = intent.getBooleanExtra("com.SelneTor.zongi.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(
                                    "com.SelneTor.zongi.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException cancelled) {
                                    // do nothing
                                }
                            }
                        }
                        // count the download as finished if it was started for this service
                        boolean update = fromCurrentCache || isPending(key);
                        // The key leaves the pending set even when update is false, so a later
                        // request may download it again.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        notifyDownloaded(key, path);
                        // Only downloads started for the current file or still pending lower the
                        // counter; at zero the cache is saved if dirty and the service leaves the
                        // foreground.
                        if (update) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                persistCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                    if (!fromCurrentCache) {
                        // the download belongs to another cache file:
                        // let AudioCacheUpdater record it there.
                        String path = intent.getStringExtra("com.SelneTor.zongi.extra.TO_PATH");
                        // A download with an empty source file, key or path is not handed on, so
                        // an untagged result only updates the current cache.
                        if (!(sourceFile == null || sourceFile.length() == 0)) {
                            if (!(key == null || key.length() == 0)) {
                                if (!(path == null || path.length() == 0)) {
                                    Intent updateIntent = new Intent(
                                            "com.SelneTor.zongi.AudioCacheUpdater.action.SET_DOWNLOADED",
                                            null, getApplicationContext(), AudioCacheUpdater.class
                                    );
                                    if (intent != null) {
                                        // All extras of the FileDownloader broadcast, autoplay
                                        // among them, are copied, then the file name, key and path
                                        // are set explicitly under the names AudioCacheUpdater
                                        // reads.
                                        updateIntent.putExtras(intent.getExtras());
                                    }
                                    updateIntent.putExtra("com.SelneTor.zongi.extra.AUDIO_CACHE_FILENAME", sourceFile);
                                    updateIntent.putExtra("com.SelneTor.zongi.extra.KEY", key);
                                    updateIntent.putExtra("com.SelneTor.zongi.extra.PATH", path);
                                    // Started as a foreground service, as AudioCacheSaver is.
                                    ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                                }
                            }
                        }
                    }
                }
            } else if ("com.SelneTor.zongi.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String urlString = intent.getStringExtra("com.SelneTor.zongi.extra.FROM_URI");
                if (urlString != null && urlString.length() > 0) {
                    if (fromCurrentCache || currentCache.isTracked(urlString)) {
                        // The byte counts arrive as longs and are cast to int because setProgress
                        // takes int values.
                        progress = (int) intent.getLongExtra("com.SelneTor.zongi.extra.PROGRESS_BYTES", 0);
                        total = (int) intent.getLongExtra("com.SelneTor.zongi.extra.TOTAL_BYTES", 0);
                        String destinationFile =
                                intent.getStringExtra("com.SelneTor.zongi.extra.TO_PATH");
                        String title = "";
                        if (destinationFile != null) {
                            // The notification shows only the last path segment. Example: TO_PATH
                            // ".../cache/song.tmp" gives "song.tmp".
                            title = getFileName(destinationFile);
                        }
                        NotificationCompat.Builder builder = getNotificationBuilder();
                        builder.setContentText(title);
                        builder.setProgress(total, progress, false);
                        Notification notification = builder.build();
                        // Posted under the startForeground id, so it replaces the foreground
                        // notification instead of adding another.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.SelneTor.zongi.FileDownloader.broadcast.CANCELLED".equals(action)) {
                key = intent.getStringExtra("com.SelneTor.zongi.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (fromCurrentCache || currentCache.isTracked(key)) {
                        // The state becomes CANCELLED for any relevant key, but only downloads
                        // started for this service lower the counter.
                        currentCache.setState(key, CacheItem.DownloadState.CANCELLED);
                        // count the download as finished if it was started for this service
                        boolean update = fromCurrentCache || isPending(key);
                        if (update) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                persistCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.SelneTor.zongi.FileDownloader.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra("com.SelneTor.zongi.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (fromCurrentCache || currentCache.isTracked(key)) {
                        // With a message the error is forwarded with the key in FILE; without one
                        // the general ERROR has an empty FILE.
                        currentCache.setState(key, CacheItem.DownloadState.ERROR);
                        String errorMessage = intent.getStringExtra(
                                "com.SelneTor.zongi.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent notificationIntent = new Intent();
                            notificationIntent.setAction("com.SelneTor.zongi.AudioCache.broadcast.ERROR");
                            notificationIntent.addCategory(BROADCAST_CATEGORY);
                            notificationIntent.putExtra("com.SelneTor.zongi.extra.ERROR_MESSAGE", errorMessage);
                            notificationIntent.putExtra("com.SelneTor.zongi.extra.FILE", key);
                            localBroadcastManager.sendBroadcast(notificationIntent);
                        } else {
                            notifyError();
                        }
                        // count the download as finished if it was started for this service
                        boolean update = fromCurrentCache || isPending(key);
                        if (update) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                persistCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }
}
