/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. onHandleIntent picks the branch from the intent
 * action: loading reads through a PlaylistStore, expanding builds a new Playlist from four
 * resource string arrays with a PlaylistBuilder, and saving writes the current playlist through a
 * PlaylistStore. The loaded or expanded playlist lives in a static field that other code reads and
 * sets through getPlaylist and setPlaylist. Each status change is also committed to shared
 * preferences, so the static getStatus helpers can read progress from any context. Cancel requests
 * arrive in onStartCommand on the main thread and reach the running store or builder through
 * volatile fields.
 */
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

public class Audioplayer_1608494089_861b67f91d_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "com.SelneTor.zongi.Audioplayer_1608494089_861b67f91d.PlaylistManager.";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String EXTRA_PREFIX = "com.SelneTor.zongi.PlaylistManager.";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	private static final String PREFS_NAME = "com.SelneTor.zongi.Audioplayer_1608494089_861b67f91d.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";

	/**
	 * Shared by all instances: a successful LOAD or EXPAND replaces it, EXPAND uses it as its
	 * source, and SAVE writes it out.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * These four are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistStore loader;
	private volatile Playlist.PlaylistBuilder expander;

	public Audioplayer_1608494089_861b67f91d_PlaylistManager() {
		super("Audioplayer_1608494089_861b67f91d_PlaylistManager");
	}

	static void setPlaylist(Playlist pl)
	{
		currentPlaylist = pl;
	}

	static Playlist getPlaylist()
	{
		return currentPlaylist;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);    
	}

	@Override
	public void onDestroy()
	{
		// While the status is SAVING the store is not marked cancelled, so a save still in
		// progress runs on when the service is destroyed.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isLoading() || loader.isSaving()))
				loader.cancelMode = Playlist.PlaylistStore.CancelMode.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// CANCEL is handled here rather than in onHandleIntent, because queued intents are
			// handled one at a time and a cancel queued behind a running load would only be seen
			// after that load finished. The intent still goes on to super, where its branch in
			// onHandleIntent does nothing.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
					loader.cancelMode = Playlist.PlaylistStore.CancelMode.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 86400000 ms is 24 hours; createLoadIntent passes 0 instead, which loadPlaylist
				// treats as no age limit.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if (filename != null && !"".equals(filename))
				{
					Playlist p = loadPlaylist(filename, maxAgeMillisecs);

					// Cancellation is checked before the result, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist came back.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (p != null)
					{
						if (p != null)
						{
							Intent bint = new Intent();
							bint.setAction(BROADCAST_PLAYLIST_LOADED);
							bint.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = p;
							bint.putExtra(EXTRA_FILENAME, filename);
							bint.putExtra(EXTRA_PLAYLIST_ID, p.id);
							localBroadcastManager.sendBroadcast(bint);
						}
					}
					else
					{
						// The broadcast carries the status loadPlaylist left behind, such as STALE
						// or NOT_FOUND, so receivers can tell why nothing loaded.
						Intent bint = new Intent();
						bint.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						bint.addCategory(Intent.CATEGORY_DEFAULT);
						bint.putExtra(EXTRA_STATUS, status.name());
						bint.putExtra(EXTRA_FILENAME, filename);
						localBroadcastManager.sendBroadcast(bint);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Read once into a local, so the rest of the branch works on one playlist even if
				// setPlaylist replaces the static field meanwhile.
				final Playlist source = currentPlaylist;
				if (source == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				final String id = source.id;
				// All four IDs must name string-array resources; a missing extra gives 0, which is
				// not a valid resource ID.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this check, but savePlaylist then rejects it and reports
				// ERROR_SAVING.
				final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist expandedPlaylist = null;
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, source.id);
					return;
				}
				else if (source != null)
				{
					Resources r = getResources();
					if (r != null)
					{
						// Kept in a field so onStartCommand or onDestroy can cancel it while
						// addTracks and build run.
						expander = new Playlist.PlaylistBuilder(source.id, source.name);

						if (expander != null)
						{
							String[] files = r.getStringArray(filesResId);
							String[] titles = r.getStringArray(titlesResId);
							String[] descriptions = r.getStringArray(descriptionsResId);
							String[] trackTypes = r.getStringArray(trackTypesResId);
							// Only metadata is copied from the source; the tracks come entirely
							// from the resource arrays.
							expander.description = source.description;
							expander.artwork = source.artwork;
							expander.author = source.author;
							expander.language = source.language;

							expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}						
					}
				}

				// Checked after build because a cancel can arrive while addTracks or build is
				// running.
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
					return;
				}

				if (expandedPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// The service is told about the expanded playlist before currentPlaylist is
					// swapped to it below.
					AudioService.playlistExpanded(expandedPlaylist);							
					if (expandedPlaylist != null)
					{
						Intent bint = new Intent();
						bint.setAction(BROADCAST_PLAYLIST_EXPANDED);
						bint.addCategory(Intent.CATEGORY_DEFAULT);
						// Swapped before the broadcast is sent, so getPlaylist already returns the
						// expanded playlist when receivers handle it.
						currentPlaylist = expandedPlaylist;
						bint.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						localBroadcastManager.sendBroadcast(bint);						
					}

					// The save runs after the EXPANDED broadcast, so its SAVED or ERROR broadcast
					// always follows it.
					if (saveAfterExpanding)
						savePlaylist(expandedPlaylist, filename);
				}	
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}						
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// If no playlist is loaded or the filename extra is missing, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
			}
		}
	}

	/**
	 * Returns a playlist only when the store loaded without failure or cancellation and its
	 * timestamp is within maxAgeMillisecs; otherwise it returns null and leaves the reason in the
	 * status. Example: with a 24-hour limit and a timestamp 48 hours old, age is 172800000, which
	 * exceeds 86400000, so the status becomes STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist pl = null;

		loader = new Playlist.PlaylistStore();
		if (loader != null)
		{
			try
			{
				// Taken before loading, so the time the load itself takes does not count toward
				// the playlist's age.
				long now = System.currentTimeMillis();							

				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long age = now - loader.timestamp;
					// A timestamp in the future gives a negative age, which also counts as stale
					// unless the limit is 0 or less.
					if (maxAgeMillisecs <= 0L || (age >= 0L && age <= maxAgeMillisecs))
					{
						pl = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.playlistLoaded(pl);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}		
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException ex)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return pl;
	}

	/**
	 * Every path that does not return after a successful save falls through to ERROR_SAVING: a
	 * null playlist, a null or empty filename, or an IOException from the store.
	 */
	private void savePlaylist(Playlist pl, String filename)
	{
		if (pl != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Stored in the shared field so a cancel request can reach it.
			loader = new Playlist.PlaylistStore(pl);
			if (loader == null)
				return;

			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;								
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The in-memory field serves this instance's broadcasts; the preference copy is what the
	 * static helpers read.
	 */
	private void setStatus(PlaylistStatus s)
	{
		status = s;
		storeStatus(PREFS_STATUS, s);
	}

	private void storeStatus(String key, PlaylistStatus s)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString(key, s.name());
				// commit writes synchronously, so a getStatus call from another context sees the
				// new value as soon as setStatus returns.
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; otherwise it parses the stored name,
	 * which storeStatus writes from an enum constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS))
		{
			String statusName = prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
			s = PlaylistStatus.valueOf(statusName);
		}

		return s;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus s = getStatus(context);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus s = getStatus(context);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

	static Intent createLoadIntent(Context c, String filename)
	{
		Intent i = new Intent(ACTION_LOAD, null, c, Audioplayer_1608494089_861b67f91d_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check, so any successfully read file counts as
		// FRESH.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	private void broadcastSaved(String filename)
	{
		Intent bint = new Intent();
		bint.setAction(BROADCAST_PLAYLIST_SAVED);
		bint.addCategory(Intent.CATEGORY_DEFAULT);
		bint.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(bint);					
	}

	private void broadcastError(String filename, String id)
	{
		Intent bint = new Intent();
		bint.setAction(BROADCAST_ERROR);
		bint.addCategory(Intent.CATEGORY_DEFAULT);					
		// The status name is always included; the filename and playlist ID are added only when
		// non-null, so receivers must allow for either being absent.
		bint.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			bint.putExtra(EXTRA_FILENAME, filename);
		if (id != null)
			bint.putExtra(EXTRA_PLAYLIST_ID, id);				
		localBroadcastManager.sendBroadcast(bint);	
	}
}
