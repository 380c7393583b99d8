/*
 * Exercises the audio cache end to end under Robolectric: a loopback HTTP server serves the
 * downloads, Host delivers started intents and runs background work, and a local broadcast
 * receiver records the service's events. Each test calls the service or starts an intent, then
 * settles the host so every download, save and load has finished before it asserts. events()
 * drains the recorded event names, so each assertion sees only what happened since the previous
 * call, while lastOf keeps the latest intent of each kind for checking extras. A8 drives an
 * AudioCacheMap directly, without the service.
 */
package com.SelneTor.zongi;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The audio cache (A1-A9), driven through AudioCacheService as the player drives it. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String EVENT = "com.SelneTor.zongi.AudioCache.broadcast.";
    private static final String EXTRA = "com.SelneTor.zongi.extra.";
    /**
     * Filled in setUp from a fixed seed, so every test and every served download uses the same
     * 5000 bytes.
     */
    private static final byte[] SONG = new byte[5000];

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    /**
     * Holds the latest intent per event name, STATUS_CHANGE included; A9 reads its extras from
     * here because events never records it.
     */
    private final Map<String, Intent> lastOf = new HashMap<>();
    private final ExecutorService serverThreads = Executors.newCachedThreadPool();
    private HttpServer server;
    private Host host;
    private AudioCacheService cache;

    /** Serves the downloads and records the service's broadcasts. */
    @Before
    public void setUp() throws IOException {
        new Random(5).nextBytes(SONG);
        // Port 0 lets the system pick a free port, which url reads back, and the cached pool lets
        // the long download and other requests be served at the same time.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        server.setExecutor(serverThreads);
        server.start();
        host = new Host();
        cache = host.cacheService;
        IntentFilter filter = new IntentFilter();
        // An action left out of this list would never reach the receiver; the default category is
        // added so broadcasts carrying it still match.
        for (String event : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR",
                "DELETED", "SAVED", "LOADED", "CANCELLED", "STATUS_CHANGE"}) {
            filter.addAction(EVENT + event);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Strips the shared prefix, so names such as DOWNLOADED compare directly with the
                // tests' lists.
                String event = intent.getAction().substring(EVENT.length());
                lastOf.put(event, intent);
                if (!event.equals("STATUS_CHANGE")) {
                    events.add(event);
                }
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // stop(0) returns without waiting for open exchanges, and shutdownNow interrupts any
        // thread still writing the long response.
        cache.onDestroy();
        server.stop(0);
        serverThreads.shutdownNow();
    }

    /** A1: a download into the selected cache file, by intent, again (already in cache), of HTML, offline. */
    @Test
    public void downloadFetchesTheFileAndSavesTheCache() throws IOException {
        select("wc-a1.json");
        String song = url("/song.mp3");
        // A completed download is also written into the selected cache file, hence SAVED, and the
        // load below finds the URI tracked there.
        assertEquals(asList("DOWNLOADING", "DOWNLOADED", "SAVED"), download(song));
        assertTrue(cache.isCached(song));
        assertEquals(cache.getItemPath(song), lastOf.get("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertArrayEquals(SONG, Files.readAllBytes(new File(cache.getItemPath(song)).toPath()));
        assertTrue(cache.getItemName(song).endsWith("song.mp3"));
        assertTrue(load("wc-a1.json").isTracked(song));

        String other = url("/other.mp3");
        // Only the first two events are compared; what follows DOWNLOADED for an intent-started
        // download is left unchecked here.
        assertEquals(asList("DOWNLOADING", "DOWNLOADED"),
                start(intent("DOWNLOAD").putExtra(EXTRA + "FROM_URI", other)).subList(0, 2));
        assertTrue(cache.isCached(other));

        // A second download of a cached URI yields only ALREADY_IN_CACHE, and no foreground
        // notification was shown.
        assertEquals(asList("ALREADY_IN_CACHE"), download(song));
        assertNull(shadowOf(cache).getLastForegroundNotification());

        String page = url("/page");
        // The page is served as text/html, so its download ends in ERROR and no file is left at
        // its path.
        assertEquals(asList("DOWNLOADING", "ERROR"), download(page).subList(0, 2));
        assertEquals(CacheItem.DownloadState.ERROR, cache.getItem(page).state);
        assertFalse(new File(cache.getItemPath(page)).exists());

        // With no active network, download returns false at once and no service is started.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        assertFalse(cache.download(url("/third.mp3")));
        assertNull(shadowOf(app).peekNextStartedService());
    }

    /** A2: a long download cancelled right after it was asked for ends CANCELLED, without a file. */
    @Test
    public void cancelStopsTheDownload() {
        select("wc-a2.json");
        String song = url("/long.mp3");
        assertTrue(cache.download(song));
        // No settle runs between download and cancel, so the cancel lands before or while the
        // 100,000,000-byte response streams.
        cache.cancelDownload(song);
        host.settle();
        assertEquals(CacheItem.DownloadState.CANCELLED, cache.getItem(song).state);
        assertFalse(new File(cache.getItemPath(song)).exists());
        assertFalse(cache.isCached(song));
        assertFalse(events().contains("DOWNLOADED"));
    }

    /** A3: the DELETE action removes a downloaded file and unflags its item. */
    @Test
    public void deleteRemovesTheDownloadedFile() {
        select("wc-a3.json");
        String song = url("/song.mp3");
        download(song);
        String path = cache.getItemPath(song);
        assertEquals(asList("DELETED"), start(intent("DELETE").putExtra(EXTRA + "FROM_URI", song)));
        assertEquals(path, lastOf.get("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(song));
    }

    /** A4: SAVE_CACHE writes the cache to FILENAME; with ONLY_IF_CHANGED an unchanged cache is not saved. */
    @Test
    public void saveCacheWritesTheFileOnlyIfChangedWhenAsked() throws IOException {
        cache.setItemFlag("k", true);
        Intent save = intent("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "wc-a4.json");
        assertEquals(asList("SAVED"), start(save));
        assertTrue(load("wc-a4.json").isTracked("k"));
        // The same intent is reused with ONLY_IF_CHANGED added; nothing changed since the first
        // save, so no SAVED follows.
        assertEquals(asList(), start(save.putExtra(EXTRA + "ONLY_IF_CHANGED", true)));
    }

    /** A5: selectFile loads a saved cache file; a missing file gives ERROR. */
    @Test
    public void selectFileLoadsTheCacheFile() throws IOException {
        // The first argument is the capacity, as A8 shows with 1; null gives the map no eviction
        // listener.
        AudioCacheMap saved = new AudioCacheMap(4, null);
        saved.setFlag("k", true);
        saved.save(app, "wc-a5.json");
        assertEquals(asList("LOADED"), select("wc-a5.json"));
        assertEquals("wc-a5.json", cache.getCurrentFileName());
        assertTrue(cache.isCached("k"));
        // Selecting a missing file reports ERROR and leaves none of the earlier file's items in
        // the cache.
        assertTrue(select("wc-a5-missing.json").contains("ERROR"));
        assertFalse(cache.hasItem("k"));
    }

    /** A6: loadAndMerge joins another file's items to the current cache and deletes that file. */
    @Test
    public void loadAndMergeJoinsAnotherFile() throws IOException {
        AudioCacheMap other = new AudioCacheMap(4, null);
        other.setFlag("k2", true);
        other.save(app, "wc-a6-other.json");
        select("wc-a6.json");
        cache.setItemFlag("k1", true);
        cache.loadAndMerge("wc-a6-other.json");
        host.settle();
        assertEquals(asList("LOADED"), events());
        // LOADED names the merged file rather than the selected one.
        assertEquals("wc-a6-other.json", lastOf.get("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(cache.isCached("k1"));
        assertTrue(cache.isCached("k2"));
        assertFalse(app.getFileStreamPath("wc-a6-other.json").exists());
    }

    /** A7: a download that ends after its cache file was left is recorded in that file. */
    @Test
    public void downloadForAnEarlierFileIsRecordedThere() throws IOException {
        select("wc-a7-a.json");
        String song = url("/song.mp3");
        assertTrue(cache.download(song));
        // The settle inside this select also lets the pending download finish, and it is still
        // recorded in wc-a7-a.json.
        select("wc-a7-b.json");
        assertTrue(lastOf.containsKey("DOWNLOADED"));
        AudioCacheMap earlier = load("wc-a7-a.json");
        assertTrue(earlier.isTracked(song));
        assertEquals(CacheItem.DownloadState.DOWNLOADED, earlier.getState(song));
        assertTrue(new File(earlier.getPath(song)).exists());
    }

    /** A8: past its capacity the map evicts the eldest item, deletes its file and tells its listener. */
    @Test
    public void fullMapEvictsTheEldestItemAndItsFile() throws IOException {
        File file = new File(app.getFilesDir(), "eldest.mp3");
        Files.write(file.toPath(), SONG);
        List<String> deleted = new ArrayList<>();
        // With capacity 1, adding a second key evicts the first; the listener gets its key, its
        // path and true, and the file is gone.
        AudioCacheMap map = new AudioCacheMap(1, (key, path, ok) -> deleted.add(key + " " + path + " " + ok));
        map.setPath("eldest", file.getPath());
        map.setState("newest", CacheItem.DownloadState.READY);
        assertEquals(asList("eldest " + file.getPath() + " true"), deleted);
        assertFalse(file.exists());
        assertFalse(map.hasEntry("eldest"));
    }

    /** A9: the binder's item setters change the item and broadcast STATUS_CHANGE. */
    @Test
    public void itemSettersChangeTheItem() {
        cache.setItemSizeAndState("k", 42, CacheItem.DownloadState.DOWNLOADING);
        cache.setItemFlag("k", true);
        host.settle();
        // Only the latest STATUS_CHANGE is kept, and after both setters it reports DOWNLOADING for
        // key k.
        assertEquals("DOWNLOADING", lastOf.get("STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));
        assertEquals("k", lastOf.get("STATUS_CHANGE").getStringExtra(EXTRA + "FILE"));
        assertEquals(42, cache.getItem("k").size);
        assertEquals(CacheItem.DownloadState.DOWNLOADING, cache.getItem("k").state);
        assertTrue(cache.hasItem("k"));
        assertTrue(cache.isCached("k"));
        assertFalse(cache.hasItem("other"));
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        boolean page = path.equals("/page");
        // /long.mp3 repeats the song 20000 times, 100,000,000 bytes in all, so A2 can cancel
        // before it ends; /page is the only HTML path, and every other path gets the song once.
        int times = path.equals("/long.mp3") ? 20000 : 1;
        byte[] body = page ? "<html></html>".getBytes() : SONG;
        exchange.getResponseHeaders().set("Content-Type", page ? "text/html" : "audio/mpeg");
        // A length of 0 makes HttpServer send a chunked body of unknown length, used for the
        // repeated body; a single body is sent with its exact length.
        exchange.sendResponseHeaders(200, times > 1 ? 0 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int i = 0; i < times; i++) {
                out.write(body);
            }
        } catch (IOException closedByClient) {
            exchange.close();
        }
    }

    private String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    private Intent intent(String action) {
        // An explicit intent for AudioCacheService, which settle later delivers to the service.
        return new Intent("com.SelneTor.zongi.AudioCache.action." + action, null, app, AudioCacheService.class);
    }

    private List<String> start(Intent intent) {
        app.startService(intent);
        host.settle();
        return events();
    }

    private List<String> select(String filename) {
        cache.selectFile(filename);
        host.settle();
        return events();
    }

    private List<String> download(String uri) {
        assertTrue(cache.download(uri));
        host.settle();
        return events();
    }

    /**
     * Returns a copy and clears the list, so the next call sees only newer events.
     */
    private List<String> events() {
        List<String> seen = new ArrayList<>(events);
        events.clear();
        return seen;
    }

    private AudioCacheMap load(String filename) throws IOException {
        // A separate map reads what was written to the file rather than the service's own state.
        AudioCacheMap map = new AudioCacheMap(8, null);
        map.load(app, filename);
        return map;
    }
}
