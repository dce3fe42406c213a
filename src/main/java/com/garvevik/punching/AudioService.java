/*
 * Plays one playlist at a time, moving between STOPPED, PREPARING, PLAYING and PAUSED. Each state
 * change, track switch, saved position and error is reported as a local broadcast. Start intents
 * carry play, pause, stop, previous and next actions. A play for a playlist not held here is
 * recorded as pending, the supplied load intent is fired, and the track plays once the static
 * hooks hand the loaded playlist over. Assets come from the app's assets; remote items come from
 * the audio cache when their file exists and are streamed otherwise.
 */
package com.garvevik.punching;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Plays the tracks of a playlist with the device's media player, driven by intents and by the
 * screens that bind it. Every change is reported as a local broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * PREPARING spans the time from prepareAsync to onPrepared. isPlaying counts it as playing,
     * while getPosition treats it as having no position.
     */
    private enum State { STOPPED, PREPARING, PLAYING, PAUSED }

    /**
     * Running services, told when the playlist manager has loaded or expanded a playlist.
     */
    private static final Set<AudioService> runningServices = new CopyOnWriteArraySet<AudioService>();

    /**
     * This value is only sent out as PLAYER_TYPE in STATE_CHANGED broadcasts.
     */
    public int playerMode;

    /**
     * Tied to the main looper, so work posted from the playlist manager's thread runs on the same
     * thread as the player callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private State state = State.STOPPED;
    private Playlist playlist;
    private AudioItem currentItem;
    private boolean streaming;
    private boolean continuePlayback;
    /**
     * This value applies only while no playlist is held, because getRepeatMode prefers the
     * playlist's own mode. setRepeatMode updates both.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /**
     * Maps each uri to a position in milliseconds. keepPosition stores it on pause or release, and
     * onCompletion removes it once a track has finished.
     */
    private Map<String, Integer> trackPositions = new HashMap<String, Integer>();
    /**
     * These are set by a play intent for another playlist and consumed in handPlaylist.
     * pendingTrackIndex -1 means the first track.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;

    static void onPlaylistLoaded(Playlist playlist) {
        handPlaylist(playlist);
    }

    static void onPlaylistExpanded(Playlist playlist) {
        handPlaylist(playlist);
    }

    /**
     * A service waiting for this playlist takes it and plays its pending track. Called from the
     * playlist manager's thread, so the work is posted to the main thread.
     */
    private static void handPlaylist(final Playlist loaded) {
        // Every running service gets the post, but only the one waiting for this playlist's id
        // takes it; the others ignore it. The copy-on-write set lets the loop run on another
        // thread while services add or remove themselves.
        for (final AudioService service : runningServices) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (loaded != null && loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                        // The pending id is cleared first, so a second delivery of the same
                        // playlist does not restart playback.
                        service.pendingPlaylistId = null;
                        service.setPlaylist(loaded);
                        service.play(service.pendingTrackIndex);
                    }
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // The service stays in the set from creation until onDestroy, so only live services
        // receive handed-over playlists.
        runningServices.add(this);
    }

    @Override
    public void onDestroy() {
        runningServices.remove(this);
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            int index = intent.getIntExtra("com.garvevik.punching.extra.TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra("com.garvevik.punching.extra.PLAYLIST_ID");
            // Example: when this service holds playlist "a" and the intent names "b", "b" becomes
            // pending and the load intent is sent. An intent without PLAYLIST_ID plays the index
            // in the playlist already held.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Not the playlist held here: have it loaded, and play once it is handed over.
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                PendingIntent loadIntent = intent.getParcelableExtra("com.garvevik.punching.extra.PLAYLIST_LOAD_INTENT");
                try {
                    if (loadIntent != null) {
                        loadIntent.send();
                    }
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent clears the pending id, so a later load of that
                    // playlist does not start playback.
                    pendingPlaylistId = null;
                }
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            // previous and next move the playlist's cursor, and play is called only when the move
            // succeeded. next is told MANUAL here and TRACK_END in onCompletion.
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceMode.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }
        // START_NOT_STICKY keeps the system from recreating the service with a null intent after
        // it is killed.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return "com.garvevik.punching.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.garvevik.punching.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.garvevik.punching.audio.action.STOP";
    }

    public String getPreviousAction() {
        return "com.garvevik.punching.audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return "com.garvevik.punching.audio.action.NEXT";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setContinuePlayback(boolean continuePlayback) {
        this.continuePlayback = continuePlayback;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Map<String, Integer> getTrackPositions() {
        return trackPositions;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean hasNowPlaying() {
        return currentItem != null && state != State.STOPPED;
    }

    public String getNowPlayingText() {
        return hasNowPlaying() ? currentItem.title : getString(R.string.no_track);
    }

    /**
     * @return The position in milliseconds, or -1 when no track is loaded.
     */
    public int getPosition() {
        // In STOPPED and PREPARING this returns -1, so keepPosition records nothing for a track
        // that never started.
        return player != null && (state == State.PLAYING || state == State.PAUSED) ? player.getCurrentPosition() : -1;
    }

    public boolean isPlaying() {
        return state == State.PLAYING || state == State.PREPARING;
    }

    public boolean isPaused() {
        return state == State.PAUSED;
    }

    public boolean isStopped() {
        return state == State.STOPPED;
    }

    public boolean isStreaming() {
        // True only for a remote item without a cached file that is preparing or playing.
        return streaming && isPlaying();
    }

    /**
     * Plays the track at index (-1: the first). The paused track resumes.
     */
    void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (index < 0) {
            index = 0;
        }
        // Resuming needs the same index and the same uri. If the playlist changed at that index
        // while paused, the new item is started from the beginning instead. Example: paused at 2,
        // play(2) resumes; play(3) starts track 3.
        if (state == State.PAUSED && player != null && index == playlist.getCurrentIndex()
                && AudioItem.isSame(currentItem, playlist.getItem(index))) {
            player.start();
            setState(State.PLAYING);
            return;
        }
        playlist.setCurrentIndex(index);
        startTrack(playlist.getItem(index));
    }

    private void startTrack(AudioItem item) {
        // closePlayer runs before currentItem changes, so the old track's position is stored under
        // its own uri.
        closePlayer();
        currentItem = item;
        broadcast(new Intent("com.garvevik.punching.broadcast.TRACK_CHANGED"));
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String filename = item.uri;
                // Example: folder "music" and uri "a.mp3" open "music/a.mp3". An empty or null
                // folder opens the uri alone.
                if (playlist.folder != null && !"".equals(playlist.folder)) {
                    filename = playlist.folder + "/" + filename;
                }
                AssetFileDescriptor descriptor = getAssets().openFd(filename);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                descriptor.close();
                streaming = false;
            } else {
                String cachedPath = getCachedPath(item);
                // A remote item with no usable cached file is played straight from its uri.
                streaming = cachedPath == null;
                player.setDataSource(streaming ? item.uri : cachedPath);
            }
            // The state is set before prepareAsync, so onPrepared's move to PLAYING always follows
            // PREPARING. Any failure while opening or setting the source goes to fail.
            setState(State.PREPARING);
            player.prepareAsync();
        } catch (Exception e) {
            fail(item);
        }
    }

    /**
     * The downloaded file of a cacheable item, or null when the audio cache does not have it.
     */
    private static String getCachedPath(AudioItem item) {
        // Only the "audio_cache.dat" map is consulted. The item must be cacheable, its entry must
        // be marked cached, and its file must exist on disk.
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        if (item.isCacheable() && cache != null && cache.isCached(item.uri)) {
            String path = cache.getFilePath(item.uri);
            if (path != null && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    private void fail(AudioItem item) {
        // The player is closed and the state set to STOPPED before the ERROR broadcast, which
        // names the item's title when there is one.
        closePlayer();
        setState(State.STOPPED);
        Intent intent = new Intent("com.garvevik.punching.broadcast.ERROR");
        intent.putExtra("com.garvevik.punching.extra.ERROR_MESSAGE",
                getString(R.string.error_unable_to_play, item != null ? item.title : ""));
        broadcast(intent);
    }

    private void pause() {
        // Only a PLAYING track pauses; a pause while PREPARING is ignored. The position is kept
        // before pausing.
        if (state == State.PLAYING && player != null) {
            keepPosition();
            player.pause();
            setState(State.PAUSED);
        }
    }

    private void stop() {
        // With no player this does nothing, so repeated stops send no extra STOPPED broadcasts.
        if (player != null) {
            closePlayer();
            setState(State.STOPPED);
        }
    }

    /**
     * Stops and lets go of the media player.
     */
    public void releasePlayer() {
        stop();
    }

    private void closePlayer() {
        if (player != null) {
            // The position is read before release, because getPosition needs the live player.
            keepPosition();
            player.release();
            player = null;
        }
    }

    private void keepPosition() {
        int position = getPosition();
        if (currentItem != null && position >= 0) {
            trackPositions.put(currentItem.uri, position);
            Intent intent = new Intent("com.garvevik.punching.broadcast.POSITION_CHANGED");
            intent.putExtra("com.garvevik.punching.extra.SEEK_POSITION", position);
            broadcast(intent);
        }
    }

    private void setState(State newState) {
        // The text changes only when entering or leaving STOPPED: PLAYING to PAUSED sends no text
        // broadcast, while PAUSED to STOPPED or STOPPED to PREPARING does. This matches
        // hasNowPlaying, which depends only on STOPPED.
        boolean textChanged = (newState == State.STOPPED) != (state == State.STOPPED);
        state = newState;
        Intent intent = new Intent("com.garvevik.punching.broadcast.STATE_CHANGED");
        intent.putExtra("com.garvevik.punching.extra.STATE", newState.name());
        intent.putExtra("com.garvevik.punching.extra.PLAYER_TYPE", playerMode);
        broadcast(intent);
        if (textChanged) {
            broadcast(new Intent("com.garvevik.punching.broadcast.NOW_PLAYING_TEXT_CHANGED"));
        }
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category
        // to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A prepare callback from a player that has since been replaced is ignored, so it cannot
        // start an old track.
        if (mp == player) {
            player.start();
            setState(State.PLAYING);
        }
    }

    /**
     * The repeat mode decides what follows a track: ONE_TRACK plays it again, ALL_TRACKS goes on
     * and wraps, OFF goes on only with continue-playback and stops after the last track.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        player.release();
        player = null;
        if (currentItem != null) {
            // The finished track's saved position is dropped, so none is kept for it.
            trackPositions.remove(currentItem.uri);
        }
        boolean goOn = playlist != null && (getRepeatMode() != Playlist.RepeatMode.OFF || continuePlayback);
        // next has already moved the cursor, so getCurrentItem is the track that follows. When
        // next declines, playback stops.
        if (goOn && playlist.next(Playlist.AdvanceMode.TRACK_END)) {
            startTrack(playlist.getCurrentItem());
        } else {
            setState(State.STOPPED);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(currentItem);
        // Returning true marks the error as handled, so the MediaPlayer does not also call
        // onCompletion.
        return true;
    }
}
