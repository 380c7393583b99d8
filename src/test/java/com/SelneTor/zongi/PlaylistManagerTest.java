/*
 * Runs each test against three manager classes that share one intent protocol, each given with the
 * names of its static playlist setter and status reader, which differ from class to class and are
 * called by reflection. Each intent starts the manager as a service through host.app. A local
 * receiver records every broadcast as "SUFFIX STATUS PLAYLIST_ID". check then compares the joined
 * records with the expected string and reads the status the manager stored. setUp clears both the
 * manager's current playlist and AudioService.playlist, so no earlier test's playlist carries
 * over.
 */
package com.SelneTor.zongi;

import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** P1-P5 for each of the three PlaylistManagers, driven by intents and read from their broadcasts. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of every extra key, e.g. EXTRA + "STATUS" and EXTRA + "FILENAME".
     */
    private static final String EXTRA = "com.SelneTor.zongi.PlaylistManager.extra.";
    /**
     * One day in milliseconds: 24 * 60 * 60 * 1000 = 86400000.
     */
    private static final long DAY = 86400000L;

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // Each row holds the manager class, the name of its static setter for the current playlist
        // and the name of its static status reader.
        return Arrays.asList(
                new Object[] {Audioplayer_1608489495_78fd3f8016_PlaylistManager.class, "setCurrentPlaylist", "readStatus"},
                new Object[] {Audioplayer_1608494089_861b67f91d_PlaylistManager.class, "setPlaylist", "getStatus"},
                new Object[] {Audioplayer_1608497393_ca2ae73387_PlaylistManager.class, "setCurrentPlaylist", "readStatus"});
    }

    private final Class<?> type;
    private final String setter;
    private final String reader;
    private final String prefix;
    /**
     * Shared by the receiver and run(). It is cleared at the start of each run, so it holds only
     * that run's broadcasts.
     */
    private final List<String> got = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Keeps the text after the last dot of the action. A missing extra reads as null, so a
            // bare save broadcast records "PLAYLIST_SAVED null null".
            got.add(action.substring(action.lastIndexOf('.') + 1) + " " + intent.getStringExtra(EXTRA + "STATUS")
                    + " " + intent.getStringExtra(EXTRA + "PLAYLIST_ID"));
        }
    };
    private Host host;

    public PlaylistManagerTest(Class<?> type, String setter, String reader) {
        this.type = type;
        this.setter = setter;
        this.reader = reader;
        // The action names of both intents and broadcasts start with this value, read from the
        // class's static getActionPrefix.
        prefix = ReflectionHelpers.callStaticMethod(type, "getActionPrefix");
    }

    @Before
    public void setUp() {
        host = new Host();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"LOADED", "NOT_LOADED", "EXPANDED", "SAVED"}) {
            filter.addAction(prefix + "broadcast.PLAYLIST_" + name);
        }
        filter.addAction(prefix + "broadcast.ERROR");
        // An IntentFilter rejects any intent that carries a category it does not list, so adding
        // DEFAULT lets broadcasts tagged with it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
        setCurrent(null);
        AudioService.playlist = null;
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
    }

    /** P1, P3, P5: NOT_FOUND, SAVED, a fresh LOAD, STALE past the max age (0 turns it off), no playlist, an empty name. */
    @Test
    public void saveAndLoad() throws Exception {
        // No file "pl" exists yet, so the load reports NOT_FOUND.
        check("PLAYLIST_NOT_LOADED NOT_FOUND null", PlaylistStatus.NOT_FOUND, load(DAY));
        setCurrent(new Playlist("p1", "One"));
        check("PLAYLIST_SAVED null null", PlaylistStatus.SAVED, action("SAVE", "pl"));
        setCurrent(null);
        // The file was written moments ago, well inside one day, so the load is FRESH and puts p1
        // into AudioService.playlist.
        check("PLAYLIST_LOADED null p1", PlaylistStatus.FRESH, load(DAY));
        assertEquals("p1", AudioService.playlist.id);
        // savedAt 1 is one millisecond after the epoch, far more than a day old. The same file is
        // STALE with a max age of a day but FRESH with 0.
        write("{\"savedAt\":1,\"playlist\":{\"id\":\"p1\",\"name\":\"One\",\"tracks\":[]}}");
        check("PLAYLIST_NOT_LOADED STALE null", PlaylistStatus.STALE, load(DAY));
        check("PLAYLIST_LOADED null p1", PlaylistStatus.FRESH, load(0));
        // JSON without a playlist fails to load, reported through NOT_LOADED. An empty file name
        // instead yields the generic ERROR broadcast.
        write("{\"savedAt\":1}");
        check("PLAYLIST_NOT_LOADED ERROR_LOADING null", PlaylistStatus.ERROR_LOADING, load(0));
        check("ERROR ERROR_LOADING null", PlaylistStatus.ERROR_LOADING, action("LOAD", ""));
    }

    /** P3, P5: SAVE without a current playlist or without a file name. */
    @Test
    public void saveErrors() {
        check("ERROR ERROR_SAVING null", PlaylistStatus.ERROR_SAVING, action("SAVE", "pl"));
        setCurrent(new Playlist("p3", "Three"));
        check("ERROR ERROR_SAVING null", PlaylistStatus.ERROR_SAVING, action("SAVE", null));
    }

    /** P2, P5: EXPAND from the bundled arrays and save; without a current playlist an error. */
    @Test
    public void expand() {
        setCurrent(new Playlist("p2", "Two"));
        // SAVE_AFTER_EXPANDING gives two broadcasts in order: EXPANDED with the playlist id, then
        // SAVED.
        check("PLAYLIST_EXPANDED null p2,PLAYLIST_SAVED null null", PlaylistStatus.SAVED, expandIntent());
        assertEquals(3, AudioService.playlist.tracks.size());
        check("PLAYLIST_LOADED null p2", PlaylistStatus.FRESH, load(0));
        assertEquals(3, AudioService.playlist.tracks.size());
        AudioItem first = AudioService.playlist.tracks.get(0);
        // The first entry of each bundled array, joined by spaces; its path points at the test
        // server's port.
        assertEquals("Morning http://localhost:8765/morning.mp3 A short tagged tone audio/mpeg",
                first.title + " " + first.path + " " + first.description + " " + first.trackType);
        setCurrent(null);
        check("ERROR ERROR_EXPANDING null", PlaylistStatus.ERROR_EXPANDING, expandIntent());
    }

    /** P4, P5: a CANCEL that reaches the instance before a LOAD or an EXPAND stops it. */
    @Test
    public void cancel() {
        // CANCEL and LOAD are started together before one settle, so the cancel reaches the
        // instance first.
        check("ERROR CANCELLED_LOADING null", PlaylistStatus.CANCELLED_LOADING, action("CANCEL", null), load(0));
        setCurrent(new Playlist("p4", "Four"));
        // Only the first broadcast is checked here. The NOT_FOUND load after it shows that the
        // cancelled expand saved no file.
        assertEquals("ERROR CANCELLED_EXPANDING p4", run(action("CANCEL", null), expandIntent()).get(0));
        check("PLAYLIST_NOT_LOADED NOT_FOUND null", PlaylistStatus.NOT_FOUND, load(0));
    }

    private void write(String json) throws IOException {
        // Mode 0 is MODE_PRIVATE, which replaces any earlier content of "pl".
        try (FileOutputStream out = host.app.openFileOutput("pl", 0)) {
            out.write(json.getBytes());
        }
    }

    private void setCurrent(Playlist playlist) {
        // ClassParameter names Playlist as the parameter type, which lets null be passed and still
        // find the method.
        ReflectionHelpers.callStaticMethod(type, setter, ClassParameter.from(Playlist.class, playlist));
    }

    private void check(String broadcasts, PlaylistStatus status, Intent... intents) {
        assertEquals(broadcasts, String.join(",", run(intents)));
        // The reader is looked up with a ContextWrapper parameter, so its declared type must be
        // exactly that.
        assertEquals(status, ReflectionHelpers.callStaticMethod(type, reader,
                ClassParameter.from(ContextWrapper.class, host.app)));
    }

    /**
     * Every intent is started before a single settle, which lets a CANCEL land ahead of the LOAD
     * or EXPAND that follows it.
     */
    private List<String> run(Intent... intents) {
        got.clear();
        for (Intent intent : intents) {
            host.app.startService(intent);
        }
        host.settle();
        // Returns the live list, not a copy; the next run clears it.
        return got;
    }

    private Intent action(String name, String filename) {
        // An explicit intent aimed at the manager class, with no data URI.
        Intent intent = new Intent(prefix + "action." + name, null, host.app, type);
        // A null name leaves out the FILENAME extra entirely, which saveErrors uses to test a SAVE
        // with no file name.
        return filename == null ? intent : intent.putExtra(EXTRA + "FILENAME", filename);
    }

    private Intent load(long maxAge) {
        return action("LOAD", "pl").putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    private Intent expandIntent() {
        // Resource ids of the bundled arrays, which the manager reads in parallel by index to
        // build each track.
        return action("EXPAND", "pl").putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }
}
