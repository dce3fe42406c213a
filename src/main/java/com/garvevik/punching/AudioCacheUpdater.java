/*
 * Handles SET_DOWNLOADED intents one at a time on the IntentService worker and ignores every other
 * action. It takes the cache map registered for the AUDIO_CACHE_FILENAME extra, or else loads it
 * from that file, or else starts an empty map when the file is missing. It then records the key as
 * downloaded and cached, and writes the map back. The resulting SAVED or ERROR broadcast always
 * carries the key.
 */
package com.garvevik.punching;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that finished for a cache file other than the current one: marks its key
 * downloaded and cached at its path, and saves that file.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !"com.garvevik.punching.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        // The service stays in the foreground for the load and save, and leaves it before
        // broadcasting on both the success and error paths.
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.workNotification(this));
        String fileName = intent.getStringExtra("com.garvevik.punching.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.garvevik.punching.extra.KEY");
        String path = intent.getStringExtra("com.garvevik.punching.extra.PATH");
        Intent message;
        try {
            File file = getFileStreamPath(fileName);
            // A registered map is changed in place, so holders of that map in memory see the new
            // state. The file is only the fallback source.
            AudioCacheMap map = AudioCacheService.getCache(fileName);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(file, AudioCacheService.defaultCacheSize());
                } catch (FileNotFoundException e) {
                    // A missing file is not an error here; the entry goes into a fresh empty map,
                    // and save creates the file.
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            // Only the base name is stored, because getFilePath joins it with the cache folder.
            // For example, ".../audio_cache/audio_1a_99.mp3" is stored as "audio_1a_99.mp3".
            map.setFileName(key, new File(path).getName());
            map.setCached(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.save(file);

            message = new Intent("com.garvevik.punching.AudioCacheUpdater.broadcast.SAVED");
            message.putExtra("com.garvevik.punching.extra.PATH", path);
            message.putExtra("com.garvevik.punching.extra.AUTOPLAY",
                    intent.getBooleanExtra("com.garvevik.punching.extra.AUTOPLAY", false));
            // The autoplay flag and PendingIntent are passed through unchanged; the receiver
            // decides on playback.
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.garvevik.punching.extra.AUTOPLAY_INTENT");
            message.putExtra("com.garvevik.punching.extra.AUTOPLAY_INTENT", autoplayIntent);
        } catch (IOException e) {
            e.printStackTrace();
            message = new Intent("com.garvevik.punching.AudioCacheUpdater.broadcast.ERROR");
        }
        stopForeground(true);

        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra("com.garvevik.punching.extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(message);
    }
}
