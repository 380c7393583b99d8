/*
 * Holds a playlist's metadata and track list, saves it as one line of JSON in an app-private file,
 * reads it back, and assembles a playlist from parallel arrays of track fields. PlaylistStore.save
 * writes a wrapper object with savedAt and playlist keys, and load expects that same shape on the
 * file's first line, so the key names in both methods must stay in step. The store's save and read
 * and PlaylistBuilder.addTracks each check a volatile cancel flag between tracks, and another
 * thread may set it while they run. PlaylistBuilder fills its own inherited fields, and build
 * copies them into a separate Playlist.
 */
package com.SelneTor.zongi;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id and name, the metadata the player keeps with it, and its tracks.
 */
class Playlist {
    final String id;
    String name;
    String description = "";
    String artwork = "";
    String author = "";
    String language = "";
    long timestamp;
    int currentIndex;
    boolean shuffle;
    boolean repeat;
    long position;
    final List<AudioItem> tracks = new ArrayList<>();

    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Copies every field; the copy gets its own tracks list, so tracks added to the source
     * afterwards do not appear in it, though both lists hold the same AudioItem objects.
     */
    private Playlist(Playlist source) {
        this(source.id, source.name);
        description = source.description;
        artwork = source.artwork;
        author = source.author;
        language = source.language;
        timestamp = source.timestamp;
        currentIndex = source.currentIndex;
        shuffle = source.shuffle;
        repeat = source.repeat;
        position = source.position;
        tracks.addAll(source.tracks);
    }

    /**
     * Writes a playlist, with the time of saving, to a private file of the app and reads it back.
     * Setting cancelMode to CANCELLED stops a load or save that is under way.
     */
    static final class PlaylistStore {
        enum CancelMode { NONE, CANCELLED }

        /**
         * Volatile so a cancel set from another thread is seen by the loops in save and read; this
         * class never sets it back to NONE, so a cancelled store stays cancelled for every later
         * load and save.
         */
        volatile CancelMode cancelMode = CancelMode.NONE;
        /** When the loaded playlist was saved, in milliseconds since the epoch. */
        long timestamp;

        private Playlist playlist;
        private volatile boolean loading;
        private volatile boolean saving;
        private boolean failed;

        PlaylistStore() {
        }

        PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isLoading() {
            return loading;
        }

        boolean isSaving() {
            return saving;
        }

        boolean isCancelled() {
            return cancelMode == CancelMode.CANCELLED;
        }

        /** True when the loaded file holds no playlist. */
        boolean hasFailed() {
            return failed;
        }

        /** The playlist that was loaded, or that this store was made to save. */
        Playlist getPlaylist(Context context) {
            return playlist;
        }

        /**
         * Reads only the first line, which holds everything save writes, since JSONObject.toString
         * emits no line breaks. A missing file throws from openFileInput and malformed JSON
         * becomes an IOException; loading is cleared in every case, because this try's catch and
         * finally also cover opening the resource.
         */
        void load(Context context, String filename) throws IOException {
            loading = true;
            try (BufferedReader in = new BufferedReader(new InputStreamReader(
                    context.openFileInput(filename), StandardCharsets.UTF_8))) {
                // An empty file makes readLine return null, which String.valueOf turns into the
                // text null; that is not a JSON object, so the constructor throws.
                JSONObject json = new JSONObject(String.valueOf(in.readLine()));
                JSONObject list = json.optJSONObject("playlist");
                // When the playlist object is absent or has no tracks key, neither timestamp nor
                // playlist changes; a cancel before this point also leaves both as they were,
                // though failed is still set.
                failed = list == null || !list.has("tracks");
                if (!failed && !isCancelled()) {
                    timestamp = json.getLong("savedAt");
                    playlist = read(list);
                }
            } catch (JSONException e) {
                throw new IOException("unreadable playlist file " + filename, e);
            } finally {
                loading = false;
            }
        }

