/*
 * Keeps a map of audio download items for the selected cache file and drives the services that
 * fill and store it. startDownload sends work to FileDownloader, and startSave and startLoad send
 * work to AudioCacheSaver and AudioCacheLoader. Their results come back as local broadcasts to
 * four inner receivers, which are registered in onCreate and unregistered in onDestroy. Each
 * receiver updates the map or the bookkeeping fields and sends its own AudioCache-level broadcast.
 * The static registry `caches` lets other components reach a map by file name. The service stays
 * in the foreground while activeDownloadCount is above zero, and a map is saved only when
 * lastChangeTime is newer than lastSaveTime.
 */
package com.garvevik.punching;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients either bind and get this instance through ServiceBinder, or start it with one of the
 * AudioCache actions handled in onStartCommand.
 */
public class AudioCacheService extends Service implements CacheStatusListener {
    
    /**
     * Process-wide registry from cache file name to map, shared by every instance because it is
     * static. It stays null until the first registerCache call with a non-empty name, so getCache
     * returns null before that.
     */
    private static Map<String, AudioCacheMap> caches;
    
    /**
     * Name of the cache file whose map is held in cache, and empty when none is selected.
     * selectCache sets it and unloadCache clears it. startDownload sends it with each download so
     * that download events can be matched back to this file.
     */
    String currentFileName = "";
    
    /**
     * Each receiver is created and registered in onCreate, then unregistered and set to null in
     * onDestroy.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Cache file with a save under way. startSave refuses a second save of the same name until a
     * saver result clears this back to empty.
     */
    private String pendingSaveFileName;
    /**
     * File the loader is working on. startLoad ignores a repeat of this name, and CANCELLED,
     * FILE_NOT_FOUND and ERROR loader results are acted on only when their file name matches it.
     */
    private String loadingFileName;
    /**
     * When non-empty, the saver receiver starts a load of this name after any save result and then
     * clears it. startLoad and the LOADED handler also clear it when the names match.
     */
    private String pendingLoadFileName = "";
    
    /**
     * Wall-clock milliseconds of the last status change to the map. isChanged compares it with
     * lastSaveTime, so a change at 1000 and a save at 900 means a save is due.
     */
    private long lastChangeTime;
    /**
     * Set only when a save this service started reports SAVED.
     */
    private long lastSaveTime;
    
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Count of startDownload calls still holding the foreground notification. Each finishing path
     * lowers it, it is clamped so it never stays below zero, and reaching zero triggers
     * saveIfChanged and stopForeground.
     */
    private int activeDownloadCount;
    /**
     * Optional listener that receives each status change after the STATUS_CHANGE broadcast. While
     * it is null, only the broadcast goes out.
     */
    private CacheStatusListener.StatusCallback statusListener;
    
