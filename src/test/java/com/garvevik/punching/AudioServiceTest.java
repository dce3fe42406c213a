/*
 * Tests how the playback service handles PLAY, PAUSE and STOP intents under Robolectric, moving
 * the main looper's clock forward so tracks can play out. setUp creates the service through the
 * app host and gives it a two-track asset playlist with id "sounds": Jab, then Hook. send starts
 * an action intent carrying a track index and settles. play advances the looper clock by the given
 * time.
 */
package com.garvevik.punching;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private AppHost host;
    private AudioService player;

    @Before
    public void setUp() {
        host = new AppHost();
        player = host.service(AudioService.class);
        Playlist.Builder builder = new Playlist.Builder(host.app);
        builder.id = "sounds";
        builder.setTracks(new String[]{"jab.wav", "hook.wav"}, new String[]{"Jab", "Hook"},
                new String[]{"", ""}, new String[]{"ASSET", "ASSET"});
        player.setPlaylist(builder.build());
    }

    private void send(String action, int index) {
        host.app.startService(new Intent("com.garvevik.punching.audio.action." + action, null, host.app, AudioService.class)
                .putExtra("com.garvevik.punching.extra.TRACK_INDEX", index));
        host.settle();
    }

    private void play(Duration time) {
        shadowOf(getMainLooper()).idleFor(time);
    }

    @Test
    public void withRepeatOffATrackEndStopsUnlessPlaybackContinuesToTheLastTrack() {
        send("PLAY", 0);
        // 1000 ms is expected to reach past the end of a track. With continue playback off, the
        // single track then ends in the stopped state.
        play(Duration.ofMillis(1000));
        assertTrue(player.isStopped());

        // With continue playback on, the end of Jab moves on to Hook. The end of Hook, the last
        // track, stops playback and leaves "No track".
        player.setContinuePlayback(true);
        send("PLAY", 0);
        play(Duration.ofMillis(1000));
        assertTrue(player.isPlaying());
        assertEquals("Hook", player.getCurrentItem().title);
        play(Duration.ofMillis(1000));
        assertTrue(player.isStopped());
        assertEquals("No track", player.getNowPlayingText());
    }

    @Test
    public void pauseKeepsThePositionAndPlayResumesThePausedTrack() {
        // Index -1 still starts a track, and the assertion shows it is the first one, Jab.
        send("PLAY", -1);
        assertEquals("Jab", player.getCurrentItem().title);
        play(Duration.ofMillis(400));
        send("PAUSE", 0);
        // Pausing after 400 ms stores that position under the track's uri, "jab.wav".
        assertEquals(Integer.valueOf(400), player.getTrackPositions().get("jab.wav"));

        // PLAY on the paused track resumes at 400 instead of 0. STOP then resets the position to
        // -1.
        send("PLAY", 0);
        assertTrue(player.isPlaying());
        assertEquals(400, player.getPosition());
        send("STOP", 0);
        assertEquals(-1, player.getPosition());
    }

    @Test
    public void aPlayForAnotherPlaylistWaitsUntilTheManagerHasExpandedIt() {
        // The playlist id differs from the service's current "sounds" list, so the play is
        // expected to wait rather than start.
        host.app.startService(new Intent("com.garvevik.punching.audio.action.PLAY", null, host.app, AudioService.class)
                .putExtra("com.garvevik.punching.extra.TRACK_INDEX", 1)
                .putExtra("com.garvevik.punching.extra.PLAYLIST_ID", "Audio93278/playlist_0"));
        host.settle();
        assertFalse(player.isPlaying());

        // The screen's first start has the manager expand that playlist.
        host.launch(null);
        assertTrue(player.isPlaying());
        assertEquals("Hook", player.getCurrentItem().title);
    }
}
