/*
 * Drives the soundboard screen end to end under Robolectric, with AppHost standing in for the
 * system. Each test launches the screen, acts on its views, menus or lifecycle, and lets the host
 * settle. It then checks list rows, the SoundboardService player's state, toasts and saved files.
 * AppHost makes every sound last one second, and the timed repeat checks rely on that.
 */
package com.garvevik.punching;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Audio93278Test {

    /**
     * Prefix of the playlist manager's broadcast actions; the tests append PLAYLIST_LOADED or
     * PLAYLIST_EXPANDED.
     */
    private static final String MANAGER = "com.garvevik.punching.Audio93278.PlaylistManager.broadcast.";
    /**
     * The expected rows in list order; the indices 0, 1 and 2 used below refer to these.
     */
    private static final List<String> TITLES = Arrays.asList("Jab", "Hook", "Uppercut");

    private AppHost host;

    @Before
    public void setUp() {
        // A fresh host per test clears the app's static state, so nothing carries over between
        // tests.
        host = new AppHost();
    }

    private SoundboardService player() {
        // The host keeps one instance per service class, the same one the screen binds, so tests
        // read its state directly.
        return host.service(SoundboardService.class);
    }

    private static List<String> rows(Audio93278 screen) {
        List<String> titles = new ArrayList<>();
        AudioListAdapter adapter = (AudioListAdapter) screen.recyclerView.getAdapter();
        // Before an adapter is set, the list reads as empty rather than failing.
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            titles.add(adapter.getItem(i).title);
        }
        return titles;
    }

    private void click(Audio93278 screen, int id) {
        screen.findViewById(id).performClick();
        // Settling lets the services, broadcasts and main-loop messages triggered by the click
        // finish before the test asserts.
        host.settle();
    }

    private void tapRow(Audio93278 screen, int position) {
        screen.recyclerView.findViewHolderForAdapterPosition(position).itemView.performClick();
        host.settle();
    }

    private static Playlist playlistOf(Audio93278 screen) {
        // Reads the screen's private playlist by reflection; its cursor is separate from the
        // player's.
        return ReflectionHelpers.getField(screen, "playlist");
    }

    @Test
    public void startOnlineExpandsTheListSavesItAndLoadsItNextTime() {
        // Recording starts before launch so the manager's first answer is kept.
        List<Intent> results = host.record(MANAGER + "PLAYLIST_LOADED", MANAGER + "PLAYLIST_EXPANDED");
        ActivityController<Audio93278> first = host.launch(null);

        assertEquals("Punching Sounds", first.get().getSupportActionBar().getTitle());
        assertEquals(TITLES, rows(first.get()));
        // The first launch has no saved list, so the manager expands one and writes it to the
        // app's files.
        assertEquals(MANAGER + "PLAYLIST_EXPANDED", results.get(0).getAction());
        assertTrue(host.app.getFileStreamPath("Audio93278_playlist.json").exists());

        // Destroying the first screen and settling lets its services stop, so the second launch
        // finds the saved file and gets PLAYLIST_LOADED instead.
        first.pause().stop().destroy();
        host.settle();
        results.clear();
        Audio93278 second = host.launch(null).get();
        assertEquals(MANAGER + "PLAYLIST_LOADED", results.get(0).getAction());
        assertEquals(TITLES, rows(second));
    }

    @Test
    public void startOfflineBuildsTheListFromTheArrays() {
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the screen takes the offline path.
        shadowOf(cm).setActiveNetworkInfo(null);
        Audio93278 screen = host.launch(null).get();

        assertEquals(TITLES, rows(screen));
        // Offline, nothing is saved and the refresh item is left out of the menu.
        assertFalse(host.app.getFileStreamPath("Audio93278_playlist.json").exists());
        MenuBuilder menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        assertNull(menu.findItem(R.id.refresh));
    }

    @Test
    public void tappingARowPlaysItsSoundAndMarksTheRow() {
        Audio93278 screen = host.launch(null).get();
        // Position 1 is Hook; only its row ends up activated.
        tapRow(screen, 1);

        assertTrue(player().isPlaying());
        assertEquals("Hook", player().getCurrentItem().title);
        assertTrue(screen.recyclerView.findViewHolderForAdapterPosition(1).itemView.isActivated());
        assertFalse(screen.recyclerView.findViewHolderForAdapterPosition(0).itemView.isActivated());
    }

    @Test
    public void buttonsPlayPauseStopAndMoveThroughTheList() {
        Audio93278 screen = host.launch(null).get();
        click(screen, R.id.play);
        assertTrue(player().isPlaying());
        assertEquals("Jab", player().getCurrentItem().title);

        click(screen, R.id.pause);
        assertTrue(player().isPaused());
        click(screen, R.id.play);
        assertTrue(player().isPlaying());

        click(screen, R.id.next);
        assertEquals("Hook", player().getCurrentItem().title);
        // From Hook, two steps back wrap past Jab to the last row, Uppercut.
        click(screen, R.id.prev);
        click(screen, R.id.prev);
        assertEquals("Uppercut", player().getCurrentItem().title);

        click(screen, R.id.stop);
        assertTrue(player().isStopped());
    }

    @Test
    public void previousAndNextMoveOnlyTheLocalCursorWhileTheServiceHoldsAnotherList() {
        Audio93278 screen = host.launch(null).get();
        // A playlist with a different id stands for a list loaded elsewhere.
        Playlist.Builder builder = new Playlist.Builder(screen);
        builder.id = "another";
        Playlist another = builder.build();
        player().setPlaylist(another);

        // While the service holds that list, next and previous move only the screen's cursor:
        // previous from 0 wraps to 2, and the service's list and stopped state stay untouched.
        click(screen, R.id.next);
        assertEquals(0, playlistOf(screen).getCurrentIndex());
        click(screen, R.id.prev);
        assertEquals(2, playlistOf(screen).getCurrentIndex());
        assertSame(another, player().getPlaylist());
        assertTrue(player().isStopped());
    }

    @Test
    public void previousAndNextWithoutAPlaylistShowAToast() {
        // Online, the list is not there until the playlist manager has answered.
        Audio93278 screen = Robolectric.buildActivity(Audio93278.class).setup().get();
        screen.findViewById(R.id.next).performClick();
        assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void repeatIndicatorAndMenuSetTheModeThatTheServiceFollows() {
        Audio93278 screen = host.launch(null).get();
        // Each tap moves to the next mode, one track, then all tracks, then off, and each change
        // shows a toast.
        click(screen, R.id.indicator_repeat);
        assertEquals("Repeating the current sound", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());

        tapRow(screen, 2);
        // 1.5 s covers more than one run of the one-second sound, yet Uppercut is still current
        // because one-track mode repeats it.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(player().isPlaying());
        assertEquals("Uppercut", player().getCurrentItem().title);

        click(screen, R.id.indicator_repeat);
        assertEquals("Repeating all sounds", ShadowToast.getTextOfLatestToast());
        // In all-tracks mode Uppercut, the last row, ends within a second and playback wraps to
        // Jab.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("Jab", player().getCurrentItem().title);

        click(screen, R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        // Off is saved as the text OFF under REPEAT_MODE in that preference file.
        assertEquals("OFF", screen.getSharedPreferences("com.garvevik.punching.SoundBoardActivity", 0)
                .getString("REPEAT_MODE", null));

        MenuBuilder menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_all));
        // The check mark is read after onPrepareOptionsMenu, once the menu reflects the mode just
        // chosen.
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
    }

    @Test
    public void optionsMenuStopsGoesToTheCurrentTrackAndRefreshes() {
        Audio93278 screen = host.launch(null).get();
        MenuBuilder menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        // The menu built at launch has no share item.
        assertNull(menu.findItem(R.id.share));

        tapRow(screen, 0);
        screen.onOptionsItemSelected(menu.findItem(R.id.stop));
        host.settle();
        assertTrue(player().isStopped());

        screen.onOptionsItemSelected(menu.findItem(R.id.goto_current_track));
        // After stopping there is no current track to go to.
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());

        List<Intent> expanded = host.record(MANAGER + "PLAYLIST_EXPANDED");
        screen.onOptionsItemSelected(menu.findItem(R.id.refresh));
        // While refreshing, the refresh item shows a progress bar; it is cleared after the single
        // PLAYLIST_EXPANDED broadcast, and the rows stay the same.
        assertTrue(menu.findItem(R.id.refresh).getActionView() instanceof ProgressBar);
        host.settle();
        assertEquals(1, expanded.size());
        assertNull(menu.findItem(R.id.refresh).getActionView());
        assertEquals(TITLES, rows(screen));
    }

    @Test
    public void contextGroupsPlayPauseAndStopTheCurrentTrack() {
        Audio93278 screen = host.launch(null).get();
        // The first argument is the menu group, the second the row index; group 14 on row 2 makes
        // Uppercut current.
        screen.onContextItemSelected(AppHost.contextItem(14, 2));
        host.settle();
        assertEquals("Uppercut", player().getCurrentItem().title);

        // Group 16 leaves the player playing after its first call and paused after its second;
        // group 15 then makes it play again and group 17 stops it.
        screen.onContextItemSelected(AppHost.contextItem(16, 0));
        host.settle();
        assertTrue(player().isPlaying());
        screen.onContextItemSelected(AppHost.contextItem(16, 2));
        host.settle();
        assertTrue(player().isPaused());
        screen.onContextItemSelected(AppHost.contextItem(15, 2));
        host.settle();
        assertTrue(player().isPlaying());
        screen.onContextItemSelected(AppHost.contextItem(17, 2));
        host.settle();
        assertTrue(player().isStopped());
    }

    @Test
    public void theLaunchIntentsAutoPlayTrackPlays() {
        // The AutoPlayTrack extra is a row index; 1 is Hook, which is playing once the launch
        // settles.
        host.launch(new Intent().putExtra("AutoPlayTrack", 1));
        assertTrue(player().isPlaying());
        assertEquals("Hook", player().getCurrentItem().title);
    }

    @Test
    public void leavingTheScreenStopsPlaybackButARotationDoesNot() {
        ActivityController<Audio93278> controller = host.launch(null);
        tapRow(controller.get(), 0);

        WindowManager wm = (WindowManager) host.app.getSystemService(Context.WINDOW_SERVICE);
        // Recreating after a rotation keeps playback going; pausing the screen afterwards stops
        // it.
        shadowOf(wm.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        controller.recreate();
        host.settle();
        assertTrue(player().isPlaying());

        controller.pause();
        host.settle();
        assertTrue(player().isStopped());
    }

    @Test
    @Config(qualifiers = "w320dp-h380dp")
    public void theListKeepsItsScrollPositionAcrossRecreation() {
        ActivityController<Audio93278> controller = host.launch(null);
        controller.get().layoutManager.scrollToPositionWithOffset(2, 0);
        // Idling 100 ms lets the layout pass apply the scroll before it is read.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(2, controller.get().layoutManager.findFirstCompletelyVisibleItemPosition());

        controller.recreate();
        host.settle();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(2, controller.get().layoutManager.findFirstCompletelyVisibleItemPosition());
    }

    @Test
    public void aPlaybackErrorShowsInTheTitleLineAndSurvivesRecreation() {
        ActivityController<Audio93278> controller = host.launch(null);
        // The device's player can't read this sound.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> null);
        tapRow(controller.get(), 0);
        TextView title = controller.get().findViewById(R.id.track_title);
        assertEquals("Unable to play Jab", title.getText().toString());

        // The error text must be restored by the recreated screen, not only set once.
        controller.recreate();
        host.settle();
        title = controller.get().findViewById(R.id.track_title);
        assertEquals("Unable to play Jab", title.getText().toString());
    }
}
