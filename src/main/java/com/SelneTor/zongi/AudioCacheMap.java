package com.SelneTor.zongi;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The items of one audio cache, by key, at most capacity of them: adding an item past the
 * capacity evicts the eldest one and deletes its file. A map is kept in a private file of the app,
 * one JSON array a file.
 */
final class AudioCacheMap {
    /**
     * Told of each eviction, with whether the file is gone. It is called while the map's lock is
     * held.
     */
    interface DeleteListener {
        void onDelete(String key, String path, boolean succeeded);
    }

    /** A shared map that holds nothing. */
    static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    /** The folder of the cached files, in the app's own storage; set by ZongiApplication. */
    static String directory;

    /**
     * Volatile because these are set and read on different threads. Each is read once before a
     * call.
     */
    volatile AudioCacheHost.StatusListener statusListener;
    volatile DeleteListener deleteListener;

    private final Map<String, CacheItem> items;

    /**
     * Capacity 0 keeps nothing. The delete listener may be null.
     */
    AudioCacheMap(final int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // Insertion order, so the eldest entry is the first key added. Updating an existing key
        // does not move it.
        items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after a new item is added. With capacity 2, adding a third key evicts the
                // first. With capacity 0, as in EMPTY_MAP, the new item is evicted at once, so the
                // map stays empty.
                if (size() <= capacity) {
                    return false;
                }
                evict(eldest.getValue());
                return true;
            }
        };
    }

    private void evict(CacheItem item) {
        File file = new File(item.path);
        // A file that is already missing counts as deleted.
        boolean deleted = file.delete() || !file.exists();
        DeleteListener listener = deleteListener;
        if (listener != null) {
            listener.onDelete(item.key, item.path, deleted);
        }
    }

    /** The item of that key, added when missing. */
    private CacheItem item(String key) {
        // Callers hold the lock. Adding here may evict the eldest item.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    synchronized boolean hasEntry(String key) {
        return items.containsKey(key);
    }

    /** True when the map holds the key and its file is on disk. */
    synchronized boolean isTracked(String key) {
        CacheItem item = items.get(key);
        return item != null && item.flag;
    }

    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Never null. A missing key gives a new item that is not added, so changes to it are lost.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Not synchronized itself: getItem takes the lock, but the field is read after the lock is
     * released.
     */
    String getPath(String key) {
        return getItem(key).path;
    }

    String getName(String key) {
        return new File(getPath(key)).getName();
    }

    CacheItem.DownloadState getState(String key) {
        return getItem(key).state;
    }

    synchronized void setPath(String key, String path) {
        item(key).path = path;
    }

    synchronized void setFlag(String key, boolean flag) {
        item(key).flag = flag;
    }

    synchronized void setSize(String key, int size) {
        item(key).size = size;
    }

    void setState(String key, CacheItem.DownloadState state) {
        synchronized (this) {
            item(key).state = state;
        }
        // The listener runs after the lock is released.
        notifyStatus(key, state);
    }

    void setSizeAndState(String key, int size, CacheItem.DownloadState state) {
        synchronized (this) {
            CacheItem item = item(key);
            item.size = size;
            item.state = state;
        }
        notifyStatus(key, state);
    }

    private void notifyStatus(String key, CacheItem.DownloadState state) {
        AudioCacheHost.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    String getCacheDirectory() {
        return directory;
    }

    /** A new file in the cache directory for a download of that key. */
    String getTempPath(String key) {
        // The key's last path segment, with each character other than letters, digits, _, . and -
        // turned into _. For example, "x/a b.mp3" gives "a_b.mp3". The hex nanoTime prefix keeps
        // the names of separate downloads of one key apart.
        String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^\\w.-]", "_");
        return new File(directory, Long.toHexString(System.nanoTime()) + "-" + name).getPath();
    }

    /** Copies in the items of another map whose keys this map lacks. */
    void mergeFrom(AudioCacheMap other) {
        // The other map's items are copied under its own lock first, so the two locks are never
        // held together.
        for (CacheItem from : other.items()) {
            synchronized (this) {
                // Existing items win. A key found only in the other map is added, and that may
                // evict this map's eldest item.
                if (!items.containsKey(from.key)) {
                    CacheItem item = item(from.key);
                    item.path = from.path;
                    item.size = from.size;
                    item.flag = from.flag;
                    item.state = from.state;
                }
            }
        }
    }

    /**
     * A copy, so callers can iterate over it without holding the lock.
     */
    private synchronized List<CacheItem> items() {
        return new ArrayList<>(items.values());
    }

    /** Writes the items to the app's private file of that name. */
    void save(Context context, String filename) throws IOException {
        // Only the snapshot is written. Items changed after it is taken are not in this save.
        JSONArray json = new JSONArray();
        try {
            for (CacheItem item : items()) {
                json.put(new JSONObject().put("key", item.key).put("path", item.path)
                        .put("size", item.size).put("flag", item.flag).put("state", item.state.name()));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // MODE_PRIVATE without append replaces any earlier content of the file.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Reads the items of the app's private file of that name into this map. */
    void load(Context context, String filename) throws IOException {
        try (BufferedReader in = new BufferedReader(
                new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8))) {
            // The file is one line, because save writes the array without newlines. An empty file
            // gives the text "null", which is not an array and fails as unreadable.
            JSONArray json = new JSONArray(String.valueOf(in.readLine()));
            for (int i = 0; i < json.length(); i++) {
                JSONObject from = json.getJSONObject(i);
                // Items already read stay in this map when a later one fails.
                synchronized (this) {
                    CacheItem item = item(from.getString("key"));
                    item.path = from.getString("path");
                    item.size = from.getInt("size");
                    item.flag = from.getBoolean("flag");
                    // A state name that the enum lacks throws IllegalArgumentException, which is
                    // reported as an unreadable file.
                    item.state = CacheItem.DownloadState.valueOf(from.getString("state"));
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("unreadable audio cache file " + filename, e);
        }
    }
}