        /**
         * Builds the whole JSON text in memory before opening the file, so a cancel or JSON error
         * leaves any earlier file untouched; MODE_PRIVATE replaces the file's contents rather than
         * appending.
         */
        void save(Context context, String filename) throws IOException {
            saving = true;
            try {
                JSONObject list = new JSONObject()
                        .put("id", playlist.id).put("name", playlist.name)
                        .put("description", playlist.description).put("artwork", playlist.artwork)
                        .put("author", playlist.author).put("language", playlist.language)
                        .put("timestamp", playlist.timestamp).put("currentIndex", playlist.currentIndex)
                        .put("shuffle", playlist.shuffle).put("repeat", playlist.repeat)
                        .put("position", playlist.position);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    // Checked before each track, so a cancel aborts with an IOException before any
                    // file is opened; a playlist with no tracks reaches no check and is always
                    // written.
                    if (isCancelled()) {
                        throw new IOException("saving " + filename + " was cancelled");
                    }
                    tracks.put(new JSONObject().put("title", item.title).put("path", item.path)
                            .put("description", item.description).put("trackType", item.trackType));
                }
                list.put("tracks", tracks);
                timestamp = System.currentTimeMillis();
                byte[] bytes = new JSONObject().put("savedAt", timestamp).put("playlist", list)
                        .toString().getBytes(StandardCharsets.UTF_8);
                try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(bytes);
                }
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                saving = false;
            }
        }

        /**
         * id, name and all four track fields are required and throw when absent; the other fields
         * fall back to empty text, zero or false, so files without them still load.
         */
        private Playlist read(JSONObject list) throws JSONException {
            Playlist p = new Playlist(list.getString("id"), list.getString("name"));
            p.description = list.optString("description");
            p.artwork = list.optString("artwork");
            p.author = list.optString("author");
            p.language = list.optString("language");
            p.timestamp = list.optLong("timestamp");
            p.currentIndex = list.optInt("currentIndex");
            p.shuffle = list.optBoolean("shuffle");
            p.repeat = list.optBoolean("repeat");
            p.position = list.optLong("position");
            JSONArray tracks = list.getJSONArray("tracks");
            // Once cancelled, the loop stops and the playlist is returned with the tracks read so
            // far.
            for (int i = 0; i < tracks.length() && !isCancelled(); i++) {
                JSONObject t = tracks.getJSONObject(i);
                p.tracks.add(new AudioItem(t.getString("title"), t.getString("path"),
                        t.getString("description"), t.getString("trackType")));
            }
            return p;
        }
    }

    /**
     * Builds a playlist with the given id and name from the metadata set on it and the tracks
     * added from the four track arrays; cancel() stops the adding.
     */
    static final class PlaylistBuilder extends Playlist {
        /**
         * Moves to RUNNING when addTracks starts and to DONE when it returns, even after a cancel.
         */
        private enum State { PENDING, RUNNING, DONE }

        private volatile State state = State.PENDING;
        private volatile boolean cancelled;

        PlaylistBuilder(String id, String name) {
            super(id, name);
        }

        boolean isPending() {
            return state == State.PENDING;
        }

        boolean isRunning() {
            return state == State.RUNNING;
        }

        boolean isCancelled() {
            return cancelled;
        }

        /**
         * The flag is never cleared, so every later addTracks call adds nothing.
         */
        void cancel() {
            cancelled = true;
        }

        /** Appends one track for each file, with the title, description and type at its index. */
        PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                                  String[] trackTypes) {
            state = State.RUNNING;
            // Only indices present in all four arrays make tracks: with lengths 3, 2, 3 and 3, two
            // tracks are added.
            int count = Math.min(Math.min(files.length, titles.length),
                    Math.min(descriptions.length, trackTypes.length));
            for (int i = 0; i < count && !cancelled; i++) {
                tracks.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
            }
            state = State.DONE;
            return this;
        }

        /**
         * The result is a plain Playlist with its own track list, so later addTracks calls on the
         * builder do not change it; the builder's state and cancel flag are not carried over.
         */
        Playlist build() {
            return new Playlist(this);
        }
    }
}
