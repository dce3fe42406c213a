/*
 * Tests Playlist navigation and its save/load round trip directly. It then drives the playlist
 * manager service with LOAD, SAVE and CANCEL intents and reads its answers from recorded
 * broadcasts. playlist builds an asset-only list, using the file names for all three text arrays.
 * manager starts the service with an optional file name and a maximum age. saveAged writes a saved
 * file and then rewrites its "timestamp", so the save time lies the given number of milliseconds
 * in the past, or in the future for a negative age.
 */
package com.garvevik.punching;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static final String PREFIX = "com.garvevik.punching.Audio93278.PlaylistManager.";
    private static final String EXTRA = "com.garvevik.punching.PlaylistManager.extra.";
    /**
     * 24 × 60 × 60 × 1000 = 86400000 ms, which is one day.
     */
    private static final long DAY = 86400000L;

    private AppHost host;

    @Before
    public void setUp() {
        host = new AppHost();
    }

    private Playlist playlist(String... files) {
        Playlist.Builder builder = new Playlist.Builder(host.app);
        builder.id = "Audio93278/playlist_0";
        String[] types = new String[files.length];
        java.util.Arrays.fill(types, "ASSET");
        builder.setTracks(files, files, files, types);
        return builder.build();
    }

    private void manager(String action, String filename, long maxAge) {
        Intent intent = new Intent(PREFIX + "action." + action, null, host.app, Audio93278_PlaylistManager.class);
        if (filename != null) {
            intent.putExtra(EXTRA + "FILENAME", filename);
        }
        // The maximum age is sent with every action. The stale test shows that 0 turns the age
        // check off.
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        host.app.startService(intent);
    }

    /** Saves a playlist file whose save time lies that far back. */
    private void saveAged(long age) throws Exception {
        new Playlist.FileHandler(playlist("jab.wav")).save(host.app, "list.json");
        File file = host.app.getFileStreamPath("list.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // now − age: for age = DAY + 3600000 the stamp lies 25 hours back, and for age = −3600000
        // it lies one hour ahead.
        json.put("timestamp", System.currentTimeMillis() - age);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void manualMovesWrapAndATrackEndFollowsTheRepeatMode() {
        Playlist list = playlist("a", "b", "c");
        // The current index starts at -1, meaning no track. The first manual next goes to 0.
        assertEquals(-1, list.getCurrentIndex());
        list.next(Playlist.AdvanceMode.MANUAL);
        assertEquals(0, list.getCurrentIndex());
        // previous from 0 wraps to the last index, 2, and a manual next from 2 wraps back to 0.
        list.previous();
        assertEquals(2, list.getCurrentIndex());
        list.next(Playlist.AdvanceMode.MANUAL);
        assertEquals(0, list.getCurrentIndex());

        list.setCurrentIndex(2);
        // On the last track with the default repeat mode, a track end returns false and leaves the
        // index unchanged.
        assertFalse(list.next(Playlist.AdvanceMode.TRACK_END));
        assertEquals(2, list.getCurrentIndex());
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK returns true and stays on 2. ALL_TRACKS, below, returns true and wraps to 0.
        assertTrue(list.next(Playlist.AdvanceMode.TRACK_END));
        assertEquals(2, list.getCurrentIndex());
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(list.next(Playlist.AdvanceMode.TRACK_END));
        assertEquals(0, list.getCurrentIndex());

        // An empty playlist cannot advance. An index past the end, 3 in a list of three, gives
        // null.
        assertFalse(playlist().next(Playlist.AdvanceMode.MANUAL));
        assertEquals(null, list.getItem(3));
    }

    @Test
    public void aSavedPlaylistLoadsBackWhole() throws Exception {
        Playlist list = playlist("a.wav", "b.wav");
        list.title = "Punches";
        list.folder = "sounds";
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.items.get(1).artist = "The Boxer";
        list.setCurrentIndex(1);
        list.trackPositions.put("b.wav", 420);
        new Playlist.FileHandler(list).save(host.app, "list.json");

        // The loader starts without a playlist and is filled by load, then turned into a Playlist.
        // Each field is compared with the original, including current index 1 and position 420 for
        // "b.wav".
        Playlist.FileHandler loader = new Playlist.FileHandler();
        loader.load(host.app, "list.json");
        Playlist loaded = new Playlist(loader, host.app);
        assertEquals(list.id, loaded.id);
        assertEquals("Punches", loaded.title);
        assertEquals("sounds", loaded.folder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(list.lastUpdated, loaded.lastUpdated);
        assertEquals(list.items, loaded.items);
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(Integer.valueOf(420), loaded.trackPositions.get("b.wav"));
        assertTrue(loaded.isSameAs(list));
    }

    @Test
    public void aDayOldOrFuturePlaylistIsStaleUnlessAgeIsNotChecked() throws Exception {
        // Both actions are recorded into one list in arrival order, so answers.get(n) is the reply
        // to the nth request.
        List<Intent> answers = host.record(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
        // Saved 25 hours ago and checked against a one-day maximum: STALE.
        saveAged(DAY + 3600000L);
        manager("LOAD", "list.json", DAY);
        host.settle();
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", answers.get(0).getAction());
        assertEquals("STALE", answers.get(0).getStringExtra(EXTRA + "STATUS"));

        // The same file loads when the maximum age is 0.
        manager("LOAD", "list.json", 0);
        host.settle();
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", answers.get(1).getAction());

        // A save time one hour in the future also counts as STALE.
        saveAged(-3600000L);
        manager("LOAD", "list.json", DAY);
        host.settle();
        assertEquals("STALE", answers.get(2).getStringExtra(EXTRA + "STATUS"));

        // One hour old is within the day, so the file loads.
        saveAged(3600000L);
        manager("LOAD", "list.json", DAY);
        host.settle();
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", answers.get(3).getAction());

        // A file that does not exist gives NOT_FOUND.
        manager("LOAD", "none.json", DAY);
        host.settle();
        assertEquals("NOT_FOUND", answers.get(4).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelStopsALoadAndSavingNeedsAPlaylistAndAName() throws Exception {
        List<Intent> answers = host.record(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.ERROR");
        // The cancel and the load are both started before the host settles, cancel first. The test
        // expects a single answer, with CANCELLED_LOADING status.
        saveAged(0);
        manager("CANCEL", null, 0);
        manager("LOAD", "list.json", 0);
        host.settle();
        assertEquals(1, answers.size());
        assertEquals("CANCELLED_LOADING", answers.get(0).getStringExtra(EXTRA + "STATUS"));

        // With no playlist loaded, SAVE answers ERROR_SAVING.
        manager("SAVE", "saved.json", 0);
        host.settle();
        assertEquals("ERROR_SAVING", answers.get(1).getStringExtra(EXTRA + "STATUS"));

        // With a playlist set but no file name, SAVE still fails, and readStatus returns the same
        // ERROR_SAVING afterwards.
        Audio93278_PlaylistManager.setLoadedPlaylist(playlist("jab.wav"));
        manager("SAVE", null, 0);
        host.settle();
        assertEquals("ERROR_SAVING", answers.get(2).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_SAVING, Audio93278_PlaylistManager.readStatus(host.app));
    }
}
