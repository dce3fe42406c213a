package com.garvevik.punching;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A background thread for managing a playlist. Provides a asynchronous way of
 * loading, saving and expanding Playlist.
 */
public class Audio93278_PlaylistManager extends IntentService {

	/**
	 * Broadcast actions carry this prefix, which differs from EXTRA_PREFIX, so receivers must
	 * match on these constants.
	 */
	protected static final String ACTION_PREFIX = "com.garvevik.punching.Audio93278.PlaylistManager.";
	/** Prefix of the extras passed to and broadcasted by the PlaylistManager. */
	protected static final String EXTRA_PREFIX = "com.garvevik.punching.PlaylistManager.";
	/** Name of the preferences file that holds the status of the manager. */
	protected static final String PREFS_NAME = "com.garvevik.punching.Audio93278.PlaylistManager";
	
	/** Intent Actions supported by the PlaylistManager. */
	protected static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	protected static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	protected static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	protected static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/** Intent Actions broadcasted by the PlaylistManager. */
	protected static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	protected static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	protected static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";	
	protected static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	protected static final String BROADCAST_PLAYLIST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	/** Extras that can be passed to the PlaylistManager. */
	protected static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	protected static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	/** The maximum age, in milliseconds, an existing playlist file should be
	 * before it becomes stale and requires updating. A value of 0 will mean that
	 * the playlist is never considered to be stale (i.e., no forced updates).
	 * The default is 24 hours.
	 */
	protected static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	protected static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	protected static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	protected static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	protected static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	protected static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	/** Extras that are optionally broadcasted by the PlaylistManager. */
	protected static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	/** Key used for storing the current status of the manager to preferences. */
	protected static final String KEY_STATUS = "STATUS";
	
	/**
	 * The name labels the IntentService worker thread, which handles queued intents one at a time.
	 */
	public Audio93278_PlaylistManager() {
		super("Audio93278_PlaylistManager");
	}
	
	/**
	 * Create an intent for loading a playlist.
	 * @param context The context in which to create the intent.
	 * @param filename The filename of the playlist to load.
	 * @return The intent for loading the indicated playlist.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio93278_PlaylistManager.ACTION_LOAD,
				null, context, Audio93278_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check. When the extra is absent, onHandleIntent
		// uses one day instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Read the status of the PlaylistManager.
	 * @param context The context that's invoking this method.
	 * @return The current status of the PlaylistManager.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Returns UNKNOWN when no status was ever stored. valueOf throws if the stored string is
		// not a PlaylistStatus name.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ((settings != null) && (settings.contains(KEY_STATUS))) {
			status = PlaylistStatus.valueOf(settings.getString(KEY_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static public String getActionPrefix() { return ACTION_PREFIX; }
	
	/**
	 * Set the playlist most recently loaded by the Playlist Manager.
	 * @param playlist The playlist to set.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * @return The playlist most recently loaded by the Playlist Manager.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * Is the Playlist being expanded?
	 * @param context The context that is invoking this method.
	 * @return {@code true} If the Playlist is being expanded, {@code false} if not.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Is the Playlist being loaded?
	 * @param context The context that is invoking this method.
	 * @return {@code true} If the Playlist is being loaded, {@code false} if not.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING also counts as loading, and isSaving counts it too.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Is the Playlist Manager loading or saving?
	 * @param context The context that is invoking this method.
	 * @return {@code true} If the Playlist is being loaded, expanded or saved.
	 */
	static boolean isBusy(ContextWrapper context) {
		return isLoading(context) || isSaving(context);
	}

	/**
	 * Is a load or an expansion already under way, so that its broadcast is still to come?
	 * @param context The context that is invoking this method.
	 * @return {@code true} If the Playlist is being loaded or expanded.
	 */
	static boolean isInitialized(ContextWrapper context) {
		return isLoading(context);
	}

	/**
	 * Is the Playlist being saved?
	 * @param context The context that is invoking this method.
	 * @return {@code true} If the Playlist is being saved, {@code false} if not.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * These fields are volatile because onStartCommand reads and changes them on the main thread
	 * while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.Expander playlistExpander;
	private volatile Playlist.FileHandler playlistLoader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/** The playlist most recently loaded by the Playlist Manager. */
	private static Playlist loadedPlaylist;
	
