package com.garvevik.punching;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * An ordered list of tracks with a current index, and the modes that decide how playback moves
 * through it.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL }

    public enum SortOrder { MANUAL }

    /**
     * MANUAL is a user's move; TRACK_END is the player's move when a track has ended.
     */
    public enum AdvanceMode { MANUAL, TRACK_END }

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    public String id;
    public String title;
    public String folder;
    public String source;
    public String ownerClassName;
    public SortOrder sortOrder = SortOrder.MANUAL;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public long lastUpdated;
    public List<AudioItem> items = new ArrayList<AudioItem>();
    public Map<String, Integer> trackPositions = new HashMap<String, Integer>();
    public String options;
    public String filter;
    public String order;
    public String history;

    private int currentIndex = -1;

    Playlist() {
    }

    /**
     * Builds the playlist that handler has loaded.
     */
    Playlist(FileHandler handler, Context context) throws IOException {
        try {
            JSONObject json = handler.json;
            id = json.optString("id", null);
            title = json.optString("title", null);
            folder = json.optString("folder", null);
            source = json.optString("source", null);
            ownerClassName = json.optString("ownerClassName", null);
            sortOrder = SortOrder.valueOf(json.getString("sortOrder"));
            shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            lastUpdated = json.getLong("lastUpdated");
            options = json.optString("options", null);
            filter = json.optString("filter", null);
            order = json.optString("order", null);
            history = json.optString("history", null);
            JSONArray array = json.getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                AudioItem item = new AudioItem(o.optString("uri", null), o.optString("title", null),
                        o.optString("description", null), AudioItem.Type.valueOf(o.getString("type")));
                item.artist = o.optString("artist", null);
                item.album = o.optString("album", null);
                item.year = o.optString("year", null);
                items.add(item);
            }
            JSONObject positions = json.getJSONObject("trackPositions");
            for (Iterator<String> keys = positions.keys(); keys.hasNext(); ) {
                String key = keys.next();
                trackPositions.put(key, positions.getInt(key));
            }
            currentIndex = json.getInt("currentIndex");
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Bad playlist file", e);
        }
    }

    /**
     * True while the device has a connected network, so that the list can be expanded online.
     */
    static boolean isExpandable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /**
     * Playlists are shared with the player only on the main thread.
     */
    static void checkState() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Playlists are compared on the main thread only");
        }
    }

    static List<AudioItem> createTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
        List<AudioItem> tracks = new ArrayList<AudioItem>();
        for (int i = 0; i < files.length; i++) {
            tracks.add(new AudioItem(files[i], i < titles.length ? titles[i] : "",
                    i < descriptions.length ? descriptions[i] : "",
                    AudioItem.Type.parse(i < types.length ? types[i] : null)));
        }
        return tracks;
    }

    public int size() {
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getTrackUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return isValidIndex(currentIndex) ? currentIndex : -1;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == getCurrentIndex();
    }

    public AudioItem getCurrentItem() {
        return getItem(getCurrentIndex());
    }

    /**
     * Moves to the next track. A manual move wraps around. At a track's end the repeat mode
     * decides: ONE_TRACK stays, ALL_TRACKS wraps and OFF ends after the last track.
     * @return {@code false} when there is no next track.
     */
    public boolean next(AdvanceMode mode) {
        int size = size();
        if (size == 0) {
            return false;
        }
        int index = getCurrentIndex();
        if (mode == AdvanceMode.TRACK_END && index != -1) {
            if (repeatMode == RepeatMode.ONE_TRACK) {
                return true;
            }
            if (repeatMode == RepeatMode.OFF && index == size - 1) {
                return false;
            }
        }
        currentIndex = (index + 1) % size;
        return true;
    }

    /**
     * Moves to the previous track, wrapping from the first to the last.
     */
    public boolean previous() {
        int size = size();
        if (size == 0) {
            return false;
        }
        int index = getCurrentIndex();
        currentIndex = index <= 0 ? size - 1 : index - 1;
        return true;
    }

    /**
     * The same playlist, by id, whatever its version.
     */
    public boolean isSameAs(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    public static class Builder {

        public enum ManagerType { DEFAULT }

        public String id;
        public ManagerType managerType = ManagerType.DEFAULT;
        public SortOrder sortOrder = SortOrder.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        private List<AudioItem> tracks = new ArrayList<AudioItem>();

        public Builder(Context context) {
        }

        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            tracks = createTracks(files, titles, descriptions, types);
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.sortOrder = sortOrder;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            playlist.items = tracks;
            playlist.lastUpdated = System.currentTimeMillis();
            return playlist;
        }
    }

    /**
     * Loads and saves a playlist as JSON in the app's files dir.
     */
    public static class FileHandler {

        public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile State state = State.PENDING;
        /** The time the file was saved. */
        public long timestamp;

        private final Playlist playlist;
        private JSONObject json;

        /** A handler that loads. */
        public FileHandler() {
            this(null);
        }

        /** A handler that saves playlist. */
        public FileHandler(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public void load(Context context, String name) throws IOException {
            state = State.RUNNING;
            File file = context.getFileStreamPath(name);
            if (!file.exists()) {
                state = State.FAILED;
                throw new FileNotFoundException(file.getPath());
            }
            String text = readText(file);
            if (isCancelled()) {
                return;
            }
            try {
                json = new JSONObject(text);
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException("Bad playlist file " + name, e);
            }
            state = State.DONE;
        }

        /**
         * The whole of a UTF-8 text file.
         */
        static String readText(File file) throws IOException {
            byte[] data = new byte[(int) file.length()];
            InputStream in = new FileInputStream(file);
            try {
                int read = 0;
                while (read < data.length) {
                    int n = in.read(data, read, data.length - read);
                    if (n < 0) {
                        break;
                    }
                    read += n;
                }
            } finally {
                in.close();
            }
            return new String(data, 0, data.length, UTF_8);
        }

        public void save(Context context, String name) throws IOException {
            state = State.RUNNING;
            try {
                JSONObject o = new JSONObject();
                o.put("timestamp", System.currentTimeMillis());
                o.put("id", playlist.id);
                o.put("title", playlist.title);
                o.put("folder", playlist.folder);
                o.put("source", playlist.source);
                o.put("ownerClassName", playlist.ownerClassName);
                o.put("sortOrder", playlist.sortOrder.name());
                o.put("shuffleMode", playlist.shuffleMode.name());
                o.put("repeatMode", playlist.repeatMode.name());
                o.put("lastUpdated", playlist.lastUpdated);
                o.put("options", playlist.options);
                o.put("filter", playlist.filter);
                o.put("order", playlist.order);
                o.put("history", playlist.history);
                o.put("currentIndex", playlist.getCurrentIndex());
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year).put("type", item.type.name()));
                }
                o.put("items", array);
                o.put("trackPositions", new JSONObject(playlist.trackPositions));
                OutputStream out = new FileOutputStream(context.getFileStreamPath(name));
                try {
                    out.write(o.toString().getBytes(UTF_8));
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException("Unable to write playlist " + name, e);
            }
            state = State.DONE;
        }
    }

    /**
     * Builds a playlist's tracks from the track arrays.
     */
    public static class Expander {

        public enum State { PENDING, RUNNING, DONE, CANCELLED }

        public volatile State state = State.PENDING;
        public String options;
        public String filter;
        public String order;
        public String history;

        private final String id;
        private final String title;
        private List<AudioItem> tracks = new ArrayList<AudioItem>();

        public Expander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public Expander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (!isCancelled()) {
                state = State.RUNNING;
                tracks = createTracks(files, titles, descriptions, types);
                if (!isCancelled()) {
                    state = State.DONE;
                }
            }
            return this;
        }

        /**
         * @return The expanded playlist, or {@code null} once cancelled.
         */
        public Playlist toPlaylist() {
            if (isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.items = tracks;
            playlist.options = options;
            playlist.filter = filter;
            playlist.order = order;
            playlist.history = history;
            playlist.lastUpdated = System.currentTimeMillis();
            return playlist;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }
}
