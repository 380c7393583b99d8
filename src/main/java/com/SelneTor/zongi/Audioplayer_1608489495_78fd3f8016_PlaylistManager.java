package com.SelneTor.zongi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/*************************************************************************************************
 * Manages the loading, expanding and saving of playlists. This runs as an IntentService.
 *
 ************************************************************************************************/
public class Audioplayer_1608489495_78fd3f8016_PlaylistManager extends IntentService
{
    // -- Public static methods
    public static String getActionPrefix()
    {
        // Callers build action and broadcast names from this prefix, so it has to match the start
        // of the ACTION_ and BROADCAST_ constants below; the EXTRA_ constants use a shorter prefix
        // and do not start with it.
        return "com.SelneTor.zongi.Audioplayer_1608489495_78fd3f8016.PlaylistManager.";
    }

    // -- Private static fields
    private static Playlist currentPlaylist;

    private static final String ACTION_LOAD = "com.SelneTor.zongi.Audioplayer_1608489495_78fd3f8016.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.SelneTor.zongi.Audioplayer_1608489495_78fd3f8016.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.SelneTor.zongi.Audioplayer_1608489495_78fd3f8016.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.SelneTor.zongi.Audioplayer_1608489495_78fd3f8016.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_LOADED = "com.SelneTor.zongi.Audioplayer_1608489495_78fd3f8016.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_NOT_LOADED = "com.SelneTor.zongi.Audioplayer_1608489495_78fd3f8016.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_EXPANDED = "com.SelneTor.zongi.Audioplayer_1608489495_78fd3f8016.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_SAVED = "com.SelneTor.zongi.Audioplayer_1608489495_78fd3f8016.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.SelneTor.zongi.Audioplayer_1608489495_78fd3f8016.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.SelneTor.zongi.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.SelneTor.zongi.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.SelneTor.zongi.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.SelneTor.zongi.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.SelneTor.zongi.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.SelneTor.zongi.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.SelneTor.zongi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.SelneTor.zongi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.SelneTor.zongi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String PREFS = "com.SelneTor.zongi.Audioplayer_1608489495_78fd3f8016.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    // -- Public methods

    /*********************************************************************************************
     * Constructor
     ********************************************************************************************/
    public Audioplayer_1608489495_78fd3f8016_PlaylistManager()
    {
        // IntentService uses this name for its worker thread; onHandleIntent runs intents there
        // one at a time, in the order they arrive.
        super(Audioplayer_1608489495_78fd3f8016_PlaylistManager.class.getSimpleName());
    }

    /*********************************************************************************************
     * Set the current playlist.
     *
     * @param playlist
     ********************************************************************************************/
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /*********************************************************************************************
     * Gets the current playlist.
     *
     ********************************************************************************************/
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Set once here; every broadcast method relies on it, so nothing may broadcast before
        // onCreate runs.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Cancel any pending processes.
        if (this.status != PlaylistStatus.SAVING)
        {
            // A save still in progress is left to finish, so the service stopping does not leave a
            // half-written playlist file.
            if ((this.loader != null) && (this.loader.isLoading() || this.loader.isSaving()))
                this.loader.cancelMode = Playlist.PlaylistStore.CancelMode.CANCELLED;
        }

        if (this.builder != null)
        {
            if (this.builder.isRunning() || this.builder.isPending())
                this.builder.cancel();
        }