    /**
     * Set as the delete listener on every map this service adopts. A successful delete becomes a
     * DELETED broadcast, and a failed one becomes an ERROR broadcast with the formatted message.
     * It is declared before cache, so it is already assigned when cache's initializer runs.
     */
    private AudioCacheMap.DeleteListener deleteCallback = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String fileName, String path,
            boolean result) {
            if (result) {
                broadcastDeleted(fileName, path);
            } else {
                broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    
    /**
     * The field initializer gives the map no status listener, because statusCallback is declared
     * further down and is still null at this point. onCreate attaches it.
     */
    AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), this.deleteCallback);
    
    /**
     * Keys whose downloads this service queued or saw start. The ArraySet is created on the first
     * add and set back to null whenever it becomes empty, so null and empty mean the same.
     */
    private Set<String> pendingDownloads;
    
    /**
     * Status listener attached to the active map. Every change stamps lastChangeTime, which keeps
     * isChanged true until the next completed save. It then broadcasts STATUS_CHANGE with the enum
     * name and the key. It uses broadcastManager, so it only works after onCreate.
     */
    private CacheStatusListener.StatusCallback statusCallback = new CacheStatusListener.StatusCallback() {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            
            //broadcast
            Intent intent = new Intent();
            intent.setAction("com.garvevik.punching.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            
            //extras
            intent.putExtra("com.garvevik.punching.extra.STATUS", status.name());
            intent.putExtra("com.garvevik.punching.extra.FILE", key);
            
            broadcastManager.sendBroadcast(intent);
            
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };
    
    /**
     * First constructor argument of every AudioCacheMap this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }
    
    /**
     * In-process broadcast manager, assigned in onCreate. It carries every event this service
     * receives or sends.
     */
    LocalBroadcastManager broadcastManager;
    
    /**
     * Raises the download count and puts the service in the foreground under the download
     * notification id. Calling startForeground again with the same id replaces the shown
     * notification instead of adding one.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloadCount++;
        
        startForeground(R.id.audio_download_notification, notification);
    }
    
    /**
     * Adds or replaces the entry for fileName, or removes it when map is null. A null or empty
     * name is ignored. Because the registry is static, it also holds maps of cache files that are
     * not currently selected.
     */
    public static void registerCache(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            
            if (caches != null) {
                if (map != null) {
                    caches.put(fileName, map);
                } else {
                    caches.remove(fileName);
                }
            }
        }
    }
    
    /**
     * Reads the flag that markNotFound writes to the private "AudioCacheService" preferences. It
     * returns false for an empty name or a name never marked, and expects fileName to be non-null
     * because it calls length() directly.
     */
    static boolean isNotFound(Context context, String fileName) {
        boolean ret = false;
        
        if (fileName.length() > 0) {
            SharedPreferences p = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            
            if (p != null) {
                ret = p.getBoolean("notfound_" + fileName, false);
            }
        }
        
        return ret;
    }
    
    /**
     * Registers the map under fileName so AudioCacheSaver can reach it by name, records the
     * pending name, then starts the saver. It returns early for a missing name or map, or when the
     * same name is already pending.
     */
    private void startSave(String fileName, AudioCacheMap map) {
        if (fileName == null || fileName.length() == 0 || map == null || fileName.equals(pendingSaveFileName)) {
            return;
        }
        
        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerCache(fileName, map);
        intent.putExtra("com.garvevik.punching.extra.FILENAME", fileName);
        
        pendingSaveFileName = fileName;
        
        // On API 26 and later, a service started this way has to call startForeground itself
        // shortly after it starts.
        ContextCompat.startForegroundService(this, intent);
    }
    
    /**
     * Returns null for a null or empty name, before anything is registered, or for an unknown
     * name.
     */
    public static AudioCacheMap getCache(String fileName) {
        AudioCacheMap ret = null;
        
        if (fileName != null && fileName.length() > 0 && caches != null) {
            ret = caches.get(fileName);
        }
        
        return ret;
    }
    
    /**
     * Writes the not-found flag that isNotFound reads back. apply() updates the in-memory
     * preferences at once and writes to disk in the background.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences p = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            
            if (p != null) {
                SharedPreferences.Editor editor = p.edit();
                
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    
                    editor.apply();
                }
            }
        }
    }
    
    /**
     * Saves the active map under currentFileName only when a status change came after the last
     * completed save.
     */
    private void saveIfChanged() {
        if (isChanged()) {
            startSave(currentFileName, cache);
        }
    }
    
    /**
     * Tells listeners that key already has a file at path, so no download was started for it.
     */
    private void broadcastAlreadyInCache(String key, String path) {
        //broadcast
        Intent intent = new Intent();
        intent.setAction("com.garvevik.punching.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        
        //extras
        intent.putExtra("com.garvevik.punching.extra.FROM_URI", key);
        intent.putExtra("com.garvevik.punching.extra.TO_PATH", path);
        
        broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Both timestamps start at 0, so a new service reports no change until the first status
     * change.
     */
    private boolean isChanged() {
        return lastChangeTime > lastSaveTime;
    }
    
    /**
     * Builds the notification once on the "audio_cache" channel and reuses it. Callers set the
     * content text and progress on this shared builder before each build, so values left over from
     * one call carry into the next.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory("service")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        
        return notificationBuilder;
    }
    
    //returns the part of the path after the last '/' (or '\')
    private static String getLastPathSegment(String path) {
        if (path == null) {
            return "";
        }
        
        // Tries '/' first and falls back to '\\' only when there is no '/'. For example,
        // "a/b\\c.mp3" gives "b\\c.mp3", "x\\y.mp3" gives "y.mp3", and a path with neither
        // separator comes back whole.
        int index = path.lastIndexOf('/');
        if (index < 0) {
            index = path.lastIndexOf('\\');
        }
        if (index >= 0) {
            path = path.substring(index + 1);
        }
        
        return path;
    }
    
    /**
     * Adding a key that is already present leaves the set unchanged.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        
        pendingDownloads.add(key);
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        // Must be set before any receiver is registered or any broadcast is sent, because
        // everything below depends on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        
        // Notification channels exist from API 26. The id "audio_cache" must match the id
        // getNotificationBuilder uses. The channel has low importance, is hidden on the lock
        // screen, and shows no badge, light or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { //required API 26+
            NotificationChannel channel = new NotificationChannel(
                "audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);
            
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            
            notificationManager.createNotificationChannel(channel);
        }
        
        // The field initializer already built a map, so this replaces it only when it is null or
        // the shared EMPTY map. statusCallback is attached here in either case.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
        }
        cache.statusListener = statusCallback;
        
        // The null checks keep a receiver from being created and registered twice. This one
        // listens for all five FileDownloader events.
        if (fileDownloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.garvevik.punching.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.garvevik.punching.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.garvevik.punching.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.garvevik.punching.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.garvevik.punching.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
            }
        }
        
        if (saverReceiver == null) {
            IntentFilter saverIntentFilter = new IntentFilter("com.garvevik.punching.AudioCacheSaver.broadcast.SAVED");
            saverIntentFilter.addAction("com.garvevik.punching.AudioCacheSaver.broadcast.CANCELLED");
            saverIntentFilter.addAction("com.garvevik.punching.AudioCacheSaver.broadcast.ERROR");
            saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverIntentFilter);
                
                // No save is in flight at startup, so startSave's duplicate check compares against
                // an empty name.
                pendingSaveFileName = "";
            }
        }
        
        if (loaderReceiver == null) {
            IntentFilter loaderIntentFilter = new IntentFilter("com.garvevik.punching.AudioCacheLoader.broadcast.LOADED");
            loaderIntentFilter.addAction("com.garvevik.punching.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderIntentFilter.addAction("com.garvevik.punching.AudioCacheLoader.broadcast.CANCELLED");
            loaderIntentFilter.addAction("com.garvevik.punching.AudioCacheLoader.broadcast.ERROR");
            loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderIntentFilter);
                
                // No load is in flight at startup, so startLoad's repeat check compares against an
                // empty name.
                loadingFileName = "";
            }
        }
        
        if (updaterReceiver == null) {
            IntentFilter updaterIntentFilter = new IntentFilter("com.garvevik.punching.AudioCacheUpdater.broadcast.SAVED");
            updaterIntentFilter.addAction("com.garvevik.punching.AudioCacheUpdater.broadcast.CANCELLED");
            updaterIntentFilter.addAction("com.garvevik.punching.AudioCacheUpdater.broadcast.ERROR");
            updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterIntentFilter);
            }
        }
    }
    
    @Override
    public void onDestroy() {
        // Receivers are removed first, so no download, save or load result reaches this instance
        // while or after its map is released below.
        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing the pending save name drops tracking of a save still under way. Its result
            // will no longer be received here.
            pendingSaveFileName = "";
        }
        
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        
        // Runs after the receivers are gone but while cache is still set. startSave registers the
        // map in the static registry before starting the saver, so the map stays reachable by name
        // after the field is cleared.
        saveIfChanged();
        
        // Detaches both callbacks, so a map kept in the registry stops calling back into this
        // destroyed instance.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        
        super.onDestroy();
    }
    
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Expects a non-null intent that carries an action. The START action only brings the
        // service up.
        String action = intent.getAction();
        // Each non-START action reads its extras and calls the matching method. SET_ITEM is
        // accepted and does nothing.
        if (!action.equals("com.garvevik.punching.AudioCache.action.START")) {
            if (action.equals("com.garvevik.punching.AudioCache.action.SAVE_CACHE")) {
                String key = intent.getStringExtra("com.garvevik.punching.extra.FILENAME");
                // A missing or empty FILENAME falls back to currentFileName. If that is empty too,
                // startSave receives an empty name and returns without saving.
                if ((key == null || key.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                    key = currentFileName;
                }
                // With ONLY_IF_CHANGED true, the save runs only when isChanged() holds. Otherwise
                // it always runs.
                boolean onlyIfChanged = intent.getBooleanExtra("com.garvevik.punching.extra.ONLY_IF_CHANGED", false);
                if (!onlyIfChanged || isChanged()) {
                    saveCache(key);
                }
            } else if (action.equals("com.garvevik.punching.AudioCache.action.LOAD_CACHE")) {
                String key = intent.getStringExtra("com.garvevik.punching.extra.FILENAME");
                if ((key == null || key.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                    key = currentFileName;
                }
                // startLoad ignores an empty name and the name already being loaded.
                startLoad(key);
            } else if (action.equals("com.garvevik.punching.AudioCache.action.SET_ITEM")) {
            } else if (action.equals("com.garvevik.punching.AudioCache.action.DOWNLOAD")) {
                //extras
                String key = intent.getStringExtra("com.garvevik.punching.extra.FROM_URI");
                boolean overwrite = intent.getBooleanExtra("com.garvevik.punching.extra.OVERWRITE", false);
                boolean autoplay = intent.getBooleanExtra("com.garvevik.punching.extra.AUTOPLAY", false);
                PendingIntent autoplayIntent = intent.getParcelableExtra("com.garvevik.punching.extra.AUTOPLAY_INTENT");
                
                // startDownload handles the foreground notification, the count and the pending set
                // for this request.
                startDownload(key, overwrite, autoplay, autoplayIntent);
            } else if (action.equals("com.garvevik.punching.AudioCache.action.DELETE")) {
                //extras
                String key = intent.getStringExtra("com.garvevik.punching.extra.FROM_URI");
                
                deleteCachedFile(key);
            }
        }
        
        // The system does not recreate the service after it is killed unless new start intents are
        // waiting.
        return START_NOT_STICKY;
    }
    
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
    
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again after all of them
        // had unbound.
        return true;
    }
    /**
     * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
     * tagged with another cache file name. For a pending key, SAVED, CANCELLED and ERROR each
     * remove the key from pendingDownloads and lower activeDownloadCount. When the count reaches
     * zero, the map is saved if changed and the service leaves the foreground. SAVED also fires
     * the autoplay intent and broadcasts DOWNLOADED.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garvevik.punching.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.garvevik.punching.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.garvevik.punching.extra.PATH");
                    PendingIntent autoplayIntent = null;
                    boolean autoplay = intent.getBooleanExtra("com.garvevik.punching.extra.AUTOPLAY", false);
                    // Autoplay runs before the pending check, so it fires even for a key this
                    // service did not track. A cancelled PendingIntent is ignored.
                    if (autoplay) {
                        autoplayIntent = intent.getParcelableExtra("com.garvevik.punching.extra.AUTOPLAY_INTENT");
                        try {
                            if (autoplayIntent != null) {
                                autoplayIntent.send();
                            }
                        } catch (PendingIntent.CanceledException cex) {
                            //cancelled
                        }
                    }
                    
                    // Only a key in pendingDownloads lowers the count, so a result for an
                    // untracked key leaves activeDownloadCount unchanged.
                    boolean pending = isPendingDownload(key);
                    if (pending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        
                        broadcastDownloaded(key, path);
                        activeDownloadCount--;
                        // Clamped at zero. A count of 1 becomes 0, the map is saved if changed,
                        // and the notification is removed.
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            
                            saveIfChanged();
                            
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.garvevik.punching.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.garvevik.punching.extra.KEY");
                if (key != null && key.length() > 0) {
                    // CANCELLED only releases the count for a pending key and sends no broadcast
                    // of its own.
                    boolean pending = isPendingDownload(key);
                    if (pending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            
                            saveIfChanged();
                            
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.garvevik.punching.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.garvevik.punching.extra.KEY");
                if (key != null && key.length() > 0) {
                    // ERROR likewise releases a pending key's count without sending any broadcast.
                    boolean pending = isPendingDownload(key);
                    if (pending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            
                            saveIfChanged();
                            
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    /**
     * Acts only on results whose file name matches pendingSaveFileName and ignores the rest. Each
     * outcome clears the pending name, which lets the next save start, and then starts a queued
     * load if one is set.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garvevik.punching.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.garvevik.punching.extra.FILENAME");
                if (fileName != null && fileName.equals(pendingSaveFileName)) {
                    // Only a successful save moves lastSaveTime forward, so isChanged stays true
                    // after a cancelled or failed save and a later saveIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();
                    
                    //broadcast
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.garvevik.punching.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    
                    //extras
                    broadcastIntent.putExtra("com.garvevik.punching.extra.FILENAME", fileName);
                    
                    broadcastManager.sendBroadcast(broadcastIntent);
                    
                    pendingSaveFileName = "";
                    
                    // startLoad already clears the queued name when it matches, and the assignment
                    // after it clears the name in any case.
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoad(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.garvevik.punching.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.garvevik.punching.extra.FILENAME");
                if (fileName != null && fileName.equals(pendingSaveFileName)) {
                    broadcastCancelled(fileName);
                    
                    pendingSaveFileName = "";
                    
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoad(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.garvevik.punching.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.garvevik.punching.extra.FILENAME");
                if (fileName != null && fileName.equals(pendingSaveFileName)) {
                    // This ERROR broadcast carries an empty FILE extra, not the file name.
                    broadcastError();
                    
                    pendingSaveFileName = "";
                    
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoad(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }
    /**
     * Handles AudioCacheLoader results. A LOADED with MERGE_AND_DELETE adopts the map registered
     * under another file name, merges the current map into it, and re-registers it under
     * currentFileName. It then deletes the other file and forgets that file's name. A plain LOADED
     * for currentFileName selects the loaded map. The other results are acted on only for the file
     * being loaded, except FILE_NOT_FOUND in merge mode, which only marks the file not found.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garvevik.punching.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.garvevik.punching.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean merge = intent.getBooleanExtra("com.garvevik.punching.extra.MERGE_AND_DELETE", false);
                    if (merge) {
                        boolean success = false;
                        
                        // A file is never merged into itself, and nothing happens unless a map is
                        // registered under fileName.
                        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            AudioCacheMap otherCache = getCache(fileName);
                            if (otherCache != null) {
                                otherCache.deleteListener = deleteCallback;
                                otherCache.statusListener = statusCallback;
                                
                                // The current map is merged into the loaded one, not the reverse,
                                // and the loaded map then becomes the current map.
                                if (otherCache != cache && cache != null) {
                                    otherCache.merge(cache);
                                }
                                
                                cache = otherCache;
                                
                                // Re-registers the adopted map under the current file name, so a
                                // later save of currentFileName stores the merged contents.
                                registerCache(currentFileName, cache);
                                
                                // getFileStreamPath points into the app's private files directory.
                                // The merged source file is deleted in the background and the
                                // result is ignored.
                                File temp = getFileStreamPath(fileName);
                                String path = temp.getAbsolutePath();
                                if (temp.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onFinished(boolean result) {
                                        }
                                    });
                                    
                                    task.execute(path);
                                }
                                
                                // Marks the source file not found so isNotFound reports it from
                                // now on, and drops its registry entry.
                                markNotFound(AudioCacheService.this, fileName);
                                
                                if (fileName != null && fileName.length() > 0 && caches != null) {
                                    caches.remove(fileName);
                                }
                                
                                success = true;
                            }
                        }
                        
                        if (success) {
                            // Stamps a change so that isChanged holds and the merged map is saved
                            // at the next saveIfChanged or ONLY_IF_CHANGED request.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else {
                        //only pick it up if correct file
                        if (fileName.equals(currentFileName)) {
                            // With merge true, a registered map for the name takes in the current
                            // map's items. If none is registered, selectCache registers a fresh
                            // map and calls startLoad for the same name.
                            selectCache(fileName, true);
                            
                            if (fileName.equals(pendingLoadFileName)) {
                                pendingLoadFileName = "";
                            }
                            
                            lastChangeTime = System.currentTimeMillis();
                            
                            broadcastLoaded(fileName);
                            
                            // Cleared only after selectCache. If selectCache called startLoad for
                            // this same name, the still-set loadingFileName made that call return
                            // without starting a second load.
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.garvevik.punching.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.garvevik.punching.extra.FILENAME");
                // Only the load this service is tracking is reported as cancelled.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.garvevik.punching.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.garvevik.punching.extra.FILENAME");
                //merge?
                boolean merge = intent.getBooleanExtra("com.garvevik.punching.extra.MERGE_AND_DELETE", false);
                // In merge mode, a missing file is only flagged: no error is broadcast and
                // loadingFileName is left as it is.
                if (merge) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    
                    loadingFileName = "";
                }
            } else if ("com.garvevik.punching.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.garvevik.punching.extra.FILENAME");
                //merge?
                boolean merge = intent.getBooleanExtra("com.garvevik.punching.extra.MERGE_AND_DELETE", false);
                // Errors in merge mode are dropped without any broadcast.
                if (!merge && fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    
                    loadingFileName = "";
                }
            }
        }
    }
    /**
     * Handles FileDownloader events. An event is local when its AUDIO_CACHE_FILENAME equals
     * currentFileName. A non-local event is still applied when the current map already tracks the
     * key. A DOWNLOADED for another cache file is also passed to AudioCacheUpdater, so that file's
     * map gets the result.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A null file name is never local. An event sent while currentFileName was empty
            // counts as local as long as currentFileName is still empty.
            boolean local = false;
            String fileName = intent.getStringExtra("com.garvevik.punching.extra.AUDIO_CACHE_FILENAME");
            if (fileName != null && fileName.equals(currentFileName)) {
                local = true;
            }
            
            // DOWNLOADING adds the key to pendingDownloads without changing activeDownloadCount.
            if ("com.garvevik.punching.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                
                String key = intent.getStringExtra("com.garvevik.punching.extra.FROM_URI");
                
                //ignore from other cache?
                if (key != null && key.length() > 0) {
                    if (local || cache.hasItem(key)) {
                        String path = intent.getStringExtra("com.garvevik.punching.extra.TO_PATH");
                        
                        cache.setStatus(key, CacheItem.Status.DOWNLOADING);
                        addPendingDownload(key);
                        
                        //broadcast
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.garvevik.punching.AudioCache.broadcast.DOWNLOADING");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        
                        //extras
                        broadcastIntent.putExtra("com.garvevik.punching.extra.FROM_URI", key);
                        broadcastIntent.putExtra("com.garvevik.punching.extra.TO_PATH", path);
                        
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            
            // Set by the finishing branches. It is true when this event ends a download that is
            // counted here.
            boolean finished = false;
            
            if ("com.garvevik.punching.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                
                String key = intent.getStringExtra("com.garvevik.punching.extra.FROM_URI");
                
                //ignore from other cache?
                if (key != null && key.length() > 0) {
                    if (local || cache.hasItem(key)) {
                        String path = intent.getStringExtra("com.garvevik.punching.extra.TO_PATH");
                        // The cached flag is set first, so when setStatus fires the status
                        // callback the item already reads as cached.
                        cache.setCached(key, true);
                        cache.setStatus(key, CacheItem.Status.DOWNLOADED);
                        
                        PendingIntent autoplayIntent = null;
                        boolean autoplay = intent.getBooleanExtra("com.garvevik.punching.extra.AUTOPLAY", false);
                        if (autoplay) {
                            autoplayIntent = intent.getParcelableExtra("com.garvevik.punching.extra.AUTOPLAY_INTENT");
                            try {
                                if (autoplayIntent != null) {
                                    autoplayIntent.send();
                                }
                            } catch (PendingIntent.CanceledException cex) {
                                //cancelled
                            }
                        }
                        
                        // Read before the key is removed below, otherwise isPendingDownload would
                        // always be false here. A local download finishes even if its key was
                        // never marked pending.
                        finished = local || isPendingDownload(key);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        
                        broadcastDownloaded(key, path);
                        if (finished) {
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                
                                saveIfChanged();
                                
                                stopForeground(true);
                            }
                        }
                    }
                    
                    if (!local) { //download belongs to another cache file
                        String path = intent.getStringExtra("com.garvevik.punching.extra.TO_PATH");
                        // Runs whether or not the current map tracked the key, so this map and the
                        // other file's map can both record the same download. All original extras
                        // are copied, then the file name, key and path are set under the updater's
                        // extra names.
                        if (fileName != null && fileName.length() > 0
                            && key != null && key.length() > 0
                            && path != null && path.length() > 0) {
                            Intent updateIntent = new Intent("com.garvevik.punching.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.garvevik.punching.extra.AUDIO_CACHE_FILENAME", fileName);
                            updateIntent.putExtra("com.garvevik.punching.extra.KEY", key);
                            updateIntent.putExtra("com.garvevik.punching.extra.PATH", path);
                            
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else if ("com.garvevik.punching.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.garvevik.punching.extra.FROM_URI");
                
                if (key != null && key.length() > 0) {
                    if (local || cache.hasItem(key)) {
                        //update progress
                        long progressBytes = intent.getLongExtra("com.garvevik.punching.extra.PROGRESS_BYTES", 0);
                        long totalLength = intent.getLongExtra("com.garvevik.punching.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.garvevik.punching.extra.TO_PATH");
                        String shortPath = path != null ? getLastPathSegment(path) : "";
                        
                        Notification notification = getNotificationBuilder()
                            .setContentText(shortPath)
                            .setProgress((int) totalLength, (int) progressBytes, false)
                            .build();
                        
                        // Posts under the same id that startForeground used, so the foreground
                        // notification is updated in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.garvevik.punching.FileDownloader.broadcast.CANCELLED".equals(action)) {
                
                String key = intent.getStringExtra("com.garvevik.punching.extra.FROM_URI");
                
                if (key != null && key.length() > 0) {
                    if (local || cache.hasItem(key)) {
                        // Unlike DOWNLOADED, the key leaves the pending set only when this event
                        // finishes a counted download.
                        cache.setStatus(key, CacheItem.Status.CANCELLED);
                        finished = local || isPendingDownload(key);
                        if (finished) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                
                                saveIfChanged();
                                
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.garvevik.punching.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.garvevik.punching.extra.FROM_URI");
                
                if (key != null && key.length() > 0) {
                    if (local || cache.hasItem(key)) {
                        cache.setStatus(key, CacheItem.Status.ERROR);
                        
                        // When the ERROR_MESSAGE extra is present, it is forwarded under the FILE
                        // extra of this service's ERROR broadcast. Otherwise broadcastError sends
                        // an ERROR with an empty FILE.
                        String filename = intent.getStringExtra("com.garvevik.punching.extra.ERROR_MESSAGE");
                        if (filename != null && filename.length() > 0) {
                            
                            //broadcast
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.garvevik.punching.AudioCache.broadcast.ERROR");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            
                            //extras
                            broadcastIntent.putExtra("com.garvevik.punching.extra.FILE", filename);
                            
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            broadcastError();
                        }
                        finished = local || isPendingDownload(key);
                        if (finished) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                
                                saveIfChanged();
                                
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * True while fileName is the cache file that service is loading.
     */
    static boolean isLoadingCache(AudioCacheService service, String fileName) {
        // Static, so it reads the private field of the given instance. It expects a non-null
        // service and returns false for a null name.
        return fileName != null && fileName.equals(service.loadingFileName);
    }
    
    /**
     * Lets go of fileName's map. It stays registered for a save under way.
     */
    final void unloadCache(String fileName) {
        // Any other name leaves everything unchanged. The fresh map is not registered, and it gets
        // statusCallback, as the map set up in onCreate does.
        if (fileName != null && fileName.equals(currentFileName)) {
            cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
            cache.statusListener = statusCallback;
            currentFileName = "";
        }
    }
    
    /**
     * The file of that name in the cache directory.
     */
    public final String getCacheFilePath(String fileName) {
        // Resolved against the active map's directory. With no active map, the parent is an empty
        // string.
        return new File(getCacheDirectory(), fileName).getPath();
    }
    
    //start saving the current cache
    final void saveCache(String fileName) {
        // Goes through startSave, so an empty name, or a save already pending for that name, does
        // nothing.
        startSave(fileName, cache);
    }
    
    /**
     * Passes straight to the active map. With no active map, as after onDestroy, the call is
     * dropped.
     */
    public final void updateItemProgress(String key, int increment) {
        if (cache != null) {
            cache.updateProgress(key, increment);
        }
    }
    
    /**
     * Same pass-through as updateItemProgress, also setting the status. It does nothing without an
     * active map.
     */
    public final void updateItemProgressStatus(String key, int increment, CacheItem.Status status) {
        if (cache != null) {
            cache.updateProgressStatus(key, increment, status);
        }
    }
    
    /**
     * A status change on the map reaches statusCallback, which stamps the change time and
     * broadcasts it.
     */
    public final void setItemStatus(String key, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }
    
    /**
     * Used by both the downloader and the updater receivers. path is null when the event carried
     * no TO_PATH.
     */
    final void broadcastDownloaded(String key, String path) {
        //broadcast
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.garvevik.punching.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        
        //extras
        broadcastIntent.putExtra("com.garvevik.punching.extra.FROM_URI", key);
        broadcastIntent.putExtra("com.garvevik.punching.extra.TO_PATH", path);
        
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    /**
     * Switches the active map to fileName's. A registered map is adopted with this service's
     * listeners and, when merge is true, first takes in the current map's items. With none
     * registered, a new empty map is registered and a load is started, whose LOADED result selects
     * the name again. currentFileName is set last in both cases.
     */
    final void selectCache(String fileName, boolean merge) {
        AudioCacheMap newCache = getCache(fileName);
        if (newCache == null) {
            cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
            cache.statusListener = statusCallback;
            
            //add to global
            registerCache(fileName, cache);
            
            startLoad(fileName);
        } else {
            newCache.deleteListener = deleteCallback;
            newCache.statusListener = statusCallback;
            
            if (merge && cache != null && newCache != cache) {
                newCache.merge(cache);
            }
            
            cache = newCache;
        }
        
        currentFileName = fileName;
    }
    
    /**
     * Starts AudioCacheLoader with a plain startService, unlike saves, and records the name so
     * that repeats and late results can be matched.
     */
    final void startLoad(String fileName) {
        if (fileName == null || fileName.length() == 0 ||
            fileName.equals(loadingFileName)) {
            return;
        }
        
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.garvevik.punching.extra.FILENAME", fileName);
        
        loadingFileName = fileName;
        
        startService(intent);
        
        // A load started directly also satisfies a queued load of the same name.
        if (fileName.equals(pendingLoadFileName)) {
            pendingLoadFileName = "";
        }
    }
    
    /**
     * With no active map, returns CacheItem.empty() instead of asking a map.
     */
    public final CacheItem getItem(String key) {
        CacheItem ret;
        
        if (cache != null) {
            ret = cache.getItem(key);
        } else {
            ret = CacheItem.empty();
        }
        
        return ret;
    }
    
    /**
     * False when there is no active map or the map has no entry for key.
     */
    public final boolean isTracked(String key) {
        boolean ret = false;
        
        if (cache != null) {
            ret = cache.hasItem(key);
        }
        
        return ret;
    }
    /**
     * False with no active map. Otherwise the active map decides.
     */
    public final boolean isCached(String key) {
        boolean ret = false;
        
        if (cache != null) {
            ret = cache.isCached(key);
        }
        
        return ret;
    }
    
    /**
     * Returns the full file path for a given key (URI).
     */
    public final String getFilePath(String key) {
        // Returns an empty string rather than null when there is no active map.
        String ret = "";
        
        if (cache != null) {
            ret = cache.getFilePath(key);
        }
        
        return ret;
    }
    
    /**
     * Returns the file name for a given key (URI).
     */
    public final String getFileName(String key) {
        // Returns an empty string when there is no active map.
        String ret = "";
        
        if (cache != null) {
            ret = cache.getFileName(key);
        }
        
        return ret;
    }
    
    /**
     * Sent after a plain load is selected or a merge is adopted, with the cache file name as
     * FILENAME.
     */
    final void broadcastLoaded(String fileName) {
        //broadcast
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.garvevik.punching.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        
        //extras
        broadcastIntent.putExtra("com.garvevik.punching.extra.FILENAME", fileName);
        
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    
    /**
     * Shared by save and load cancellations, both of which put the cache file name in FILENAME.
     */
    final void broadcastCancelled(String fileName) {
        //broadcast
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.garvevik.punching.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        
        //extras
        broadcastIntent.putExtra("com.garvevik.punching.extra.FILENAME", fileName);
        
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    /**
     * Sent from deleteCallback and from deleteCachedFile's task callback after a file is removed.
     */
    final void broadcastDeleted(String key, String path) {
        //broadcast
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.garvevik.punching.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        
        //extras
        broadcastIntent.putExtra("com.garvevik.punching.extra.FROM_URI", key);
        broadcastIntent.putExtra("com.garvevik.punching.extra.TO_PATH", path);
        
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    /**
     * Sets the map's cached flag for key to the pinned value. It does nothing without an active
     * map.
     */
    public final void setItemPinned(String key, boolean pinned) {
        if (cache != null) {
            cache.setCached(key, pinned);
        }
    }
    
    /**
     * Generic error with an empty FILE extra and no ERROR_MESSAGE extra.
     */
    final void broadcastError() {
        //broadcast
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.garvevik.punching.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        
        broadcastIntent.putExtra("com.garvevik.punching.extra.FILE", "");
        
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    /**
     * Same action as broadcastError, but with the key under FILE and a message under
     * ERROR_MESSAGE, so receivers can tell the two apart by their extras.
     */
    final void broadcastErrorMessage(String key, String message) {
        //broadcast
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.garvevik.punching.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        
        //extras
        broadcastIntent.putExtra("com.garvevik.punching.extra.ERROR_MESSAGE", message);
        broadcastIntent.putExtra("com.garvevik.punching.extra.FILE", key);
        
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    /**
     * False for a null key or while no download has been added.
     */
    final boolean isPendingDownload(String key) {
        return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
    }
    
    /**
     * Returns true when the key is already pending, already on disk, or newly queued. It returns
     * false with no active map, an empty key, or no network. A pending key returns at once without
     * touching the notification or the count.
     */
    public final boolean startDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPendingDownload(key)) {
            return true;
        }
        
        //FOREGROUND SERVICE
        Notification pendingNotification = getNotificationBuilder()
            .setContentText("")
            .build();
        
        // Runs before any of the checks below, so every call that gets past the pending check adds
        // one to activeDownloadCount. A call that queues no download takes it back at the end; a
        // queued one is taken back by the finish handlers, and stopForeground runs only once the
        // count reaches zero.
        startForegroundNotification(pendingNotification);
        //FOREGROUND SERVICE
        
        boolean ret = false;
        
        if (cache != null) {
            if (key != null && key.length() > 0) {
                boolean cacheAlreadyHas = false;
                String cacheFileRoot = null;
                // An item counts as present only when the map marks it cached and its file still
                // exists. Passing overwrite true skips this check and downloads again.
                if (!overwrite && cache.isCached(key)) {
                    cacheFileRoot = cache.getFilePath(key);
                    cacheAlreadyHas = new File(cacheFileRoot).exists();
                }
                
                if (cacheAlreadyHas) {
                    // Reported as READY with an ALREADY_IN_CACHE broadcast. No download starts,
                    // and the count is taken back below.
                    cache.setStatus(key, CacheItem.Status.READY);
                    broadcastAlreadyInCache(key, cacheFileRoot);
                    
                    ret = true;
                } else {
                    // Without a network, the item keeps its status and false is returned.
                    if (NetworkChecker.isAvailable()) {
                        cache.setStatus(key, CacheItem.Status.QUEUED);
                        // Creates the map's directory before the downloader writes into it. The
                        // result of mkdirs is not checked.
                        File temp = new File(cache.getDirectory());
                        temp.mkdirs();
                        
                        // A new file name is created and stored before the path is read, so
                        // TO_PATH points at that new name.
                        String tempFileName = cache.createFileName(key);
                        cache.setFileName(key, tempFileName);
                        
                        Intent intent = new Intent(this, FileDownloader.class);
                        
                        //extras
                        intent.putExtra("com.garvevik.punching.extra.FROM_URI", key);
                        intent.putExtra("com.garvevik.punching.extra.TO_PATH", cache.getFilePath(key));
                        
                        
                        intent.putExtra("com.garvevik.punching.extra.ACCEPT_HEADER", "audio/*");
                        
                        
                        intent.putExtra("com.garvevik.punching.extra.AUTOPLAY", autoplay); //autoplay once cached?
                        // Travels with the download and comes back as AUDIO_CACHE_FILENAME, which
                        // FileDownloaderReceiver uses to decide whether an event is local.
                        intent.putExtra("com.garvevik.punching.extra.AUDIO_CACHE_FILENAME", currentFileName); //audio cache filename
                        intent.putExtra("com.garvevik.punching.extra.TIMESTAMP", System.currentTimeMillis()); //timestamp
                        if (autoplayIntent != null) {
                            intent.putExtra("com.garvevik.punching.extra.AUTOPLAY_INTENT", autoplayIntent);
                        }
                        
                        // The downloader always receives OVERWRITE false, whatever value was
                        // passed to this method.
                        intent.putExtra("com.garvevik.punching.extra.OVERWRITE", false);
                        
                        ArrayList<String> invalidMimeTypes = new ArrayList<String>();
                        invalidMimeTypes.add("text/html");
                        intent.putStringArrayListExtra("com.garvevik.punching.extra.UNACCEPTABLE_MIME_TYPES", invalidMimeTypes);
                        
                        startService(intent);
                        
                        // The DOWNLOADING event adds the same key again, which has no effect on a
                        // set.
                        addPendingDownload(key);
                        
                        ret = true;
                    }
                }
            }
        }
        
        // For example, with an already-cached item the count goes from 0 to 1 above and back to 0
        // here, and stopForeground removes the notification. Unlike the finish handlers, this path
        // does not call saveIfChanged.
        if (!isPendingDownload(key)) {
            activeDownloadCount--;
            if (activeDownloadCount <= 0) {
                activeDownloadCount = 0;
                
                stopForeground(true);
            }
        }
        
        return ret;
    }
    
    /**
     * Plain download: no overwrite and no autoplay.
     */
    public final boolean download(String key) {
        return startDownload(key, false, false, null);
    }
    
    /**
     * Registered in onCreate and cleared in onDestroy.
     */
    private FileDownloaderReceiver fileDownloaderReceiver;
    
    /**
     * Gets the current cache directory.
     */
    public final String getCacheDirectory() {
        // Returns an empty string when there is no active map.
        String ret = "";
        
        if (cache != null) {
            ret = cache.getDirectory();
        }
        return ret;
    }
    
    /**
     * Returns true when the key was cached and deletion was started or not needed. The return
     * value does not reflect the background delete's outcome. It requires an active map, a
     * non-empty key, and NetworkChecker.isAvailable() to return true.
     */
    public final boolean deleteCachedFile(String key) {
        boolean ret = false;
        if (cache != null) {
            if (key != null && key.length() > 0 && NetworkChecker.isAvailable()) {
                if (cache.isCached(key)) {
                    String path = cache.getFilePath(key);
                    if (path != null && path.length() > 0) {
                        File cacheFile = new File(path);
                        // An existing file is deleted on a FileDeleteTask. On failure, an error
                        // message goes out and the item keeps its cached flag and status.
                        if (cacheFile.exists()) {
                            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public final void onFinished(boolean result) {
                                    if (result) {
                                        // Reads the cache field when the task finishes, so it acts
                                        // on whichever map is active at that moment.
                                        cache.setCached(key, false);
                                        cache.setStatus(key, CacheItem.Status.READY);
                                        
                                        broadcastDeleted(key, path);
                                    } else {
                                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            task.execute(path);
                        } else {
                            cache.setCached(key, false);
                            cache.setStatus(key, CacheItem.Status.READY);
                        }
                    }
                    ret = true;
                }
            }
        }
        return ret;
    }
}
