/*
 * Tracks download state per key in a LinkedHashMap whose insertion order is the age order. Every
 * path that creates an entry goes through add, which evicts the oldest entries past size and
 * deletes their files from the external cache folder. Reads and setters lock on the map itself.
 * Setters on an unknown key create the entry as the newest. save writes the entries as a JSON
 * object, and load rebuilds a map from that JSON.
 */
package com.garvevik.punching;

import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's entries by key (the item's uri), oldest first. It keeps at most size entries:
 * past that the oldest is dropped and its file deleted.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String key, String path, boolean deleted);
    }

    /**
     * With size 0, add evicts each entry as soon as it is put, so this shared map always stays
     * empty even when setters are called on it.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * Both listeners are volatile and are read once into a local before the null check, so a
     * concurrent reassignment cannot turn into a null call.
     */
    volatile CacheStatusListener.StatusCallback statusListener;
    volatile DeleteListener deleteListener;

    /**
     * This is the cap on the number of entries, which add enforces. A capacity of 3 holding keys
     * a, b and c drops a, the first inserted, when d is added.
     */
    private final int size;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    public AudioCacheMap(int size, DeleteListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
    }

    public synchronized boolean hasItem(String key) {
        return key != null && items.containsKey(key);
    }

    /**
     * @return The entry, or {@link CacheItem#empty()} when key is not tracked.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    public void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            obtain(key).status = status;
        }
        // The listener runs after the lock is released, so a callback that calls back into this
        // map, or takes locks of its own, does not run while holding this map's monitor.
        CacheStatusListener.StatusCallback listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized void setCached(String key, boolean cached) {
        obtain(key).pinned = cached;
    }

    public synchronized boolean isCached(String key) {
        return getItem(key).pinned;
    }

    public synchronized String getFileName(String key) {
        String filename = getItem(key).filename;
        return filename != null ? filename : "";
    }

    public synchronized void setFileName(String key, String filename) {
        obtain(key).filename = filename;
    }

    /**
     * @return The full path of key's file, or "" when it has none.
     */
    public synchronized String getFilePath(String key) {
        // getFileName already maps a null name to "", so an unknown key or an entry without a file
        // gives "".
        String filename = getFileName(key);
        return filename.length() > 0 ? new File(getDirectory(), filename).getPath() : "";
    }

    /**
     * A new file name for key, keeping the extension of its uri.
     */
    public String createFileName(String key) {
        String name = key.substring(key.lastIndexOf('/') + 1);
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        int dot = name.lastIndexOf('.');
        String extension = dot >= 0 ? name.substring(dot) : "";
        return "audio_" + Integer.toHexString(key.hashCode()) + "_" + System.currentTimeMillis() + extension;
    }

    /**
     * The folder on external storage that holds the cached files.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/audio_cache").getPath();
    }

    /**
     * Adds the entries of other that this map lacks.
     */
    public void merge(AudioCacheMap other) {
        // The entries of other are copied under other's lock, and this map is locked only
        // afterwards. Both monitors are never held at once, so two maps merging into each other
        // cannot deadlock. The CacheItem objects themselves are shared, not copied.
        Map<String, CacheItem> copy;
        synchronized (other) {
            copy = new LinkedHashMap<String, CacheItem>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
                if (!items.containsKey(entry.getKey())) {
                    // Adding can evict this map's oldest entries and delete their files.
                    add(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    public synchronized void updateProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    public void updateProgressStatus(String key, int progress, CacheItem.Status status) {
        updateProgress(key, progress);
        setStatus(key, status);
    }

    /**
     * Callers hold the map's lock. A new item joins as the newest entry, which can evict the
     * oldest.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            add(key, item);
        }
        return item;
    }

    private void add(String key, CacheItem item) {
        items.put(key, item);
        while (items.size() > size) {
            Iterator<Map.Entry<String, CacheItem>> oldest = items.entrySet().iterator();
            Map.Entry<String, CacheItem> entry = oldest.next();
            oldest.remove();
            String filename = entry.getValue().filename;
            if (filename != null && filename.length() > 0) {
                File file = new File(getDirectory(), filename);
                // The result counts as deleted when the file is already gone or delete succeeds.
                // Only entries that have a file name are reported.
                boolean deleted = !file.exists() || file.delete();
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDeleted(entry.getKey(), file.getPath(), deleted);
                }
            }
        }
    }

    /**
     * Writes the entries to file as JSON.
     */
    void save(File file) throws IOException {
        // The JSON is built under the lock and written to disk after the lock is released.
        // FileOutputStream truncates the file, so each save replaces the whole file.
        JSONObject json = new JSONObject();
        try {
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    json.put(entry.getKey(), new JSONObject().put("pinned", item.pinned)
                            .put("status", item.status.name()).put("filename", item.filename)
                            .put("progress", item.progress));
                }
            }
        } catch (JSONException e) {
            throw new IOException("Unable to write " + file.getName(), e);
        }
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(json.toString().getBytes(UTF_8));
        } finally {
            out.close();
        }
    }

    /**
     * Reads a map that save wrote. A missing file throws FileNotFoundException.
     */
    static AudioCacheMap load(File file, int size) throws IOException {
        if (!file.exists()) {
            throw new FileNotFoundException(file.getPath());
        }
        String text = Playlist.FileHandler.readText(file);
        AudioCacheMap map = new AudioCacheMap(size, null);
        try {
            JSONObject json = new JSONObject(text);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject o = json.getJSONObject(key);
                CacheItem item = new CacheItem();
                item.pinned = o.getBoolean("pinned");
                item.status = CacheItem.Status.valueOf(o.getString("status"));
                // save leaves "filename" out when it is null, because org.json drops a null value,
                // so a missing filename is read back as null. A missing "progress" reads as 0.
                item.filename = o.optString("filename", null);
                item.progress = o.optInt("progress");
                map.add(key, item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Bad cache file " + file.getName(), e);
        }
        return map;
    }
}
