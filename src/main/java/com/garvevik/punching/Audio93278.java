package com.garvevik.punching;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener, list item click listener and per-row context menu
 * builder; refreshPlaylistView passes this instance three times when it creates the
 * AudioListAdapter, so the adapter reports row taps to onItemClick and long presses to
 * onCreateItemContextMenu.
 */
public class Audio93278 extends AndromoActivity
            implements View.OnClickListener,
                       AudioListAdapter.OnItemClickListener,
                       AudioListAdapter.OnItemContextMenuListener {

    /**
     * Dialog ids for the managed showDialog mechanism. onCreateDialog builds each dialog once, and
     * onPrepareDialog runs on every showDialog. For the progress id that means each show starts a
     * new info fetch for trackInfoItem, and for the info id it means the views are filled again.
     */
    static final int DLG_TRACK_INFO = 2;
    static final int DLG_TRACK_INFO_PROGRESS = 3;

    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult matches it before it resumes the pending sound choice.
     */
    private static final int REQUEST_CHANGE_SYSTEM_SETTINGS = 50;

    /**
     * Each of these codes is used twice: as the runtime permission request code, and as the value
     * saveWithPermission and onRequestPermissionsResult map to a RingtoneManager type (ringtone,
     * notification, alarm). They match the context menu group ids 1 to 3.
     */
    private static final int PERM_SET_RINGTONE = 1;
    private static final int PERM_SET_NOTIFICATION_SOUND = 2;
    private static final int PERM_SET_ALARM_SOUND = 3;

    private static boolean debugEnabled = true;

    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();

    /**
     * Position of this class in R.array.activity_000_classes, found in onCreate; it stays -1 when
     * no entry matches. The share actions pass it to ActivityTitles.get when they have no track
     * text of their own.
     */
    int activityIndex = -1;

    /**
     * Last text given to setTrackTitle. It is saved in the instance state, so a restored activity
     * shows the same title or error message again.
     */
    private String statusText;

    /**
     * A sound choice that is waiting on a permission dialog or the settings screen: which type
     * (one of the PERM_SET codes) and which playlist row. The value -1 in either field means
     * nothing is pending. Every outcome, whether acted on, refused or cancelled, sets both back to
     * -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Set when the playback connection delivers its binder and cleared in onDestroy. Most actions
     * check it for null and do nothing, or fall back to local playlist changes, until the service
     * is connected.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * serviceBound becomes true only in onServiceConnected. serviceStartRequested is set as soon
     * as bindService is called, so onStart does not bind a second time while the first connection
     * is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;
    /**
     * Holds the return value of bindService in onStart, so a bind that failed is not unbound in
     * onStop; onServiceConnected then sets it to true again.
     */
    private boolean cacheServiceBound;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Only one sync runs at a time: syncCache cancels the previous task before it starts a new
     * one, and onStop cancels it outright.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * The content view of the info dialog, inflated in onCreateDialog. refreshTrackInfo,
     * prepareTrackInfoDialog and onSaveInstanceState look up its child views, so it stays null
     * until the info dialog has been created once.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's scroll view. It is read from the view when state is saved
     * and applied again after the description text has been set.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. A non-null value means a request is in flight or about
     * to start. It is saved as a parcelable, so after recreation the request can be shown again,
     * and it is cleared when a task finishes, fails or is cancelled.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;

    /**
     * URL compared by isNewBadHtml. While a live stream's URI equals this value, onPrepareDialog
     * skips the stream info fetch and shows the dialog with empty info. It is saved and restored
     * with the instance state.
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist goes through Audio93278_PlaylistManager (load, expand, save) and not
     * straight from resources. This controls the save in onStop, the status check in onRestart
     * and, on first creation, whether the refresh action is shown.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played as soon as both the playlist and the playback service are
     * available, either on connection or in refreshPlaylistView; both places set it back to false
     * once they have acted.
     */
    private boolean autoPlayPending;
    /**
     * Set by onRetainCustomNonConfigurationInstance while the activity is being recreated and
     * cleared at the end of onPause. onUserLeaveHint and onDestroy check it so that a rotation
     * does not stop playback.
     */
    private boolean configurationChanging;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * refreshItem is the refresh menu item, or null while the menu has none.
     * startProgressWhenReady records that a spinner was asked for before the menu existed.
     * needRefreshAction decides whether onCreateOptionsMenu keeps the refresh item at all.
     */
    private MenuItem refreshItem;
    private boolean startProgressWhenReady; // Kick off progress when refresh item is ready
    private boolean needRefreshAction;
    /**
     * True while the info dialog is meant to be open. refreshTrackInfo writes only when it is set,
     * the dialog's close and cancel handlers clear it, and it is saved so a recreated activity
     * knows the dialog was up.
     */
    boolean showingTrackInfo;

    private Playlist playlist;

    private TrackInfoTask trackInfoLoader;

    /**
     * Read from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // We need to keep references to these so that we can efficiently report progress
    private SeekBar progressBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;

    /**
     * One toast reused by setRepeatMode, so repeated taps on the repeat indicator replace the
     * message shown instead of queueing several toasts.
     */
    private Toast toast = null;

    private int initialFlags = -536870913;
    private int currentFlags = -536870913;

    private int toolbarColor;

    /**
     * Switches for the per-row context menu entries; each one is checked again when an entry is
     * selected. showShareAction controls only the toolbar share item.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = false;
    private boolean showShareAction = false;

    /**
     * The visibility timeBlinker applies on its next run; each run flips it.
     */
    private boolean timeTextVisible = false;

    /**
     * Created when the activity is constructed, so it posts to the main thread. The track info
     * code uses it to run dialog changes after the current showDialog or task callback has
     * returned.
     */
    private final Handler handler = new Handler();

    // Used to tell leaving the app apart from a rotation when pausing.
    private int initialRotation = -1;

    // Track to start playing once the playlist is ready, taken from the launch intent.
    private int autoPlayTrack = -1;

    /**
     * Controller of AudioService process
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to ServiceBinder and its serviceReference dereferenced; that can
            // give null, which is why the block below checks audioService as well as playlist.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // With no playlist yet, nothing is handed to the service here; auto-play then waits
            // until a playlist arrives and refreshPlaylistView runs.
            if (playlist != null && audioService != null) {
                Playlist audioTrackList = audioService.getPlaylist();
                // If the service already holds a non-empty playlist, this activity adopts the
                // service's instance only when it is the same list, and otherwise leaves the
                // service's list alone. Only when the service has no list, or an empty one, is
                // this activity's playlist handed over.
                if (audioTrackList != null && audioTrackList.size() != 0) {
                    // The service already has this playlist, so take over its copy
                    if (playlist.isSameAs(audioTrackList)) {
                        // From now on the activity and the service share one Playlist object, so
                        // the current index and other state set by the service show up in the list
                        // without copying. The adapter is switched to the same instance.
                        playlist = audioTrackList;
                        audioService.playerMode = 1;
                        audioService.setContinuePlayback(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioTrackList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerMode = 1;
                    audioService.setContinuePlayback(false);
                }

                // In case the caller has specified a track to play
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Once the cache service connects, its current cache file is switched to this app's file, this
     * activity's own file is merged in, and a sync of cache entries against the playlist is
     * started.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;

            // Switch the cache service over to this app's cache file
            AudioCacheService cacheService = audioCacheService;
            // If the service has another file loaded, that file is saved and unloaded before this
            // app's file is selected with false. If the service has a cache but no file name yet,
            // it is selected with true. With no cache at all, it is selected with false. The file
            // is left alone when it is already current.
            String cacheFilename = "audio_cache.dat";
            if (cacheFilename.length() > 0) {
                if (cacheService.cache != null) {
                    if (!cacheFilename.equals(cacheService.currentFileName)) {
                        if (cacheService.currentFileName == null || cacheService.currentFileName.length() <= 0) {
                            cacheService.selectCache(cacheFilename, true);
                        } else {
                            cacheService.saveCache(cacheService.currentFileName);
                            cacheService.unloadCache(cacheService.currentFileName);
                            cacheService.selectCache(cacheFilename, false);
                        }
                    }
                } else {
                    cacheService.selectCache(cacheFilename, false);
                }
            }

            // Merge this activity's own cache file into the shared one
            AudioCacheService mergeService = audioCacheService;
            // The activity's own cache file is merged into the shared one by starting
            // AudioCacheLoader with MERGE_AND_DELETE, unless that file is already loading or is
            // the current cache file.
            String mergeFilename = "Audio93278_cache.dat";
            if (mergeFilename.length() > 0 && !AudioCacheService.isLoadingCache(mergeService, mergeFilename)
                    && !mergeFilename.equals(mergeService.currentFileName)) {
                Intent intent = new Intent(mergeService, AudioCacheLoader.class);
                intent.putExtra("com.garvevik.punching.extra.FILENAME", mergeFilename);
                intent.putExtra("com.garvevik.punching.extra.MERGE_AND_DELETE", true);
                mergeService.startService(intent);
            }

            // syncCache does nothing until a playlist exists; if the playlist arrives later,
            // refreshPlaylistView starts the sync instead.
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            trackInfoLoader = null;
        }
    };

    /**
     * Each run flips the time view between visible and invisible. It does nothing until
     * setTimeText has looked the view up.
     */
    private Blinker timeBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(timeTextVisible ? View.VISIBLE : View.INVISIBLE);
                timeTextVisible = !timeTextVisible;
            }
        }
    });

    /**
     * Updates the seek bar and time text from the service position. A position of -1 shows 0:00.
     * While the service reports playing, it posts itself again with a 1000 ms delay, so updates
     * stop on their own once playback stops. It stops straight away when progressBar is null,
     * which onStop sets.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (progressBar == null) return;

                int position = audioService.getPosition();
                if (position != -1) {
                    progressBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    progressBar.setProgress(position);
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    progressBar.postDelayed(Audio93278.this.progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    public String[] getParentClassNamesArray() {
        // The same array onCreate searches to find activityIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio93278_activity_title);
    }

    /**
     * The menu is inflated in full, then trimmed. Share is kept only when showShareAction is set,
     * and is then pinned to the toolbar with an icon. Refresh is kept only when needRefreshAction
     * is set, and its item is stored so a spinner can be attached to it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed, for example by onCreate while an
            // expansion was still running, is started now that the item is there.
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            // Clearing refreshItem keeps startRefreshSpinner and stopRefreshSpinner from touching
            // an item that is no longer in the menu.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs each time the menu is shown and checks the repeat submenu entry that matches the
     * current mode. For example, ALL_TRACKS checks repeat_mode_all; OFF, and any mode not listed,
     * checks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int resId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                item = subMenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // Share text comes first from the service's now-playing item. The text is formatted
            // with listening_to unless it is empty or equals the no_track string, and a URL item's
            // URI is appended after a space. Without playback, the selected row goes through
            // buildTrackLabel. If both give nothing, the activity title is used.
            case R.id.share:
                String value = "";
                // If playback is active, then we'll prefer that item. Otherwise just go with the currently-selected row.
                if (audioService != null && audioService.hasNowPlaying()) {
                    String itemText = audioService.getNowPlayingText();
                    if (itemText != null && itemText.length() > 0 && !itemText.equals(getString(R.string.no_track))) {
                        value = getString(R.string.listening_to, itemText);
                    }
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null && playingItem.isUrl()) {
                        if (value.length() > 0) {
                            value += " ";
                        }
                        value += playingItem.uri;
                    }
                } else if (playlist != null && (playlist.getCurrentIndex() != -1)) {
                    value = buildTrackLabel(playlist.getCurrentItem());
                }

                if (value.length() == 0) {
                    value = getString(R.string.listening_to, ActivityTitles.get(this, activityIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, value);
                startActivity(intent);

                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the reload, so refreshPlaylistView can bring
                // the list back to the same row once the expanded playlist arrives.
                saveScrollPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The repeat entries count as handled only when a playlist exists; without one they
            // fall through to super.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // The shuffle entries leave handled false, so the base class gets them.
            case R.id.shuffle_mode_off:
                break;
            case R.id.shuffle_mode_on:
                break;
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                // The stop intent targets the bound service's own class and action, so it reaches
                // whichever service instance is bound.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;
        switch(id) {
            // The content view is kept in trackInfoView for later fills. Closing and cancelling
            // both clear showingTrackInfo, so refreshTrackInfo stops writing and a later save does
            // not record the dialog as open.
            case DLG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            // An indeterminate progress dialog shown while info is fetched. Cancelling it stops
            // the running task with interruption, drops the request so it is not saved, and
            // removes the dialog so the next showDialog builds a new one.
            case DLG_TRACK_INFO_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DLG_TRACK_INFO_PROGRESS);
                        }
                    }
                });

                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch(id) {
            case DLG_TRACK_INFO:
                refreshTrackInfo();
                break;
            case DLG_TRACK_INFO_PROGRESS:
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    // Live streams fetch stream server info unless the URI equals lastBadHtml. In
                    // that case showTrackInfoDialog is called straight away with empty info, so
                    // the dialog shows just the title and description.
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            trackInfoItem = item;
                            ShoutcastInfoTask task = new ShoutcastInfoTask(new ShoutcastInfoListener(this, item));
                            trackInfoTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfoDialog(item, StreamInfo.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        // Non-live items read tags: assets through an AssetFileDescriptor,
                        // anything else through its URI. Both tasks report to the same dialog
                        // listener.
                        TrackTagsListener listener = new TrackTagsDialogListener(this, item);
                        if (item.isAsset()) {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                            trackInfoTask = task;

                            try {
                                String filename = item.uri;
                                // Asset paths are relative to the playlist folder. For example,
                                // folder "sounds" and URI "bell.mp3" open "sounds/bell.mp3"; a
                                // null or empty folder opens the URI as it is. The playlist must
                                // be non-null on this path.
                                if (playlist.folder != null && !"".equals(playlist.folder)) {
                                    filename = playlist.folder + "/" + filename;
                                }
                                AssetFileDescriptor descriptor = getAssets().openFd(filename);
                                task.execute(descriptor);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new ItemInfoFallback(this, item));
                                }
                            }
                        } else {
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // With no item to fetch, the progress dialog is removed on a later message,
                    // after the current showDialog call has finished, and a toast says so.
                    if (handler != null) {
                        handler.post(new TrackInfoFailedToast(this));
                    }
                }
                break;
        }
    }

    /**
     * Fills the open info dialog's views from the track info fields.
     */
    void refreshTrackInfo() {
        // Does nothing unless the dialog is open and its view exists. The title is always shown,
        // with a placeholder when it is empty. Each of the five other sections shows its heading,
        // rule line and text together when its value is non-empty, and hides all three with GONE
        // otherwise, so empty sections take no space.
        if (showingTrackInfo && trackInfoView != null) {

            TextView textView;
            View headingView;
            View lineView;

            textView = trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                        ? trackInfoTitle
                        : getString(R.string.track_has_no_title));
            }

            headingView = trackInfoView.findViewById(R.id.artist_heading);
            lineView = trackInfoView.findViewById(R.id.artist_line);
            textView = trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (headingView != null) headingView.setVisibility(View.VISIBLE);
                if (lineView != null) lineView.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) headingView.setVisibility(View.GONE);
                if (lineView != null) lineView.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }

            headingView = trackInfoView.findViewById(R.id.album_heading);
            lineView = trackInfoView.findViewById(R.id.album_line);
            textView = trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (headingView != null) headingView.setVisibility(View.VISIBLE);
                if (lineView != null) lineView.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) headingView.setVisibility(View.GONE);
                if (lineView != null) lineView.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }

            headingView = trackInfoView.findViewById(R.id.year_heading);
            lineView = trackInfoView.findViewById(R.id.year_line);
            textView = trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (headingView != null) headingView.setVisibility(View.VISIBLE);
                if (lineView != null) lineView.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) headingView.setVisibility(View.GONE);
                if (lineView != null) lineView.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }

            headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (headingView != null) headingView.setVisibility(View.VISIBLE);
                if (lineView != null) lineView.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) headingView.setVisibility(View.GONE);
                if (lineView != null) lineView.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }

            headingView = trackInfoView.findViewById(R.id.description_heading);
            lineView = trackInfoView.findViewById(R.id.description_line);
            textView = trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (headingView != null) headingView.setVisibility(View.VISIBLE);
                if (lineView != null) lineView.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after the new description has been laid out,
                    // since the scroll range depends on the new text's height.
                    final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (headingView != null) headingView.setVisibility(View.GONE);
                if (lineView != null) lineView.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Clears the track info fields.
     */
    void resetTrackInfo() {
        // Only the texts are cleared; the scroll offset and showingTrackInfo are left unchanged.
        trackInfoTitle = null;
        trackInfoArtist = null;
        trackInfoAlbum = null;
        trackInfoYear = null;
        trackInfoShoutcast = null;
        trackInfoDescription = null;
    }

    /**
     * Readies the info dialog for new content: it starts again at the top.
     */
    void prepareTrackInfoDialog() {
        // Both the stored offset and the live scroll view are reset, so the scroll that
        // refreshTrackInfo posts also goes to the top.
        trackInfoScrollY = 0;
        if (trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                scrollView.scrollTo(0, 0);
            }
        }
    }

    private boolean isNewBadHtml(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * The request fields are cleared right away, so a state save that happens before the posted
     * work runs does not store a finished request. The dialog swap is posted to the main-thread
     * handler.
     */
    void showTrackInfoDialog(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DLG_TRACK_INFO_PROGRESS);
                    String shoutcast = "";

                    // StreamInfo.empty() is compared by reference, so only that exact object, or
                    // null, counts as no info; then the title is just the item's title.
                    if (info == null || info == StreamInfo.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        String crlf = System.getProperty("line.separator");
                        String description = info.getTitle();
                        // For example, item title "Radio X" with stream title "Song A" gives
                        // "Radio X", two line separators, then "Song A". An empty stream title
                        // leaves just "Radio X". A non-empty title is needed for the empty check,
                        // since getTitle is used directly.
                        trackInfoTitle = description.length() > 0
                                ? item.title + crlf + crlf + info.getTitle()
                                : item.title;

                        // Five lines joined by the platform line separator: online or offline
                        // (online when status is non-zero), current listeners out of the limit,
                        // peak listeners, maximum listeners and bitrate.
                        shoutcast = getString(info.status != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline)
                                    + crlf
                                    + getString(R.string.metadata_current_listeners,
                                            info.currentListeners, info.listenerLimit)
                                    + crlf
                                    + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                    + crlf
                                    + getString(R.string.metadata_max_listeners, info.maxListeners)
                                    + crlf
                                    + getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    trackInfoShoutcast = shoutcast;
                    // Empty strings hide the artist, album and year sections, which stream info
                    // does not provide.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // showingTrackInfo must be set before showDialog, because onPrepareDialog
                    // calls refreshTrackInfo, which writes only while the flag is set.
                    showingTrackInfo = true;

                    showDialog(DLG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int rId = v.getId();

            if (rId == R.id.play) {
                // Play hands this activity's playlist to the service first, then sends the play
                // action with the current index (0 with no playlist) and player type 1.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerMode = 1;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    final int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.garvevik.punching.extra.TRACK_INDEX", index);
                    intent.putExtra("com.garvevik.punching.extra.PLAYER_TYPE", 1);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (rId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (rId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (rId == R.id.prev) {
                // When the service is playing this playlist, previous and next go to the service.
                // Otherwise only the local current index moves, and the list is redrawn to show
                // the new selection, without starting playback.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (rId == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (rId == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (rId == R.id.indicator_repeat) {
                // Each tap moves the mode one step, OFF to ONE_TRACK to ALL_TRACKS and back to
                // OFF, and the toast names the new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }

    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // We use different group ids to easily distinguish the options in onContextItemSelected
                if (ringtoneEnabled && hasTelephony()) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }

                if (notificationSoundEnabled) {
                    menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmSoundEnabled) {
                    menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareEnabled) {
                    menu.add(4, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row index set by the context menu builders; -1 marks items that did
        // not come from a row menu, and those go to super.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // For groups 1 to 3, if system settings can be written the storage-permission step
            // runs next; if not, the user is first asked to grant write-settings access, and the
            // choice waits in the pending fields.
            case 1: // Ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(PERM_SET_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(PERM_SET_RINGTONE, index);
                    }
                }
                break;
            case 2: // Notification sound
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(PERM_SET_NOTIFICATION_SOUND, index);
                    } else {
                        requestWriteSettingsPermission(PERM_SET_NOTIFICATION_SOUND, index);
                    }
                }
                break;
            case 3: // Alarm sound
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(PERM_SET_ALARM_SOUND, index);
                    } else {
                        requestWriteSettingsPermission(PERM_SET_ALARM_SOUND, index);
                    }
                }
                break;
            // The share text is built from the chosen row, not the playing track, and falls back
            // to the activity title when the label is empty.
            case 4: // Share
                Intent intent = null;
                if (shareEnabled) {
                    AudioItem shareItem;
                    if (playlist != null) {
                        shareItem = playlist.getItem(index);
                        if (shareItem != null) {
                            String value = buildTrackLabel(shareItem);
                            if (value.length() == 0) {
                                value = getString(R.string.listening_to, ActivityTitles.get(this, activityIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, value);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            default:
                // Groups 11 to 19 and 6 are also handled here; any other group goes to super.
                switch (item.getGroupId()) {
                    case 11: // Cache & Play
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            // Only cacheable, non-live items. A play intent for this row is built
                            // with the playlist id, the manager prefix and an optional title, plus
                            // a PendingIntent that reloads the playlist JSON. Each PendingIntent
                            // gets its own request code from RequestCodes.next. The play
                            // PendingIntent is then given to the cache download as its autoplay
                            // intent.
                            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                int requestCode = RequestCodes.next();
                                final String title = audioItem.title;
                                final Intent playIntent = new Intent("com.garvevik.punching.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.garvevik.punching.extra.TRACK_INDEX", index);
                                playIntent.putExtra("com.garvevik.punching.extra.PLAYER_TYPE", 1);
                                playIntent.putExtra("com.garvevik.punching.extra.PLAYLIST_ID", playlist.id);
                                playIntent.putExtra("com.garvevik.punching.extra.PLAYLIST_MANAGER_PREFIX", Audio93278_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.garvevik.punching.extra.TITLE", title);
                                }

                                Intent intentLoadPlaylist = Audio93278_PlaylistManager.createLoadIntent(this, "Audio93278_playlist.json");
                                playIntent.putExtra("com.garvevik.punching.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(), intentLoadPlaylist, 0));
                                PendingIntent pendingIntentAutoPlay = PendingIntent.getService(this, requestCode, playIntent, 0);

                                if (pendingIntentAutoPlay != null) {
                                    // When the cache service is bound it is called directly;
                                    // otherwise a DOWNLOAD intent with the same URI and autoplay
                                    // intent starts it.
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(audioItem.uri, false, true, pendingIntentAutoPlay);
                                    } else {
                                        Intent cacheIntent = new Intent("com.garvevik.punching.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.garvevik.punching.extra.FROM_URI", audioItem.uri);
                                        cacheIntent.putExtra("com.garvevik.punching.extra.AUTOPLAY", true);
                                        cacheIntent.putExtra("com.garvevik.punching.extra.AUTOPLAY_INTENT", pendingIntentAutoPlay);
                                        startService(cacheIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    case 12: // Cache
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                // Same bound-or-intent split as above, but with autoplay off, so
                                // the track is only downloaded.
                                if (audioCacheService == null) {
                                    Intent cacheIntent = new Intent("com.garvevik.punching.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.garvevik.punching.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.garvevik.punching.extra.AUTOPLAY", false);
                                    startService(cacheIntent);
                                } else {
                                    audioCacheService.download(audioItem.uri);
                                }
                            }
                        }
                        break;
                    case 13: // Cancel download
                        // A cancel is sent only for an item that is queued or downloading. It goes
                        // to FileDownloader, started from the cache service's context, with the
                        // URI, the current time and the current cache file name.
                        if (playlist != null && audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                AudioCacheService cacheService = audioCacheService;
                                String url = audioItem.uri;
                                if (cacheService.cache != null && url != null && url.length() > 0) {
                                    CacheItem.Status status = cacheService.cache.getStatus(url);
                                    if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                                        Intent cancelIntent = new Intent("com.garvevik.punching.FileDownloader.action.CANCEL",
                                                null, cacheService.getApplicationContext(), FileDownloader.class);
                                        cancelIntent.putExtra("com.garvevik.punching.extra.FROM_URI", url);
                                        cancelIntent.putExtra("com.garvevik.punching.extra.TIMESTAMP", System.currentTimeMillis());
                                        cancelIntent.putExtra("com.garvevik.punching.extra.AUDIO_CACHE_FILENAME", cacheService.currentFileName);
                                        cacheService.startService(cancelIntent);
                                    }
                                }
                            }
                        }
                        break;
                    case 14: // Play
                    case 15:
                        playTrackAt(index);
                        getEventName();
                        getActivityTitleForAnalytics();
                        break;
                    case 16: // Pause
                        // Pause and stop act only when the service holds this playlist and the row
                        // is its current track; for any other row the choice does nothing.
                        if (audioService != null && playlist != null
                                && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerMode = 1;
                            audioService.setContinuePlayback(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                        break;
                    case 17: // Stop
                        if (audioService != null && playlist != null
                                && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerMode = 1;
                            audioService.setContinuePlayback(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                        break;
                    case 18: // Clear Cache Item
                        // If the row is the track now loaded, the player is released before its
                        // cache status goes back to NONE with progress 0. For other rows only the
                        // status is reset, and that needs the cache service. The list is redrawn
                        // whenever something was reset.
                        if (audioService != null && playlist != null) {
                            boolean reset = false;
                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                                audioService.playerMode = 1;
                                audioService.setContinuePlayback(false);
                                audioService.releasePlayer();
                                if (audioCacheService != null) {
                                    audioCacheService.updateItemProgressStatus(playlist.getTrackUri(index), 0, CacheItem.Status.NONE);
                                }
                                reset = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.updateItemProgressStatus(playlist.getTrackUri(index), 0, CacheItem.Status.NONE);
                                reset = true;
                            }

                            if (reset) {
                                // In case we stopped playback
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    case 19: // Delete Cache Item
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                // With no bound cache service, a DELETE intent starts it;
                                // otherwise the cached file is deleted directly.
                                if (audioCacheService == null) {
                                    Intent cacheIntent = new Intent("com.garvevik.punching.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.garvevik.punching.extra.FROM_URI", audioItem.uri);
                                    startService(cacheIntent);
                                } else {
                                    audioCacheService.deleteCachedFile(audioItem.uri);
                                }
                            }
                        }
                        break;
                    case 6: // Get Info
                        // trackInfoItem must be set before showDialog, because onPrepareDialog
                        // reads it to decide which fetch to start.
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                trackInfoItem = audioItem;
                                showDialog(DLG_TRACK_INFO_PROGRESS);
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
                break;
        }

        // True is returned for every group handled above, even when a check made the action do
        // nothing.
        return true;
    }

    /**
     * Brings the cache entries of the playlist's items in line with the files on storage and with
     * the playback service's state, off the main thread. doInBackground returns whether any entry
     * changed, and onPostExecute redraws the list only then.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Set by syncCache before execute; the task reads the playlist and both services through
         * it.
         */
        Audio93278 owner;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean modified = false;

            if (owner.playlist != null && owner.audioCacheService != null) {
                // See if the SD card is mounted right now
                String extStorageState = Environment.getExternalStorageState();
                // Read-only storage counts as available. When storage is absent, every file check
                // fails, so pinned entries are unpinned and downloaded ones reset to NONE.
                boolean isStorageAvailable = Environment.MEDIA_MOUNTED.equals(extStorageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState);

                // Queued items are downloaded again only when downloads are currently allowed.
                boolean isDownloadAllowed = DownloadSettings.isDownloadAllowed();

                if (owner.audioService != null) {
                    // The playing item is compared only when the service holds this playlist;
                    // otherwise AudioItem.empty() is used in its place.
                    boolean playlistIsLoaded = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    AudioItem itemCurrentlyPlaying;
                    if (playlistIsLoaded) {
                        itemCurrentlyPlaying = owner.audioService.getCurrentItem();
                    } else {
                        itemCurrentlyPlaying = AudioItem.empty();
                    }

                    int length = owner.playlist.size();
                    for (int count = 0; count < length && !isCancelled(); count++) {
                        AudioItem item = owner.playlist.getItem(count);
                        if (item == null) {
                            continue;
                        }
                        String fromUrl = item.uri;

                        boolean isItemCurrentlyPlaying;
                        if (itemCurrentlyPlaying != null && item.uri != null && itemCurrentlyPlaying.uri != null) {
                            // Items match the playing one by URI, compared case-insensitively
                            // after normalizeUri; a null URI on either side means no match.
                            isItemCurrentlyPlaying = AudioItem.normalizeUri(item.uri)
                                    .equalsIgnoreCase(AudioItem.normalizeUri(itemCurrentlyPlaying.uri));
                        } else {
                            isItemCurrentlyPlaying = false;
                        }

                        if (owner.audioCacheService.isTracked(fromUrl)) {
                            CacheItem entry = owner.audioCacheService.getItem(fromUrl);

                            // A pinned entry whose file is gone is unpinned. An unpinned
                            // DOWNLOADED entry is pinned when its file exists and reset to NONE
                            // when it does not. Both cases count as a change.
                            if (entry.pinned) {
                                boolean fileExists = isStorageAvailable && owner.cachedFileExists(entry.filename);
                                if (!fileExists) {
                                    owner.audioCacheService.setItemPinned(fromUrl, false);
                                    modified = true;
                                }
                            } else if (entry.status == CacheItem.Status.DOWNLOADED) {
                                boolean fileExists = isStorageAvailable && owner.cachedFileExists(entry.filename);
                                if (fileExists) {
                                    owner.audioCacheService.setItemPinned(fromUrl, true);
                                } else {
                                    owner.audioCacheService.setItemStatus(fromUrl, CacheItem.Status.NONE);
                                }
                                modified = true;
                            }

                            CacheItem.Status currentStatus = entry.status;

                            // Queued cacheable non-live items are downloaded. Entries marked
                            // PLAYING or STREAMING that are not the service's current item are set
                            // to STOPPED.
                            if (isDownloadAllowed && currentStatus == CacheItem.Status.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    owner.audioCacheService.download(item.uri);
                                }
                            } else if ((currentStatus == CacheItem.Status.PLAYING || currentStatus == CacheItem.Status.STREAMING)
                                    && (!playlistIsLoaded || !isItemCurrentlyPlaying)) {
                                owner.audioCacheService.setItemStatus(fromUrl, CacheItem.Status.STOPPED);
                                modified = true;
                            }
                        }

                        // This runs whether or not the URL was tracked above: the current item's
                        // status becomes STREAMING, PLAYING or PAUSED from the service's state; in
                        // any other state it is left alone.
                        if (playlistIsLoaded && isItemCurrentlyPlaying) {
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    owner.audioCacheService.setItemStatus(fromUrl, CacheItem.Status.STREAMING);
                                } else {
                                    owner.audioCacheService.setItemStatus(fromUrl, CacheItem.Status.PLAYING);
                                }
                                modified = true;
                            } else if (owner.audioService.isPaused()) {
                                owner.audioCacheService.setItemStatus(fromUrl, CacheItem.Status.PAUSED);
                                modified = true;
                            }
                        }
                    }
                } else {
                    // We have a playlist but no service, so just check the status of the files
                    int length = owner.playlist.size();
                    for (int count = 0; count < length && !isCancelled(); count++) {
                        AudioItem item = owner.playlist.getItem(count);
                        if (item == null) {
                            continue;
                        }
                        String fromUrl = item.uri;

                        if (owner.audioCacheService.isTracked(fromUrl)) {
                            CacheItem entry = owner.audioCacheService.getItem(fromUrl);

                            if (entry.pinned) {
                                boolean fileExists = isStorageAvailable && owner.cachedFileExists(entry.filename);
                                if (!fileExists) {
                                    owner.audioCacheService.setItemPinned(fromUrl, false);
                                    modified = true;
                                }
                            } else if (entry.status == CacheItem.Status.DOWNLOADED) {
                                boolean fileExists = isStorageAvailable && owner.cachedFileExists(entry.filename);
                                if (fileExists) {
                                    owner.audioCacheService.setItemPinned(fromUrl, true);
                                } else {
                                    owner.audioCacheService.setItemStatus(fromUrl, CacheItem.Status.NONE);
                                }
                                modified = true;
                            }
                        }
                    }
                }
            }
            return modified;
        }

        @Override
        protected void onCancelled() { }

        @Override
        protected void onPostExecute(Boolean modified) {
            // Nothing is redrawn if the task was cancelled or changed nothing.
            if (!isCancelled() && modified) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Runs a CacheSyncTask once the cache service is connected and there is a playlist.
     */
    private void syncCache() {
        // Needs both the cache service and a playlist; it is called from the cache connection and
        // from refreshPlaylistView, so whichever comes second starts the sync.
        if (audioCacheService != null && playlist != null) {
            if (cacheSyncTask != null) {
                // A running sync is cancelled with interruption, since the new task checks every
                // item again.
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * False without a cache service or for a null or empty name; otherwise it checks the path the
     * cache service gives for that name.
     */
    private boolean cachedFileExists(String filename) {
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getCacheFilePath(filename)).exists();
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist no older than the given age; 0 is
     * passed when state is being restored. The answer comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long ageMilliseconds) {
        Intent intent = new Intent("com.garvevik.punching.Audio93278.PlaylistManager.action.LOAD", null, this, Audio93278_PlaylistManager.class);
        intent.putExtra("com.garvevik.punching.PlaylistManager.extra.FILENAME", "Audio93278_playlist.json");
        intent.putExtra("com.garvevik.punching.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMilliseconds);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.garvevik.punching.Audio93278.PlaylistManager.action.SAVE", null, this, Audio93278_PlaylistManager.class);
        intent.putExtra("com.garvevik.punching.PlaylistManager.extra.FILENAME", "Audio93278_playlist.json");
        // The playlist is placed in the manager's loaded slot before the service starts, so the
        // SAVE action has it to write.
        Audio93278_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // A request is saved only while one is pending.
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog is open; otherwise
        // the key is left out and restores as 0.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the recreation so onUserLeaveHint and onDestroy keep playback running; onPause
        // clears it afterwards.
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Playback stops when the user leaves the activity, unless a configuration change is in
     * progress.
     */
    @Override
    protected void onUserLeaveHint() {
        // Stop playback when the user leaves, unless this is a configuration change
        if (audioService != null && !configurationChanging && audioService.isPlaying()) {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetched before onStart, which registers the receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio93278_activity_title);

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Becomes true when an open info dialog or a pending request is restored; the playlist is
        // then loaded with a max age of 0 and not the one-day window.
        boolean playlistIsReady = false;

        // Finds this screen's position among the class names. For example, package
        // "com.garvevik.punching" with the entry "Audio93278" matches this class. The index stays
        // -1 when no entry matches.
        if (activityIndex == -1) {
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            String activityClassName = getClass().getName();
            String packageName = getPackageName() + ".";
            activityIndex = -1;
            for (int i = 0, n = classNames.length; i < n; i++) {
                if (activityClassName.equals(packageName + classNames[i])) {
                    activityIndex = i;
                    break;
                }
            }
        }

        // Restore state variables such as an active track info request
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // trackInfoItem is a parcelable taken back from the saved state; a non-null value
            // marks a request that was in flight.
            playlistIsReady = showingTrackInfo || trackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title or error text is shown again straight away.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Row to play once the playlist and service are ready; -1 means none was requested.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is already set up, the activity leaves loading to it. Only on first
        // creation does it decide whether the playlist is expandable and whether a refresh action
        // is needed.
        if (Audio93278_PlaylistManager.isInitialized(this)) {
            if (savedInstanceState == null) {
                // Override if it's the first time through
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }

            // An expansion still running gets its spinner back. Because the menu does not exist
            // yet, startRefreshSpinner only sets the flag that onCreateOptionsMenu acts on.
            if (Audio93278_PlaylistManager.isExpanding(this)) {
                // We're currently expanding when the activity was recreated, so start up the progress bar again
                startRefreshSpinner();
            }
        } else {
            // Without the manager, an expandable playlist is loaded through the service, and the
            // result arrives by broadcast. Otherwise the playlist is built right here from the
            // four parallel resource arrays and shown at once.
            playlistExpandable = Playlist.isExpandable(this);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Allow a one-day cache window unless track info is being restored
                long maxAgeMilliseconds = !showingTrackInfo && !playlistIsReady ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylist(maxAgeMilliseconds);
            } else {
                Playlist.Builder builder = new Playlist.Builder(this);
                // The same id expandPlaylist gives its builder.
                builder.id = "Audio93278/playlist_0";
                builder.managerType = Playlist.Builder.ManagerType.DEFAULT;

                Resources res = getResources();
                builder.setTracks(res.getStringArray(R.array.Audio93278_track_files),
                    res.getStringArray(R.array.Audio93278_track_titles),
                    res.getStringArray(R.array.Audio93278_track_descriptions),
                    res.getStringArray(R.array.Audio93278_track_types));

                builder.sortOrder = Playlist.SortOrder.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        }

        // Volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));

        // The starting rotation is recorded so onPause can tell a rotation from leaving the app.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }
    }

    /**
     * Loads the audio screen layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Read again on every start, so a change made elsewhere takes effect when the user
        // returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds through SoundboardService's START action with player type 1 and BIND_AUTO_CREATE.
        // The flags keep a second bind from starting while one is pending or already connected.
        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;
            Intent intent = new Intent("com.garvevik.punching.soundboard.action.START", null, this, SoundboardService.class);
            intent.putExtra("com.garvevik.punching.extra.PLAYER_TYPE", 1);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound) {
            // The result is stored at once, so onStop unbinds only a bind that was accepted.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered with the local broadcast manager only if it does not exist
        // yet; onStop unregisters it and sets it to null, so each start registers exactly one.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garvevik.punching.broadcast.STATE_CHANGED");
            filter.addAction("com.garvevik.punching.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.garvevik.punching.broadcast.POSITION_CHANGED");
            filter.addAction("com.garvevik.punching.broadcast.TRACK_CHANGED");
            filter.addAction("com.garvevik.punching.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garvevik.punching.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.garvevik.punching.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garvevik.punching.Audio93278.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.garvevik.punching.Audio93278.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.garvevik.punching.Audio93278.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.garvevik.punching.Audio93278.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.garvevik.punching.Audio93278.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only for expandable playlists, the manager's saved status decides the next step:
        // EXPANDED expands again, and SAVED reloads with a one-day window. Any other status does
        // nothing.
        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus result = Audio93278_PlaylistManager.readStatus(this);
            if (result == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (result == PlaylistStatus.SAVED) {
                // Allow a one-day cache window.
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onPause() {
        super.onPause();

        if (audioService != null) {
            if (audioService.isPlaying()) {
                Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                if (display != null) {
                    int rotation = display.getRotation();
                    if (initialRotation == rotation) {
                        // Stop the song, as we're probably leaving the app
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
            }
        }

        // The scroll position is saved on every pause, and configurationChanging is cleared, so
        // the flag only covers the one recreation it was set for.
        saveScrollPosition();
        configurationChanging = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is busy.
        if (playlistExpandable && !Audio93278_PlaylistManager.isBusy(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags are cleared, so the next onStart binds again. A bind still waiting for its
        // connection, or one whose service disconnected, is released too.
        if (serviceBound || serviceStartRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // trackTitleView is looked up again by setTrackTitle. A null progressBar makes
        // progressUpdater and the position broadcasts skip their updates. The spinner is removed
        // from the menu.
        trackTitleView = null;
        progressBar = null;
        stopRefreshSpinner();
    }

    /**
     * Playback stops unless this is a configuration change, a running info task is cancelled, and
     * the service reference is dropped before the base class tears down.
     */
    @Override
    public void onDestroy() {
        // Stop playback unless this is a configuration change
        if (audioService != null && !configurationChanging && audioService.isPlaying()) {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        }

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int alpha) {
        // -1 is taken as no colour, and the previous toolbarColor is kept.
        if (color != -1) {
            toolbarColor = color;
        }
    }

    /**
     * Gives "soundboard_event".
     */
    private static String getEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // The parent screen counts as reachable only when the material theme is available through
        // themeHelper.
        return themeHelper.isThemeAvailable(this, "material");
    }

    /**
     * With a title, the label is the title followed by the artist, album and year that are
     * present, in parentheses and separated by commas, then the URI for URL items. For example,
     * title "Bell", artist "X" and album "Y" give "Bell (X, Y)". Without a title the URI is used,
     * and with neither the value stays empty. The result is always formatted through listening_to.
     */
    private String buildTrackLabel(AudioItem item) {
        String value = "";
        if (item != null) {
            String s = item.title;
            if (s != null && s.length() > 0) {
                String artistName = item.artist;
                boolean hasArtistName = artistName != null && artistName.length() > 0;

                String albumTitle = item.album;
                boolean hasAlbumTitle = albumTitle != null && albumTitle.length() > 0;

                String releaseDate = item.year;
                boolean hasReleaseDate = releaseDate != null && releaseDate.length() > 0;

                if (hasArtistName || hasAlbumTitle || hasReleaseDate) {
                    s += " (";

                    if (hasArtistName) {
                        s += artistName;
                        if (hasAlbumTitle) {
                            s += ", " + albumTitle;
                        }
                        if (hasReleaseDate) {
                            s += ", " + releaseDate;
                        }
                    } else if (hasAlbumTitle) {
                        s += albumTitle;
                        if (hasReleaseDate) {
                            s += ", " + releaseDate;
                        }
                    } else if (hasReleaseDate) {
                        s += releaseDate;
                    }
                    s += ")";
                }

                if (item.isUrl()) {
                    if (s.length() > 0) {
                        s += " ";
                    }
                    s += item.uri;
                }
                value = s;
            } else {
                String fileNameOrUrl = item.uri;
                if (fileNameOrUrl != null && fileNameOrUrl.length() > 0) {
                    value = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, value);
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE, as on
        // devices without phone hardware, gives false.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean canWriteSettings() {
        boolean isGranted = true;
        // Before Android 6.0 no separate grant is needed, so the answer is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            isGranted = Settings.System.canWrite(this);
        }
        return isGranted;
    }

    /**
     * Turns a RingtoneManager type into its label for error toasts; any type other than ringtone,
     * notification or alarm throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String typeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return typeName;
    }

    /**
     * Checks in order: storage mounted, playlist present, valid row, not a live stream, and
     * telephony present when the type is a ringtone. Each failed check shows a toast. If all pass,
     * SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void setItemAsSound(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String typeText = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                        Toast.makeText(this, typeText, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.garvevik.punching.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.garvevik.punching.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.garvevik.punching.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeText = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, typeText, Toast.LENGTH_LONG).show();
        }
    }

    private void saveWithPermission(int requestCode, int index) {
        // The choice is stored first, because with the permission missing the outcome arrives
        // later, in onRequestPermissionsResult or in the rationale dialog's handlers.
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the user is asked first; OK
            // requests the permission with the stored code, while Cancel or back drops the pending
            // choice.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio93278.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // The request code is the PERM_SET value, which onRequestPermissionsResult maps
                // back to the sound type.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // With storage permission already granted the sound is set straight away and the
            // pending choice is cleared.
            switch (requestCode) {
                case PERM_SET_RINGTONE:
                    setItemAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERM_SET_NOTIFICATION_SOUND:
                    setItemAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERM_SET_ALARM_SOUND:
                    setItemAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private static boolean isExternalStorageMounted() {
        // Only a writable MEDIA_MOUNTED state counts; read-only storage does not.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Opens the system write-settings screen for this package after the user agrees. The screen's
     * result carries no data, so onActivityResult relies on the pending fields set here.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                switch (whichButton) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.garvevik.punching"));
                        startActivityForResult(intent, REQUEST_CHANGE_SYSTEM_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * The same listener handles OK and Cancel and tells them apart by the button id; back or a tap
     * outside goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.ok, listener);
        builder.setNegativeButton(R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERM_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERM_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERM_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CHANGE_SYSTEM_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    saveWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void setTrackTitle(String text) {
        // The text is stored even when the view is not found, so it is still saved and shown again
        // on restore.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setTimeText(String text) {
        // The time view is looked up once and reused; timeBlinker also uses it.
        if (timeCurrentView == null) {
            timeCurrentView = findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Play track from playlist when user click on it in track list
     */
    private void playTrackAt(int trackIndex) {
        // The playlist index is set before anything else, so the row shows as current even if
        // nothing can be played. Playback needs an adapter item for the index and a service;
        // otherwise nothing is sent.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            // This is in case we changed the playlist from an external source
            audioService.setPlaylist(playlist);
            audioService.playerMode = 1;
            audioService.setContinuePlayback(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.garvevik.punching.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // The cached title view is dropped, so setTrackTitle looks it up again.
            trackTitleView = null;

            // If the service is not bound yet, the same play intent is used to bind, and the flag
            // keeps onStart from binding again.
            if (!serviceBound) {
                serviceStartRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * With a refresh item, a ProgressBar becomes its action view right away. Without one, only
     * startProgressWhenReady is set, and onCreateOptionsMenu starts the spinner once the item
     * exists.
     */
    private void startRefreshSpinner() {
        boolean delayStartProgress = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, new android.widget.ProgressBar(this));
            delayStartProgress = false;
        }

        startProgressWhenReady = delayStartProgress;
    }

    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }

        startProgressWhenReady = false;
    }

    /**
     * An empty template playlist with the screen's id, order and modes is placed in the manager's
     * slot. The EXPAND action then gets the four resource array ids, the JSON file name and a
     * request to save afterwards. The result comes back as PLAYLIST_EXPANDED or an ERROR
     * broadcast, and either one ends the spinner.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.garvevik.punching.Audio93278.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio93278_PlaylistManager.class);

        Playlist.Builder builder = new Playlist.Builder(Audio93278.this);
        builder.id = "Audio93278/playlist_0";
        builder.sortOrder = Playlist.SortOrder.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio93278_PlaylistManager.setLoadedPlaylist(builder.build());

        intent.putExtra("com.garvevik.punching.PlaylistManager.extra.FILES_RES_ID", R.array.Audio93278_track_files);
        intent.putExtra("com.garvevik.punching.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio93278_track_titles);
        intent.putExtra("com.garvevik.punching.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio93278_track_descriptions);
        intent.putExtra("com.garvevik.punching.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio93278_track_types);
        intent.putExtra("com.garvevik.punching.PlaylistManager.extra.FILENAME", "Audio93278_playlist.json");
        intent.putExtra("com.garvevik.punching.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Add the spinner to help give some feedback
        startRefreshSpinner();
    }

    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created only once; later calls swap in the new playlist.
        if (recyclerView.getAdapter() == null) {
            AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist);
            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The saved scroll position and a cache sync follow every refresh, since the rows may have
        // changed.
        restoreScrollPosition();
        syncCache();

        if (playlist != null && audioService != null) {
            // A launch track plays when the service is stopped, or paused on another playlist. A
            // service that is playing is not interrupted. The launch track is cleared in every
            // case. For example, with autoPlayTrack 2 and the service stopped, track 2 plays.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrackAt(autoPlayTrack);
                } else if (audioService.isPaused()) {
                    if (!samePlaylist) {
                        playTrackAt(autoPlayTrack);
                    }
                }
                autoPlayTrack = -1;
            } else {
                // Without a launch track, autoPlayPending applies the same rules to track 0; when
                // it is not set, the method returns here.
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrackAt(0);
                } else if (audioService.isPaused()) {
                    if (!samePlaylist) {
                        playTrackAt(0);
                    }
                }
            }
            autoPlayPending = false;
        }
    }

    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // Defaults to row 0 when nothing was saved.
            int position = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            // The first fully visible row is stored. -1, given when no row is fully visible, for
            // example in an empty list, is stored as 0. commit writes synchronously.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    editor.commit();
                }
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The stored preference comes first; the playlist, then the service, then OFF are used
        // only when it is null.
        Playlist.RepeatMode result = loadRepeatMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode result = null;

        SharedPreferences preferences = getSharedPreferences("com.garvevik.punching.SoundBoardActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            // OFF is the default name. valueOf throws IllegalArgumentException if the stored text
            // is not a RepeatMode name.
            String s = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(s);
        }

        return result;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = Playlist.ShuffleMode.SEQUENTIAL;
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * The new mode goes to the service, the playlist and the shared preference, in that order. The
     * preference keeps it for later launches and for getRepeatMode. A non-empty message is shown
     * in the shared toast.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }

        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        SharedPreferences preferences = getSharedPreferences("com.garvevik.punching.SoundBoardActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    private boolean isPlayingPlaylist() {
        // True only when both exist and the service's playlist is the same as this activity's.
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Before newList is handed to the service, the service's current track is carried into it.
     * When this activity's playlist field differs from the service's list and the service's list
     * is the same as newList, the playing item's position in newList is found and set as current.
     * Track positions are copied from the service in any case when it had a list.
     */
    private void syncAudioServicePlaylist(Playlist newList) {
        if (audioService != null && newList != null) {
            Playlist previousList = audioService.getPlaylist();
            if (previousList != null) {
                Playlist.checkState();
                Playlist current = playlist;
                boolean playlistIsSame;
                if (current != previousList) {
                    // A null playlist field fails the instanceof test and counts as different;
                    // otherwise every listed field must be equal.
                    playlistIsSame = current instanceof Playlist
                            && ObjectUtils.equal(previousList.sortOrder, current.sortOrder)
                            && ObjectUtils.equal(previousList.id, current.id)
                            && ObjectUtils.equal(previousList.title, current.title)
                            && ObjectUtils.equal(previousList.folder, current.folder)
                            && ObjectUtils.equal(previousList.shuffleMode, current.shuffleMode)
                            && ObjectUtils.equal(previousList.source, current.source)
                            && ObjectUtils.equal(previousList.repeatMode, current.repeatMode)
                            && ObjectUtils.equal(previousList.lastUpdated, current.lastUpdated)
                            && ObjectUtils.equal(previousList.items, current.items)
                            && ObjectUtils.equal(previousList.ownerClassName, current.ownerClassName);
                } else {
                    playlistIsSame = true;
                }

                if (!playlistIsSame) {
                    // If the service is playing some other playlist, the method returns here and
                    // the service's list stays untouched.
                    if (!previousList.isSameAs(newList)) {
                        return;
                    }

                    int audioItemIndex = previousList.getCurrentIndex();
                    // The stored index is kept when it still points at the service's current item.
                    // If not, the item is searched first by equals and then by case-insensitive
                    // URI. For example, a playing "a.mp3" that moved from row 2 to row 4 makes row
                    // 4 current.
                    if (audioItemIndex == -1 || !AudioItem.isSame(previousList.getItem(audioItemIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        audioItemIndex = -1;
                        if (audioItem != null) {
                            // Match the playing item first, then fall back to its URI
                            if (newList.items != null) {
                                int size = newList.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (audioItem.equals(newList.items.get(i))) {
                                        audioItemIndex = i;
                                        break;
                                    }
                                }
                            }
                            if (audioItemIndex == -1) {
                                String audioAbsUri = audioItem.uri;
                                if (newList.items != null && audioAbsUri != null) {
                                    int size = newList.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (audioAbsUri.equalsIgnoreCase(newList.items.get(i).uri)) {
                                            audioItemIndex = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // An index that was not found (-1) leaves newList's current index unchanged.
                    if (newList.isValidIndex(audioItemIndex)) {
                        newList.setCurrentIndex(audioItemIndex);
                    }
                }

                // Keep the progress markers up to date so that they are saved correctly
                newList.trackPositions = audioService.getTrackPositions();
            }

            audioService.setPlaylist(newList);
            audioService.playerMode = 1;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!"com.garvevik.punching.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.garvevik.punching.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.garvevik.punching.Audio93278.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service has no list or
                // holds the old one, in which case it is given the new list after the refresh.
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio93278_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // The saved repeat and shuffle modes override those in the loaded file.
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    syncAudioServicePlaylist(playlist);
                    refreshPlaylistView();
                    // The loaded playlist is saved back through the manager.
                    savePlaylist();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerMode = 1;
                    }
                }
            } else if ("com.garvevik.punching.Audio93278.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so build it from the resources
                expandPlaylist();
            } else if ("com.garvevik.punching.Audio93278.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same steps as a load, except that the playlist is not saved here, because
                // expandPlaylist already asked for a save after expanding. The spinner stops
                // whether or not a playlist came back.
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio93278_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    syncAudioServicePlaylist(playlist);
                    refreshPlaylistView();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerMode = 1;
                    }
                }
                stopRefreshSpinner();
            } else if (!"com.garvevik.punching.Audio93278.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.garvevik.punching.Audio93278.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is parsed as a PlaylistStatus name, and valueOf throws on an
                // unknown name. Only ERROR_EXPANDING stops the spinner.
                final String statusString = intent.getStringExtra("com.garvevik.punching.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives responses from the AudioService
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Broadcasts are ignored unless the service is playing this activity's playlist.
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.garvevik.punching.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.garvevik.punching.extra.STATE");
                intent.getIntExtra("com.garvevik.punching.extra.PLAYER_TYPE", 0);
                // A state change redraws every row, so each row's play and cache markers follow
                // the new state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.garvevik.punching.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    // The seek position moves the seek bar and time text directly, and only while
                    // progressBar is set.
                    final int position = intent.getIntExtra("com.garvevik.punching.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.garvevik.punching.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            } else if (!"com.garvevik.punching.broadcast.TRACK_CHANGED".equals(action)
                    && "com.garvevik.punching.broadcast.ERROR".equals(action)) {
                // A playback error message replaces the track title and is kept in statusText.
                String errorMessage = intent.getStringExtra("com.garvevik.punching.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
}
