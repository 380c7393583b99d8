/*
 * Runs every test once for each of the two screen classes that screens() lists, with type telling
 * open() which activity to build. setUp starts a loopback HTTP server on port 8765 that answers
 * any path with the matching file under stubs/tracks, or 404 when there is none, and tearDown
 * stops it again. The helpers read the screen's rows through its first content child as a
 * ListView, long-press a row and read the AlertDialog text, and press OK. Each step waits on
 * host.settle() before asserting.
 */
package com.SelneTor.zongi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

/** The two player screens (S1-S3), each opened as an activity with Host playing Android's part. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayerScreenTest {
    /**
     * Screen class for this run; the runner passes it in from one row of screens().
     */
    private final Class<? extends Audioplayer_1608494089_861b67f91d> type;
    private HttpServer server;
    private Host host;

    public PlayerScreenTest(Class<? extends Audioplayer_1608494089_861b67f91d> type) {
        this.type = type;
    }

    /**
     * The name pattern labels each run with the screen class, so a failure shows which screen
     * broke.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {
            {Audioplayer_1608494089_861b67f91d.class}, {Audioplayer_1608497393_ca2ae73387.class}});
    }

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8765), 0);
        server.createContext("/", exchange -> {
            // The request path is joined under stubs/tracks, relative to the working directory, so
            // /morning.mp3 reads stubs/tracks/morning.mp3.
            Path track = Paths.get("stubs/tracks", exchange.getRequestURI().getPath());
            byte[] body = Files.isRegularFile(track) ? Files.readAllBytes(track) : null;
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // A length of -1 tells HttpServer there is no body, which gives a bare 404 for a
            // missing file.
            exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            // Closing ends the exchange; the body stream is then closed as well.
            exchange.close();
        });
        server.start();
        host = new Host();
    }

    @After
    public void tearDown() {
        // The delay of 0 closes the server at once, which frees port 8765 for the next test's
        // setUp.
        server.stop(0);
    }

    /**
     * setup() drives the activity through create, start and resume; settle then lets the work that
     * startup begins finish before the list is read.
     */
    private ActivityController<? extends Audioplayer_1608494089_861b67f91d> open() {
        ActivityController<? extends Audioplayer_1608494089_861b67f91d> screen =
                Robolectric.buildActivity(type).setup();
        host.settle();
        return screen;
    }

    /**
     * Assumes the screen's whole content view is a ListView, the first child of
     * android.R.id.content.
     */
    private static ListView list(Audioplayer_1608494089_861b67f91d screen) {
        return (ListView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static String row(Audioplayer_1608494089_861b67f91d screen, int position) {
        // The row text is the adapter item's toString, so tests match on that text.
        return String.valueOf(list(screen).getAdapter().getItem(position));
    }

    /** Long-presses a track; once its info request ends, dialog 3 is closed. Answers what dialog 2 shows. */
    private String details(Audioplayer_1608494089_861b67f91d screen, int position) {
        ListView list = list(screen);
        // Calls the listener directly with no row view; the position doubles as the id.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        host.settle();
        // No ProgressDialog may still be showing after settle, which checks that dialog 3 was
        // dismissed once the request ended.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse(shown instanceof ProgressDialog && shown.isShowing());
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Gives null when the latest dialog is not a showing AlertDialog. The unreachable case in
        // longPressShowsSongDetails relies on this.
        return dialog instanceof AlertDialog && dialog.isShowing()
                ? ((TextView) dialog.findViewById(android.R.id.message)).getText().toString() : null;
    }

    private void pressOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
        // After the click and settle, the same AlertDialog must be closed, so the next details
        // call sees only its own dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** S1: the first start expands the bundled tracks and saves them; the next start loads them. */
    @Test
    public void firstStartExpandsAndSavesThenNextStartLoads() throws Exception {
        ActivityController<? extends Audioplayer_1608494089_861b67f91d> first = open();
        // Three rows, one for each bundled track that the first start expanded.
        assertEquals(3, list(first.get()).getCount());
        File saved = new File(first.get().getFilesDir(), "playlist.json");
        assertTrue(saved.exists());
        // Clears the playlist the screen holds, so the second start cannot reuse it and has to
        // build its list again.
        first.get().setPlaylist(null);
        first.destroy();
        host.settle();
        String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        // Renaming Plain to Saved in the file marks the saved copy. Row 2 starts with Saved only
        // if the second start read the file rather than expanding the bundled tracks again.
        Files.write(saved.toPath(), json.replace("Plain", "Saved").getBytes(StandardCharsets.UTF_8));

        Audioplayer_1608494089_861b67f91d second = open().get();
        assertEquals(3, list(second).getCount());
        assertTrue(row(second, 2).startsWith("Saved"));
    }

    /** S2: a tap downloads the track into the cache, and its row shows it. */
    @Test
    public void tapDownloadsTrack() {
        Audioplayer_1608494089_861b67f91d screen = open().get();
        shadowOf(list(screen)).performItemClick(0);
        host.settle();
        // The row text is passed as the failure message, so a failing run shows what the row said.
        assertTrue(row(screen, 0), row(screen, 0).contains("DOWNLOADED"));
    }

    /** S3: a long press shows the track's tags, only its title without tags, a toast when unreachable. */
    @Test
    public void longPressShowsSongDetails() {
        Audioplayer_1608494089_861b67f91d screen = open().get();
        // The second screen shows a genre where the first shows a year, so the expected text
        // depends on the class.
        boolean genre = screen instanceof Audioplayer_1608497393_ca2ae73387;
        String morning = details(screen, 0);
        assertTrue(morning, morning.contains("Zongi Trio") && morning.contains("First Light"));
        assertTrue(morning, morning.contains(genre ? "Ambient" : "2019"));
        pressOk();

        String evening = details(screen, 1);
        assertTrue(evening, evening.contains("Selne Tor") && evening.contains("Dusk") && !evening.contains("Zongi Trio"));
        assertTrue(evening, evening.contains(genre ? "Folk" : "2020"));
        pressOk();

        String plain = details(screen, 2);
        // Track 2 has no tags, so its dialog holds only its title and none of the other tracks'
        // artists.
        assertTrue(plain, plain.contains("Plain") && !plain.contains("Selne Tor"));
        pressOk();

        // With the server stopped, the info request fails. No AlertDialog is left showing, dialog
        // 3 was the last one shown, and a toast carries the error string.
        server.stop(0);
        assertNull(details(screen, 0));
        assertEquals(Integer.valueOf(3), shadowOf(screen).getLastShownDialogId());
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
