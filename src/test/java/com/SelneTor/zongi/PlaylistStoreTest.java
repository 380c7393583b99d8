package com.SelneTor.zongi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** The error paths of Playlist's store and builder that the managers' P1, P2 and P4 rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistStoreTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** A file that is not JSON throws, JSON without a playlist fails, a cancelled load keeps nothing. */
    @Test
    public void storeLoadErrors() throws IOException {
        write("bad", "not json");
        assertThrows(IOException.class, () -> new Playlist.PlaylistStore().load(app, "bad"));
        write("other", "{\"savedAt\":1,\"list\":[]}");
        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.load(app, "other");
        assertTrue(store.hasFailed());
        Playlist playlist = new Playlist("p", "P");
        playlist.tracks.add(new AudioItem("t", "f", "d", "audio/mpeg"));
        new Playlist.PlaylistStore(playlist).save(app, "pl");
        store = new Playlist.PlaylistStore();
        store.cancelMode = Playlist.PlaylistStore.CancelMode.CANCELLED;
        store.load(app, "pl");
        assertTrue(store.isCancelled());
        assertNull(store.getPlaylist(app));
    }

    /** A builder cancelled before addTracks adds no track. */
    @Test
    public void cancelledBuilderAddsNothing() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("p", "P");
        builder.cancel();
        String[] one = {"x"};
        assertEquals(0, builder.addTracks(one, one, one, one).build().tracks.size());
        assertTrue(builder.isCancelled());
    }

    private void write(String name, String text) throws IOException {
        try (FileOutputStream out = app.openFileOutput(name, 0)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
