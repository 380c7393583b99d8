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

/**
 * Handles loading a playlist in the background via a Service.
 */
public class Audioplayer_1608497393_ca2ae73387_PlaylistManager extends IntentService
{
	// Status of the manager's last load/save/cancel operation; accessed between multiple threads.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	//////////////  Normal (running) state  ///////////////
	
	// Use local broadcasts.  Obtained in onCreate.
	private LocalBroadcastManager broadcaster;
	
	// Definitive copy of the "current" playlist for the app; static so all can see it.
	private static Playlist currentPlaylist;
	
	// Basic stuff to support loading, cancelling, and saving the playlist.
	// These are all volatile to make it easier to cancel them from another thread.
	private volatile Playlist.PlaylistStore playlistFile;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;
	
	
	// High-level functionality
	public Audioplayer_1608497393_ca2ae73387_PlaylistManager()
	{
		super("Audioplayer_1608497393_ca2ae73387_PlaylistManager");
	}
	
	// Sets the playlist to expand.
	static void setCurrentPlaylist(Playlist newPlaylist) { currentPlaylist = newPlaylist; }
	
	// Returns the loaded playlist.
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	
	@Override public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	// Cancel any load or expansion that is still running.
	@Override public void onDestroy()
	{
		// A SAVING status leaves the store alone, so a save under way is not cut short when the
		// service is destroyed.
		if ((status != PlaylistStatus.SAVING) && (playlistFile != null) && (playlistFile.isLoading() || playlistFile.isSaving()))
		{
			playlistFile.cancelMode = Playlist.PlaylistStore.CancelMode.CANCELLED;
		}
		
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	
	// This method passes the Intent to the base method in IntentService, which ends up calling onHandleIntent, which
	// loads the playlist.  However, it also checks for a CANCEL command, so we can abort immediately instead of
	// waiting for the current load to finish.
	@Override public int onStartCommand(Intent intent, int flags, int startId)
	{
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
		{
			// The flag is set here on the caller's thread because onHandleIntent runs jobs one at
			// a time; a CANCEL queued behind a long load would otherwise only be seen after that
			// load finished.
			cancelled = true;
			if (playlistFile != null) { playlistFile.cancelMode = Playlist.PlaylistStore.CancelMode.CANCELLED; }
			if (expander != null) { expander.cancel(); }
			stopSelf();
		}
		
		// The CANCEL intent is still queued so the IntentService bookkeeping stays balanced;
		// onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	// Load, expand or save the playlist, then send out notifications.
	@Override protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				// Grab filename from extras.
				final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				
				// Get "max age" value from extras.  If the age of the playlist is older than this number of
				// milliseconds, report it as stale.
				final long maxPlaylistAge =
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				// Without a filename there is nothing to load, so quit here.
				if ((playlistFilename == null) || "".equals(playlistFilename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
					return;
				}
				
				// Load the playlist.  If we were cancelled, don't keep going.
				final Playlist loadedPlaylist = loadPlaylist(playlistFilename, maxPlaylistAge);
				// The cancel checks come after the load because loadPlaylist itself only returns
				// null on cancel, which could not be told apart from a stale or missing file.
				if (this.cancelled || ((playlistFile != null) && playlistFile.isCancelled()) ||
				    ((expander != null) && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistFilename, null);
					return;
				}
				
				// If the playlist is too old or could not be loaded, report that it was not loaded.
				if (loadedPlaylist == null)
				{
					// A stale, missing or unreadable file gets its own NOT_LOADED broadcast, with
					// the status set by loadPlaylist, rather than the generic error broadcast.
					final Intent errorIntent = new Intent();
					errorIntent.setAction(ACTION_PREFIX + ACTION_BROADCAST_NOT_LOADED);
					errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
					errorIntent.putExtra(EXTRA_STATUS, status.name());
					errorIntent.putExtra(EXTRA_FILENAME, playlistFilename);
					broadcaster.sendBroadcast(errorIntent);
					return;
				}
				
				// On success, notify anyone listening that the load happened.
				else
				{
					if (loadedPlaylist != null)
					{
						final Intent loadedIntent = new Intent();
						loadedIntent.setAction(ACTION_PREFIX + ACTION_BROADCAST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Keep the loaded playlist as the current one.
						currentPlaylist = loadedPlaylist;
						
						loadedIntent.putExtra(EXTRA_FILENAME, playlistFilename);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
						broadcaster.sendBroadcast(loadedIntent);
					}
				}
			}
			
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// Work on a local reference to the playlist that is to be expanded.
				final Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				// The id is taken before expanding so error and cancel broadcasts can still name
				// the playlist the caller asked about.
				final String oldPlaylistId = sourcePlaylist.id;
				
				// Grab the resource ids of the track file, title, description and track type arrays from extras.
				final int fileRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titleRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int typeArrayRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				
				// Pick up the filename (if any) to save this playlist to.
				final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
				
				boolean saveAfterExpanding = false;
				// A null filename passes this test; savePlaylist then rejects it and reports
				// ERROR_SAVING.
				if (!"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
				{
					saveAfterExpanding = true;
				}
				
				Playlist expandedPlaylist = null;
				
				// If we were cancelled, send a CANCELLED status broadcast.
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					return;
				}
				
				// Now do the work!
				else if (sourcePlaylist != null)
				{
					// Load the track arrays from our application's Resources.  This will likely take a few moments.
					Resources resources = getResources();
					if (resources != null)
					{
						// Create the cancellable "expander" object, and run it.
						expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
						if (expander != null)
						{
							// Read all four string arrays.
							String[] files =       resources.getStringArray(fileRes);
							String[] titles =      resources.getStringArray(titleRes);
							String[] descs =       resources.getStringArray(descRes);
							String[] track_types = resources.getStringArray(typeArrayRes);
							
							// Copy in the metadata that was loaded with the playlist, then build the final playlist.
							expander.name = sourcePlaylist.name;
							expander.description = sourcePlaylist.description;
							expander.artwork = sourcePlaylist.artwork;
							expander.timestamp = sourcePlaylist.timestamp;
							expandedPlaylist = expander.addTracks(files, titles, descs, track_types).build();
						}
					}
				}
				
				// Were we cancelled?  If so, bail.
				if ((expander != null) && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylistId);
					return;
				}
				
				// If the expansion went OK...
				if (expandedPlaylist != null)
				{
					// Let AudioService know about the expansion.
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told about the expanded playlist before currentPlaylist is
					// replaced.
					AudioService.playlistExpanded(expandedPlaylist);
					
					// Notify anyone listening that the expand happened.
					if (expandedPlaylist != null)
					{
						final Intent expandedIntent = new Intent();
						expandedIntent.setAction(ACTION_PREFIX + ACTION_BROADCAST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Keep the expanded playlist as the current one.
						currentPlaylist = expandedPlaylist;
						
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcaster.sendBroadcast(expandedIntent);
					}
					
					// If the caller asked us to, save the results.  onHandleIntent already runs in a background thread.
					if (saveAfterExpanding)
					{
						// The save runs on this worker thread, so the job ends only after the file
						// is written.
						savePlaylist(expandedPlaylist, saveFilename);
					}
				}
				
				// The expansion failed somehow.
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, oldPlaylistId);
				}
			}
			
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, playlistFilename);
			}
			
			else if (ACTION_CANCEL.equals(action))
			{
				// Do nothing.  onStartCommand has already set the cancel flag.
			}
		}
	}
	
	
	/**
	 * Loads the playlist stored in a given file.
	 * @param filename Name of the file to load.
	 * @param maxPlaylistAge max age in milliseconds allowed for this playlist; 0 or less accepts any age.
	 * @return the new Playlist object, or null if it could not be loaded or is stale.
	 */
	private Playlist loadPlaylist(String filename, long maxPlaylistAge)
	{
		Playlist loadedPlaylist = null;
		playlistFile = new Playlist.PlaylistStore();
		if (playlistFile != null)
		{
			try
			{
				// The time is read before open so a slow open does not age the playlist.
				final long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (playlistFile.hasFailed()) { setStatus(PlaylistStatus.ERROR_LOADING); }
				if (playlistFile.isCancelled() || playlistFile.hasFailed()) { return null; }
				// For example, with now = 1000000 and a timestamp of 900000 the age is 100000 ms,
				// which fits the default one-day limit of 86400000 ms.
				final long playlistAge = now - playlistFile.timestamp;
				
				// A negative age means the timestamp lies in the future; with a positive limit
				// that is treated as stale.
				if ((maxPlaylistAge <= 0) || ((maxPlaylistAge > 0) && (playlistAge >= 0) && (playlistAge <= maxPlaylistAge)))
				{
					loadedPlaylist = playlistFile.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.playlistLoaded(loadedPlaylist);
					return loadedPlaylist;
				}
				
				setStatus(PlaylistStatus.STALE);
			}
			
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return null;
	}
	
	
	/**
	 * Saves a playlist to the given file.
	 * @param playlistFilename Name of the file that will be created or overwritten.
	 */
	private void savePlaylist(Playlist playlist, String playlistFilename)
	{
		if ((playlist != null) && (playlistFilename != null) && !"".equals(playlistFilename))
		{
			setStatus(PlaylistStatus.SAVING);
			// The store is kept in playlistFile so that onDestroy and CANCEL can reach it while it
			// saves.
			playlistFile = new Playlist.PlaylistStore(playlist);
			if (playlistFile == null) { return; }
			
			try
			{
				playlistFile.save(this, playlistFilename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(playlistFilename);
				return;
			}
			
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		// If we're still here...
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFilename, null);
	}
	
	
	private void setStatus(PlaylistStatus value)
	{
		status = value;
		// Status is written with commit(), which blocks until it is stored, so other components
		// calling readStatus see it straight away, even from another process.
		saveStatus(STATUS, value);
	}
	
	
	private void saveStatus(String key, PlaylistStatus value)
	{
		final SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null)
		{
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}
	
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences =
				context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null)
		{
			if (preferences.contains(STATUS))
			{
				// A stored name that is not a PlaylistStatus constant makes valueOf throw
				// IllegalArgumentException.
				result = PlaylistStatus.valueOf(preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isBusyLoading(ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isBusySaving(ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		// EXPANDING counts as busy for both load and save because an expand may end with a save.
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	
	// Intent builders
	static Intent createLoadIntent(Context context, String playlist_filename)
	{
		Intent result = new Intent(ACTION_LOAD, null, context, Audioplayer_1608497393_ca2ae73387_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, playlist_filename);
		// A max age of 0 tells loadPlaylist to accept a playlist of any age.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}
	
	
	// Broadcast response methods
	private void broadcastSaved(String filename)
	{
		final Intent savedIntent = new Intent();
		savedIntent.setAction(ACTION_PREFIX + ACTION_BROADCAST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(savedIntent);
	}
	
	private void broadcastError(String playlistFilename, String oldPlaylistId)
	{
		final Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_PREFIX + ACTION_BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name is read at send time, so callers must set the status before they
		// broadcast.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFilename != null) { errorIntent.putExtra(EXTRA_FILENAME, playlistFilename); }
		if (oldPlaylistId != null) { errorIntent.putExtra(EXTRA_PLAYLIST_ID, oldPlaylistId); }
		broadcaster.sendBroadcast(errorIntent);
	}
	
	
	public static String getActionPrefix() { return ACTION_PREFIX; }
	
	private static final String ACTION_PREFIX = "com.SelneTor.zongi.Audioplayer_1608497393_ca2ae73387.PlaylistManager.";
	
	// Actions you can send to this thread via Intents
	// ("Audioplayer_1608497393_ca2ae73387.PlaylistManager.action.LOAD", etc.)
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	// Responses you can listen for via local broadcasts
	public static final String ACTION_BROADCAST_LOADED = "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_BROADCAST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_BROADCAST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_BROADCAST_SAVED = "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_BROADCAST_ERROR = "broadcast.ERROR";
	
	// These hold the current status of the manager.
	public static final String EXTRA_STATUS = "com.SelneTor.zongi.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.SelneTor.zongi.PlaylistManager.extra.PLAYLIST_ID";
	
	// Extras for retrieving the track info files
	public static final String EXTRA_FILES_RES_ID = "com.SelneTor.zongi.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.SelneTor.zongi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.SelneTor.zongi.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.SelneTor.zongi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	// General extras
	public static final String EXTRA_FILENAME = "com.SelneTor.zongi.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.SelneTor.zongi.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.SelneTor.zongi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// SharedPreferences file and keys
	private static final String PREFERENCES_NAME = "com.SelneTor.zongi.Audioplayer_1608497393_ca2ae73387.PlaylistManager";
	private static final String STATUS = "STATUS";
}