	/**
	 * Load a playlist from a persistent storage and check if it's stale. Playlist
	 * files can become stale if, for example, the files should expire after a
	 * certain time.
	 * @param filename The filename of the file to load.
	 * @param maxStaleTime The maximum age in milliseconds; 0 or less disables the check.
	 * @return The loaded Playlist, assuming that loading was successful and the
	 * playlist is not stale. Otherwise {@code null} will be returned.
	 */
	private Playlist loadPlaylist(String filename, long maxStaleTime) {
		Playlist playlist = null;
		// Kept in a field so that ACTION_CANCEL can mark an in-progress load as cancelled.
		playlistLoader = new Playlist.FileHandler();
		if (playlistLoader != null) {
			try {
				// The time is taken before loading, so the load's own duration does not add to the
				// age.
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && (playlistLoader.state != Playlist.FileHandler.State.FAILED)) {
					final long age = now - playlistLoader.timestamp;
					// A timestamp in the future (negative age) also counts as stale. Example: with
					// a one-day limit, a 25-hour-old file gives STALE and null is returned.
					if ((maxStaleTime > 0) && ((age < 0) || (age > maxStaleTime))) {
						// The playlist is stale and should be re-expanded.
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = new Playlist(playlistLoader, this);
						setStatus(PlaylistStatus.FRESH);
						// Only a fresh playlist reaches AudioService.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}			
		}
		return playlist;
	}
	
	/**
	 * Set the status of the Playlist Manager.
	 * @param status The status that the Playlist Manager should now think that it's at.
	 */
	private void setStatus(PlaylistStatus status) {
		// The status is kept in memory and in preferences, so readStatus from other components
		// sees it.
		this.status = status;
		putStatus(KEY_STATUS, status);
	}
	
	/**
	 * Store a key,value pair for this application in its persistent storage. 
	 * @param key The key to set.
	 * @param status The status to associate with the key.
	 */
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the stored status is current once it returns.
				editor.commit();
			}
		}		
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Save a playlist to a persistent storage.
	 * @param playlist The playlist to save.
	 * @param filename The filename to use to save the playlist.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips to ERROR_SAVING and an error
		// broadcast.
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.FileHandler(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Broadcast messages to any listeners after an error has occurred. At a minimum,
	 * the status will be reported via {@code EXTRA_STATUS}. If relevant, a playlist
	 * ID and/or filename can be provided as well using {@code EXTRA_PLAYLIST_ID} and
	 * {@code EXTRA_FILENAME}, respectively.
	 * @param filename The filename that the error occurred on, or {@code null} if not relevant.
	 * @param playlistId The ID of the playlist that the error occurred on, or {@code null} if not relevant.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent message = new Intent();
		message.setAction(BROADCAST_PLAYLIST_ERROR);
		message.addCategory(Intent.CATEGORY_DEFAULT);
		// The broadcast reports the current status field, so setStatus must run before every
		// broadcastError.
		message.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			message.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			message.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(message);
	}
	
	/**
	 * Broadcast a {@code BROADCAST_PLAYLIST_SAVED} message.
	 * @param savedFilename The filename of the playlist that was saved.
	 */
	private void broadcastPlaylistSaved(String savedFilename) {
		final Intent message = new Intent();
		message.setAction(BROADCAST_PLAYLIST_SAVED);
		message.addCategory(Intent.CATEGORY_DEFAULT);
		message.putExtra(EXTRA_FILENAME, savedFilename);
		broadcastManager.sendBroadcast(message);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// Cancelling is done here on the main thread because onHandleIntent would see
			// ACTION_CANCEL only after earlier queued work finishes. The super call still queues
			// the intent, and onHandleIntent ignores it.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// Stop the playlist manager and tell any running loader or
				// expander to stop as well.
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.FileHandler.State.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent.
				final long maxStaleTime = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if ((filename != null) && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxStaleTime);
				} else {
					// A filename was not provided. This is bad.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Cancellation takes precedence over any playlist that was loaded.
				if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {
					// The manager was stopped (cancelled) before it could finish
					// loading the playlist.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					// Broadcast a message indicating that the playlist was
					// successfully loaded.
					final Intent message = new Intent();
					message.setAction(BROADCAST_PLAYLIST_LOADED);
					message.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before the broadcast so that receivers calling getLoadedPlaylist get
					// the new playlist.
					loadedPlaylist = playlist;
					message.putExtra(EXTRA_FILENAME, filename);
					message.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(message);
				} else {
					final Intent message = new Intent();
					message.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					message.addCategory(Intent.CATEGORY_DEFAULT);
					// EXTRA_STATUS tells receivers why nothing was loaded, for example STALE,
					// NOT_FOUND or ERROR_LOADING.
					message.putExtra(EXTRA_STATUS, status.name());
					message.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(message);
					return;
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist expandedPlaylist = null;
				// A snapshot, so the expansion works on one playlist even if loadedPlaylist
				// changes meanwhile.
				final Playlist currentPlaylist = loadedPlaylist;
				if (currentPlaylist != null) {
					final String playlistId = currentPlaylist.id;
					// All four resource ids must be passed. The default 0 names no resource, so
					// getStringArray fails with it.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled) {
						// The manager was stopped before it could even start
						// expanding the playlist.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
					} else if (currentPlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							// Kept in a field so that ACTION_CANCEL and onDestroy can cancel the
							// expansion.
							playlistExpander = new Playlist.Expander(currentPlaylist.id, currentPlaylist.title);
							if (playlistExpander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								// Options, filter, order and history carry over from the current
								// playlist.
								playlistExpander.options = currentPlaylist.options;
								playlistExpander.filter = currentPlaylist.filter;
								playlistExpander.order = currentPlaylist.order;
								playlistExpander.history = currentPlaylist.history;
								playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).toPlaylist();
							}
						}						
					}

					if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						// The expansion was cancelled.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (playlist != null) {
						expandedPlaylist = playlist;
						// The playlist that was in use has been expanded.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							// Broadcast a message to all listeners that the new
							// playlist has been loaded.
							final Intent message = new Intent();
							message.setAction(BROADCAST_PLAYLIST_EXPANDED);
							message.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast so receivers read the expanded
							// playlist.
							loadedPlaylist = expandedPlaylist;
							message.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(message);
						}						
						if (saveAfterExpanding) {
							// Saving runs after the broadcast, and its status replaces EXPANDED.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						// The selected songs could not be expanded.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// There was no playlist to expand so this is bad.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, or ERROR_SAVING if its arguments are invalid.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(loadedPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public void onDestroy() {
		// Stop any loading or expanding that may still be running.
		if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && ((playlistLoader.state == Playlist.FileHandler.State.PENDING) || (playlistLoader.state == Playlist.FileHandler.State.RUNNING))) {
			playlistLoader.state = Playlist.FileHandler.State.CANCELLED;
		}
		if ((playlistExpander != null) && ((playlistExpander.state == Playlist.Expander.State.PENDING) || (playlistExpander.state == Playlist.Expander.State.RUNNING))) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

}
