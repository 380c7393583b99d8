/*
 * Shows the playlist's tracks, each with the download state its item has in the audio cache
 * service. A tap starts a download and a long press reads the track's tags. On create it registers
 * a local receiver for playlist and cache broadcasts, starts and binds the cache service, and asks
 * for the saved playlist; if that load fails it asks for a playlist expanded from bundled
 * resources. Playlist access, the load intent and the track info helpers go through overridable
 * hooks, so a subclass can swap in its own PlaylistManager and callbacks. The cache field is null
 * until the service is bound, and the list code checks for that before using it.
 */
package com.SelneTor.zongi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The player screen: it lists the playlist's tracks with the state of each in the audio cache. A
 * tap downloads a track into the cache; a long press shows its song details.
 */
public class Audioplayer_1608494089_861b67f91d extends Activity
        implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    static final String PLAYLIST_FILENAME = "playlist.json";
    static final String CACHE_FILENAME = "audio_cache.json";
    /**
     * Prefix of the extra names that the expand request carries, as in FILES_RES_ID.
     */
    private static final String EXTRA = "com.SelneTor.zongi.PlaylistManager.extra.";

    // The song details that dialog 2 shows, set by the track info helpers.
    String detailTitle = "";
    String detailArtist = "";
    String detailAlbum = "";
    String detailYear = "";
    String detailComment = "";
    String detailDescription = "";
    boolean songDetailsShown;
    String trackErrorMessage;
    /** Dialog 2's text, made by prepareSongDetails from the fields above. */
    String songDetails = "";

    /**
     * The rows' source: replaced wholesale from the playlist on each loaded or expanded broadcast,
     * and indexed by list position in the click handlers.
     */
    final List<AudioItem> tracks = new ArrayList<>();
    /**
     * Set when the service connection is made and cleared on disconnect, so it is null before
     * binding completes.
     */
    AudioCacheService cache;
    private ArrayAdapter<String> rows;
    /**
     * The tag read in flight, kept so onDestroy can cancel it; the helpers clear it through
     * resetTrackInfoRequest.
     */
    private TrackResultTask trackInfoRequest;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A failed load is not an error here: it triggers building a playlist from resources,
            // whose EXPANDED broadcast later fills the list.
            if (action.equals(actionPrefix() + "broadcast.PLAYLIST_NOT_LOADED")) {
                expandPlaylist();
            } else if (action.equals(actionPrefix() + "broadcast.PLAYLIST_LOADED")
                    || action.equals(actionPrefix() + "broadcast.PLAYLIST_EXPANDED")) {
                // Clearing first keeps a repeated broadcast from duplicating the tracks.
                tracks.clear();
                tracks.addAll(getPlaylist().tracks);
            }
            // Runs for every registered action, cache events included, so any state change
            // repaints all rows.
            updateControls();
        }
    };

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cache = ((ServiceBinder<AudioCacheService>) binder).getService();
            // The service is told which cache file this screen uses before the rows are redrawn
            // with its states.
            cache.selectFile(CACHE_FILENAME);
            updateControls();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cache = null;
        }
    };

    // What the second player screen does otherwise: its own PlaylistManager and track info helpers.

    String actionPrefix() {
        // Every playlist broadcast and action name is built from this prefix, so each screen hears
        // only its own PlaylistManager.
        return Audioplayer_1608494089_861b67f91d_PlaylistManager.getActionPrefix();
    }

    Intent createLoadIntent() {
        return Audioplayer_1608494089_861b67f91d_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
    }

    void setPlaylist(Playlist playlist) {
        Audioplayer_1608494089_861b67f91d_PlaylistManager.setPlaylist(playlist);
    }

    Playlist getPlaylist() {
        return Audioplayer_1608494089_861b67f91d_PlaylistManager.getPlaylist();
    }

    TrackResultTask.TrackResultListener trackResultListener(AudioItem item) {
        return new TrackResultCallback(this, item);
    }

    TrackInfoListener trackInfoListener(AudioItem item) {
        return new TrackInfoCallback(this, item);
    }

    Runnable noTagRunnable(AudioItem item) {
        return new ShowTrackDialogRunnable(this, item);
    }

    Runnable noResultRunnable() {
        return new UnableToGetTrackInfoRunnable(this);
    }

    void prepareSongDetails() {
        // The six values fill the song_details format in this order; dialog 2 reads the result
        // when shown, so this must run before it is shown.
        songDetails = getString(R.string.song_details, detailTitle, detailArtist, detailAlbum,
                detailYear, detailComment, detailDescription);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = new ListView(this);
        rows = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        list.setAdapter(rows);
        list.setOnItemClickListener(this);
        list.setOnItemLongClickListener(this);
        setContentView(list);

        IntentFilter filter = new IntentFilter();
        // Playlist events arrive under this screen's own prefix, while cache events use the shared
        // AudioCache prefix below.
        for (String playlistEvent : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"}) {
            filter.addAction(actionPrefix() + "broadcast." + playlistEvent);
        }
        for (String cacheEvent : new String[] {"STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "LOADED", "ERROR"}) {
            filter.addAction("com.SelneTor.zongi.AudioCache.broadcast." + cacheEvent);
        }
        // Broadcasts made by AudioCacheSaver.reply carry the default category, so the filter must
        // name it to match them.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

        Intent cacheService = new Intent("com.SelneTor.zongi.AudioCache.action.START", null, this, AudioCacheService.class);
        // Starting as well as binding keeps the service running after this screen unbinds in
        // onDestroy.
        startService(cacheService);
        bindService(cacheService, connection, BIND_AUTO_CREATE);
        // The playlist load is requested last; its answer comes back through the receiver
        // registered above.
        startService(createLoadIntent());
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        unbindService(connection);
        if (trackInfoRequest != null) {
            // A tag read still running would otherwise report to a destroyed screen.
            trackInfoRequest.cancel(true);
        }
        super.onDestroy();
    }

    /** The saved playlist was not loaded: expand a new one from the bundled tracks, and save it. */
    private void expandPlaylist() {
        // A new playlist, named from the package and the app name, is installed before the expand
        // request is sent.
        setPlaylist(new Playlist(getPackageName(), getString(R.string.app_name)));
        // The load intent names this screen's PlaylistManager and the playlist file.
        Intent expand = createLoadIntent().setAction(actionPrefix() + "action.EXPAND");
        expand.putExtra(EXTRA + "FILES_RES_ID", R.array.track_files);
        expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles);
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions);
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types);
        // Asks the manager to save the expanded playlist as well, so a later start finds a
        // playlist to load.
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(expand);
    }

    /** Shows each track with the state of its download. */
    void updateControls() {
        rows.clear();
        for (AudioItem item : tracks) {
            // Before the service is bound every row shows the empty item's state, READY; a track
            // titled Intro yields track_row filled with Intro and READY.
            CacheItem cached = cache != null ? cache.getItem(item.path) : CacheItem.empty();
            rows.add(getString(R.string.track_row, item.title, cached.state.name()));
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (cache != null) {
            // Tracks are keyed in the cache by their path; without a bound service a tap only
            // redraws.
            cache.download(tracks.get(position).path);
        }
        updateControls();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        AudioItem item = tracks.get(position);
        // The progress dialog is shown before the read starts, and each outcome path later
        // dismisses or removes it.
        showDialog(3);
        // A cached track's tags are read from its local file; otherwise the track's own path is
        // read.
        String source = cache != null && cache.isCached(item.path) ? cache.getItemPath(item.path) : item.path;
        trackInfoRequest = new TrackResultTask(trackResultListener(item));
        trackInfoRequest.execute(source);
        // Returning true consumes the long press, so no tap download follows it.
        return true;
    }

    void resetTrackInfoRequest() {
        trackInfoRequest = null;
    }

    /** The tags of a track were read, or could not be: show them, or say so. */
    void onTrackResult(AudioItem item, TrackResult result) {
        dismissDialog(3);
        // Three outcomes: no result at all, a result without tags, or tags to show.
        if (result == null) {
            runOnUiThread(noResultRunnable());
        } else if (result.info == null) {
            runOnUiThread(noTagRunnable(item));
        } else {
            // Called directly on whatever thread delivered the result, unlike the two runnables,
            // which are posted to the UI thread.
            trackInfoListener(item).onTrackInfo(result.info);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            // Managed dialogs are built once and then reused, so a message set only in the builder
            // would go stale; the show listener below reapplies the current songDetails.
            AlertDialog details = new AlertDialog.Builder(this).setTitle(R.string.song_details_title)
                    .setMessage(songDetails).setPositiveButton(android.R.string.ok, null).create();
            // Each showing gives the details just prepared.
            details.setOnShowListener(dialog -> details.setMessage(songDetails));
            return details;
        }
        if (id == 3) {
            // Dialog 3 is the wait indicator shown while a track's tags are read.
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.reading_track_info));
            return progress;
        }
        return super.onCreateDialog(id);
    }
}