        super.onDestroy();
    }

    /**
     * This runs on the main thread, before the intent is queued, so a CANCEL can reach the running
     * loader or builder while the worker thread is busy with an earlier intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                // This flag is never cleared, so once CANCEL arrives this instance treats every
                // later load or expand as cancelled.
                this.cancelled = true;

                if (this.loader != null)
                    this.loader.cancelMode = Playlist.PlaylistStore.CancelMode.CANCELLED;

                if (this.builder != null)
                    this.builder.cancel();

                this.stopSelf();
            }
        }

        // The CANCEL intent is still queued as usual; onHandleIntent just returns when it gets to
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    /*********************************************************************************************
     * Special processing for each of the intents we receive.
     *
     ********************************************************************************************/
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // -- Load the playlist
                // -- Set the status to loading
                this.setStatus(PlaylistStatus.LOADING);

                // -- Get the loading parameters
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An intent without this extra treats a file older than one day as stale; 0 turns
                // off the age check (see createLoadIntent).
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);  // 86400000 millisecs == 1 day

                // -- Error checking

                // Blank filenames
                if ((filename == null) || "".equals(filename))
                {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    // The filename, which may be null here, is passed unchanged; broadcastError
                    // leaves the extra out when it is null.
                    this.broadcastError(filename, null);
                    return;
                }

                // -- Ok, load the playlist
                final Playlist playlist = this.loadPlaylist(filename, maxAgeMillisecs);

                // -- Skip the rest of we were cancelled.
                if (this.cancelled || ((this.loader != null) && this.loader.isCancelled()) || ((this.builder != null) && this.builder.isCancelled()))
                {
                    // We've been cancelled.
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    // The cancel check runs before the null test, so a partial result from a
                    // cancelled load never becomes the current playlist.
                    this.broadcastError(filename, null);
                    return;
                }

                // -- Did we get something?
                if (playlist != null)
                {
                    // -- Load was successful. Fire off an event to the UI, passing the filename
                    // and the Playlist ID.
                    this.broadcastLoaded(filename, playlist);
                }
                else
                {
                    // -- Return not loaded with the status information
                    this.broadcastNotLoaded(filename);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                // -- Expand the playlist
                // -- Set the status to expanding
                this.setStatus(PlaylistStatus.EXPANDING);

                // -- Get the playlist we are expanding and keep its Playlist ID
                final Playlist existingPlaylist = getCurrentPlaylist();
                // Expanding adds to the playlist already loaded; without one there is nothing to
                // keep the ID, position or flags from.
                if (existingPlaylist == null)
                {
                    // -- Nothing to expand
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }
                final String existingPlaylistId = existingPlaylist.id;

                // -- Get the resource IDs for the data we need to build the playlist
                final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                // Each defaults to 0 when missing, which is not a valid resource ID, so
                // getStringArray will throw instead of returning an empty array.
                final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                // -- Get the filename for saving the playlist if we're going to save it
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // -- Get the Save After Expanding flag
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // -- Error checking

                // Skip if we've been cancelled.
                Playlist playlist = null;
                if (this.cancelled)
                {
                    // We've been cancelled.
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    // The existing playlist stays current.
                    this.broadcastError(null, existingPlaylist.id);
                    return;
                }
                else if (existingPlaylist != null)
                {
                    // -- Existing Playlist object was not blank, try the Resources object
                    Resources resources = this.getResources();
                    if (resources != null)
                    {
                        // -- Resources object was not blank, get a new PlaylistBuilder
                        this.builder = new Playlist.PlaylistBuilder(existingPlaylist.id, existingPlaylist.name);
                        if (this.builder != null)
                        {
                            // -- PlaylistBuilder success, expand the playlist.

                            // Get the string arrays from the resources to build the Playlist
                            final String[] files = resources.getStringArray(filesResourceId);
                            final String[] titles = resources.getStringArray(titlesResourceId);
                            final String[] descriptions = resources.getStringArray(descriptionsResourceId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResourceId);

                            // Transfer the old values to the builder.
                            this.builder.currentIndex = existingPlaylist.currentIndex;
                            this.builder.shuffle = existingPlaylist.shuffle;
                            this.builder.repeat = existingPlaylist.repeat;
                            this.builder.position = existingPlaylist.position;

                            // Append the new values to the playlist
                            playlist = this.builder.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                        else
                            playlist = null;
                    }
                    else
                        playlist = null;
                }

                // -- If we were cancelled, then exit immediately
                if ((this.builder != null) && this.builder.isCancelled())
                {
                    // We've been cancelled.
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    // existingPlaylistId was captured before the builder ran, so the ID reported
                    // here is the one the caller knew.
                    this.broadcastError(null, existingPlaylistId);
                }
                else
                {
                    if (playlist != null)
                    {
                        // -- Expansion was successful
                        this.setStatus(PlaylistStatus.EXPANDED);

                        // -- Let the audio service know about the expanded playlist.
                        AudioService.playlistExpanded(playlist);

                        // -- Broadcast that we expanded the playlist
                        this.broadcastExpanded(playlist);

                        // -- Save the playlist?
                        if (saveAfterExpanding)
                            this.savePlaylist(playlist, filename);
                    }
                    else
                    {
                        // -- Expansion was unsuccessful
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, existingPlaylistId);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // -- Save the playlist
                // -- Set the status to saving
                this.setStatus(PlaylistStatus.SAVING);

                // -- Save the current playlist
                this.savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // The cancel work was already done in onStartCommand; this only keeps a queued
                // CANCEL from falling through.
                return;
            }
        }
    }

    /*********************************************************************************************
     * Does the actual work of loading the playlist.
     *
     * @param filename
     * @param maxAgeMillisecs
     * @return Playlist if successful and null otherwise.
     ********************************************************************************************/
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;

        // Creates a new PlaylistStore object.
        this.loader = new Playlist.PlaylistStore();

        if (this.loader != null)
        {
            try
            {
                // Read the stored playlist from the file.
                final long now = System.currentTimeMillis();
                this.loader.load(this, filename);

                // -- Skip the rest of we were cancelled.
                if (this.loader.isCancelled() || this.loader.hasFailed())
                {
                    // Cancelled or failed, nothing to return; a file with no playlist is an error.
                    if (this.loader.hasFailed())
                        this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
                else
                {
                    // -- We weren't cancelled

                    // check the age of the playlist.
                    long age = now - this.loader.timestamp;

                    // Mark as stale if the max age is greater than zero, and the age exceeds this.
                    if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs)))
                    {
                        // A stale file returns null, so the caller broadcasts NOT_LOADED carrying
                        // status STALE.
                        this.setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = this.loader.getPlaylist(this);

                        // Update the status and hand the playlist to the audio service
                        this.setStatus(PlaylistStatus.FRESH);
                        AudioService.playlistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // A missing file is reported as NOT_FOUND rather than as an error, and the caller
                // then broadcasts NOT_LOADED.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /*********************************************************************************************
     * Does the actual work of saving the playlist.
     *
     * @param playlist
     * @param filename
     ********************************************************************************************/
    private void savePlaylist(Playlist playlist, String filename)
    {
        // -- Check for dud data
        if ((playlist == null) || (filename == null) || "".equals(filename))
        {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }

        // -- Data wasn't dud, set the status to saving
        this.setStatus(PlaylistStatus.SAVING);
        try
        {
            // -- Create a new PlaylistStore using the current playlist
            this.loader = new Playlist.PlaylistStore(playlist);
            this.loader.save(this, filename);

            // -- Set the status to 'saved' and notify the UI
            this.setStatus(PlaylistStatus.SAVED);
            this.broadcastSaved(filename);
        }
        catch (IOException e)
        {
            // -- An error occurred. Notify the UI
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }

    /*********************************************************************************************
     * Broadcast an error along with the current status.
     *
     * @param filename
     * @param playlistId
     ********************************************************************************************/
    private void broadcastError(String filename, String playlistId)
    {
        // Fire off error intent
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // status is whatever setStatus stored last, so callers set the error or cancel status
        // before calling this.
        intent.putExtra(EXTRA_STATUS, this.status.name());

        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);

        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(intent);

    }

    /*********************************************************************************************
     * Broadcast that we expanded the playlist.
     *
     * @param playlist
     ********************************************************************************************/
    private void broadcastExpanded(Playlist playlist)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (playlist != null)
        {
            // The new playlist becomes current only here, so a null playlist sends no broadcast
            // and leaves the current one unchanged.
            setCurrentPlaylist(playlist);

            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            this.broadcastManager.sendBroadcast(intent);
        }
    }

    /*********************************************************************************************
     * Broadcast that we loaded the playlist.
     *
     * @param filename
     * @param playlist
     ********************************************************************************************/
    private void broadcastLoaded(String filename, Playlist playlist)
    {
        // Fire off loaded intent
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (playlist != null)
        {
            // remember this is the currently loaded playlist
            setCurrentPlaylist(playlist);

            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            this.broadcastManager.sendBroadcast(intent);
        }
    }

    /*********************************************************************************************
     * Broadcast that the playlist was not loaded.
     *
     * @param filename
     ********************************************************************************************/
    private void broadcastNotLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /*********************************************************************************************
     * Broadcast that we successfully saved the playlist.
     *
     * @param filename
     ********************************************************************************************/
    private void broadcastSaved(String filename)
    {
        // Fire off saved intent
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /*********************************************************************************************
     * Set the current status locally and in the stored prefs
     *
     * @param status
     ********************************************************************************************/
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        // The status is also written to prefs so other components can read it through readStatus
        // without binding to the service.
        storeStatus(PREF_STATUS, status);
    }

    /*********************************************************************************************
     * Store a status for later persistent retrieval.
     *
     * @param name
     * @param status
     ********************************************************************************************/
    private void storeStatus(String name, PlaylistStatus status)
    {
        SharedPreferences preferences = this.getSharedPreferences(PREFS, MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(name, status.name());
                // commit writes synchronously, so a caller that checks readStatus right after sees
                // the new value.
                editor.commit();
            }
        }
    }

    /*********************************************************************************************
     * Read the stored status.
     *
     * @param caller
     * @return
     ********************************************************************************************/
    static PlaylistStatus readStatus(ContextWrapper caller)
    {
        PlaylistStatus resultStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = caller.getSharedPreferences(PREFS, MODE_PRIVATE);
        if ((preferences != null) && preferences.contains(PREF_STATUS))
            resultStatus = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));

        return resultStatus;
    }

    /*********************************************************************************************
     * Gets whether or not we're currently expanding.
     *
     * @param caller
     * @return
     ********************************************************************************************/
    static boolean isExpanding(ContextWrapper caller)
    {
        return readStatus(caller) == PlaylistStatus.EXPANDING;
    }

    /*********************************************************************************************
     * Gets whether or not we're currently either loading or expanding the playlist.
     *
     * @param caller
     * @return
     ********************************************************************************************/
    static boolean isLoadingOrExpanding(ContextWrapper caller)
    {
        PlaylistStatus existingStatus = readStatus(caller);
        return (existingStatus == PlaylistStatus.LOADING) || (existingStatus == PlaylistStatus.EXPANDING);
    }

    /*********************************************************************************************
     * Gets whether or not we're currently either saving or expanding the playlist.
     *
     * @param caller
     * @return
     ********************************************************************************************/
    static boolean isSavingOrExpanding(ContextWrapper caller)
    {
        PlaylistStatus existingStatus = readStatus(caller);
        return (existingStatus == PlaylistStatus.SAVING) || (existingStatus == PlaylistStatus.EXPANDING);
    }

    /*********************************************************************************************
     * Creates an Intent object for the loader service.
     *
     * @param context
     * @param filename
     * @return
     ********************************************************************************************/
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1608489495_78fd3f8016_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check, so a file of any age is used.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  // always load from file
        return intent;
    }

    // -- Private fields
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistStore loader;
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * volatile because these fields are written on the main thread in onStartCommand and read on
     * the worker thread.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;


}
