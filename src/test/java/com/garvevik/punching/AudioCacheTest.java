/*
 * Tests the audio cache service end to end under Robolectric against a local HTTP server that
 * serves a WAV asset, an HTML page and a WAV that stalls halfway. setUp starts that server, marks
 * external storage as mounted, builds the app host and saves a playlist whose entries 3 to 5 point
 * at the three server paths. Most tests then launch the screen, pick context entries by group and
 * track index, let the host settle, and check the cache map, the files on disk and the recorded
 * broadcasts. The slowRest latch links the slow handler with the cancel test, and tearDown
 * releases it before stopping the server. The last test drives AudioCacheMap directly: eviction,
 * merging, saving and loading.
 */
package com.garvevik.punching;

import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * Indices into the track arrays saved in setUp: 3 is the served WAV, 4 the HTML page and 5 the
     * stalling WAV.
     */
    private static final int REMOTE = 3;
    private static final int HTML = 4;
    private static final int SLOW = 5;

    /**
     * The bytes that the /punch.wav handler sends. The path is relative to the working directory,
     * and the first test compares the downloaded file against these bytes.
     */
    private final byte[] sound = readAsset("jab.wav");
    /**
     * Holds back the second half of /slow.wav until it is counted down. The cancel test counts it
     * down only after its cancel has gone through, and tearDown counts it down as well.
     */
    private final CountDownLatch slowRest = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private AppHost host;
    private Audio93278 screen;

    private static byte[] readAsset(String name) {
        try {
            return Files.readAllBytes(Paths.get("src/main/assets", name));
        } catch (IOException e) {
            // An unreadable asset fails the test as soon as the test instance is built, instead of
            // leaving the sound as null.
            throw new AssertionError(e);
        }
    }

    /** A small web server on this machine that serves a sound, an HTML page and a slow sound. */
    private void serve() throws IOException {
        // Port 0 lets the system choose a free port. base is built afterwards from the port the
        // server actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/punch.wav", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
            // The declared length matches the body, so the client receives exactly the asset
            // bytes.
            exchange.sendResponseHeaders(200, sound.length);
            exchange.getResponseBody().write(sound);
            exchange.close();
        });
        server.createContext("/page.html", exchange -> {
            // A 200 answer with an HTML type and body. The HTML test expects the cache to end this
            // in ERROR and store no file.
            byte[] page = "<html><body>Not found</body></html>".getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.createContext("/slow.wav", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
            // Declares 2 × 16384 = 32768 bytes but sends only the first 16384 before waiting. The
            // download therefore stays partway done while the latch is held.
            exchange.sendResponseHeaders(200, 2 * 16384);
            OutputStream out = exchange.getResponseBody();
            try {
                out.write(new byte[16384]);
                // The flush pushes the first half to the client before the handler blocks.
                out.flush();
                // The wait gives up after at most five seconds even if the latch is never counted
                // down, and the rest is written then.
                slowRest.await(5, TimeUnit.SECONDS);
                out.write(new byte[16384]);
            } catch (InterruptedException | IOException e) {
                // The client has gone.
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Before
    public void setUp() throws IOException {
        serve();
        // This is set before the host is built, so storage reads as mounted from the start.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new AppHost();
        // The saved playlist holds the three sounds and, after them, remote files.
        Playlist.Builder builder = new Playlist.Builder(host.app);
        // The tests choose rows by the indices of this saved playlist, so they expect the launched
        // screen to show it.
        builder.id = "Audio93278/playlist_0";
        builder.setTracks(
                new String[]{"jab.wav", "hook.wav", "uppercut.wav", base + "/punch.wav", base + "/page.html", base + "/slow.wav"},
                new String[]{"Jab", "Hook", "Uppercut", "Remote punch", "Page", "Slow punch"},
                new String[]{"", "", "", "", "", ""},
                new String[]{"ASSET", "ASSET", "ASSET", "REMOTE", "REMOTE", "REMOTE"});
        new Playlist.FileHandler(builder.build()).save(host.app, "Audio93278_playlist.json");
    }

    @After
    public void tearDown() {
        // Frees a handler thread still parked on the latch before the server is stopped with no
        // grace delay.
        slowRest.countDown();
        server.stop(0);
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    /**
     * Selects the context entry of the given group for a track index, then lets the host settle
     * before the caller checks the outcome.
     */
    private void choose(int group, int index) {
        screen.onContextItemSelected(AppHost.contextItem(group, index));
        host.settle();
    }

    private String remote() {
        return base + "/punch.wav";
    }

    @Test
    public void cacheDownloadsTheFileAndSaveCacheAndLoadCacheWriteAndReadTheEntries() {
        screen = host.launch(null).get();
        List<Intent> downloaded = host.record("com.garvevik.punching.AudioCache.broadcast.DOWNLOADED");
        // The assertions below show that group 12 on the remote row downloads the file.
        choose(12, REMOTE);

        assertEquals(CacheItem.Status.DOWNLOADED, cache().cache.getStatus(remote()));
        assertArrayEquals(sound, readFile(cache().getFilePath(remote())));
        assertEquals(remote(), downloaded.get(0).getStringExtra("com.garvevik.punching.extra.FROM_URI"));
        // The cache file already exists after the download. It is deleted so that the SAVE_CACHE
        // action below must write it again.
        assertTrue(host.app.getFileStreamPath("audio_cache.dat").exists());
        host.app.getFileStreamPath("audio_cache.dat").delete();
        host.app.startService(new Intent("com.garvevik.punching.AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class));
        host.settle();
        assertTrue(host.app.getFileStreamPath("audio_cache.dat").exists());

        AudioCacheMap before = cache().cache;
        // After registerCache, the LOAD_CACHE action is expected to put a new map object in place.
        // assertNotSame checks this against the map held before.
        AudioCacheService.registerCache("audio_cache.dat", null);
        host.app.startService(new Intent("com.garvevik.punching.AudioCache.action.LOAD_CACHE", null, host.app, AudioCacheService.class)
                .putExtra("com.garvevik.punching.extra.FILENAME", "audio_cache.dat"));
        host.settle();
        assertNotSame(before, cache().cache);
        assertTrue(cache().cache.isCached(remote()));

        // The file is on disk already: nothing is downloaded and the notification goes.
        choose(12, REMOTE);
        assertEquals(CacheItem.Status.READY, cache().cache.getStatus(remote()));
        assertTrue(shadowOf(cache()).isForegroundStopped());
    }

    @Test
    public void cacheAndPlayDownloadsThenPlaysTheCachedFile() {
        screen = host.launch(null).get();
        choose(11, REMOTE);

        AudioService player = host.service(AudioService.class);
        assertTrue(player.isPlaying());
        assertEquals(remote(), player.getCurrentItem().uri);
        assertFalse(player.isStreaming());
    }

    @Test
    public void cancelStopsADownloadUnderWay() {
        screen = host.launch(null).get();
        String slow = base + "/slow.wav";
        screen.onContextItemSelected(AppHost.contextItem(12, SLOW));
        // Waits until the download is under way. At that point the slow handler has sent its first
        // half and is stalled.
        host.runUntil(() -> cache().cache.getStatus(slow) == CacheItem.Status.DOWNLOADING);
        String path = cache().getFilePath(slow);

        // Group 13 on the same row is the cancel entry.
        screen.onContextItemSelected(AppHost.contextItem(13, SLOW));
        // The cancel reaches the downloader while the rest of the file is still to come.
        host.runUntil(() -> shadowOf(host.app).peekNextStartedService() == null);
        // The rest of the body is released only now. The entry must end up CANCELLED, and the
        // partial file at the path taken earlier must be gone.
        slowRest.countDown();
        host.settle();
        assertEquals(CacheItem.Status.CANCELLED, cache().cache.getStatus(slow));
        assertFalse(new File(path).exists());
    }

    @Test
    public void deleteRemovesTheCachedFileAndClearResetsTheEntry() {
        screen = host.launch(null).get();
        choose(12, REMOTE);
        // The path is taken while the file still exists, because the delete is then checked on
        // disk.
        String path = cache().getFilePath(remote());

        // Group 19 deletes the file. The test waits for the file to vanish, then settles so the
        // cache entry catches up.
        choose(19, REMOTE);
        host.runUntil(() -> !new File(path).exists());
        host.settle();
        assertFalse(cache().isCached(remote()));

        // Group 18 resets the entry to NONE.
        choose(18, REMOTE);
        assertEquals(CacheItem.Status.NONE, cache().cache.getStatus(remote()));
    }

    @Test
    public void anHtmlAnswerEndsInAnErrorAndNoCachedFile() {
        screen = host.launch(null).get();
        List<Intent> errors = host.record("com.garvevik.punching.FileDownloader.broadcast.ERROR");
        choose(12, HTML);

        // Exactly one ERROR broadcast from the downloader is expected for the HTML answer.
        assertEquals(1, errors.size());
        assertEquals(CacheItem.Status.ERROR, cache().cache.getStatus(base + "/page.html"));
        assertFalse(new File(cache().getFilePath(base + "/page.html")).exists());
    }

    @Test
    public void theScreensOwnCacheFileIsMergedAndDeleted() throws IOException {
        // A map of capacity 10 is written under the screen's own cache file name before launch.
        // Launching is expected to merge its entry into the service map and delete the file.
        AudioCacheMap own = new AudioCacheMap(10, null);
        own.setStatus("http://example.invalid/old.wav", CacheItem.Status.QUEUED);
        own.save(host.app.getFileStreamPath("Audio93278_cache.dat"));

        screen = host.launch(null).get();
        host.runUntil(() -> !host.app.getFileStreamPath("Audio93278_cache.dat").exists());
        assertTrue(cache().cache.hasItem("http://example.invalid/old.wav"));
    }

    @Test
    public void theMapKeepsItsSizeMergesWhatItLacksAndSavesAndLoads() throws IOException {
        final List<String> deleted = new ArrayList<>();
        // Capacity 2. The listener records each evicted key and appends " failed" when the third
        // argument is false, so a delete that worked shows as the bare key.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, ok) -> deleted.add(key + (ok ? "" : " failed")));
        File dir = new File(map.getDirectory());
        dir.mkdirs();
        // Three keys go into a map of two. Adding "c" evicts the oldest key, "a". Its file was
        // created on the loop's first pass, so its delete succeeds and the listener logs just "a".
        for (String key : Arrays.asList("a", "b", "c")) {
            map.setFileName(key, key + ".wav");
            new File(dir, key + ".wav").createNewFile();
        }
        assertEquals(Arrays.asList("a"), deleted);
        assertFalse(new File(dir, "a.wav").exists());
        assertFalse(map.hasItem("a"));

        map.setStatus("b", CacheItem.Status.DOWNLOADED);
        map.setCached("b", true);
        // other already holds b as ERROR and d as QUEUED. The merge keeps other's own entry for b
        // and adds only what other lacks, such as c with its file name.
        AudioCacheMap other = new AudioCacheMap(5, null);
        other.setStatus("b", CacheItem.Status.ERROR);
        other.setStatus("d", CacheItem.Status.QUEUED);
        other.merge(map);
        assertEquals(CacheItem.Status.ERROR, other.getStatus("b"));
        assertEquals("c.wav", other.getFileName("c"));

        File file = host.app.getFileStreamPath("map.dat");
        map.save(file);
        // The saved map holds b and c, which fits the capacity of 2 it is loaded with. The cached
        // flag, status and path are expected to survive the round trip.
        AudioCacheMap loaded = AudioCacheMap.load(file, 2);
        assertTrue(loaded.isCached("b"));
        assertEquals(CacheItem.Status.DOWNLOADED, loaded.getStatus("b"));
        assertEquals(map.getFilePath("c"), loaded.getFilePath("c"));
    }

    private static byte[] readFile(String path) {
        try {
            return Files.readAllBytes(Paths.get(path));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
