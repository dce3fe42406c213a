package com.garvevik.punching;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to that file in the app's files dir. It is
 * started as a foreground service, so it stays in the foreground while it works.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification that a cache file service shows while it works in the foreground.
     */
    static Notification workNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        startForeground(R.id.audio_cache_notification, workNotification(this));
        String fileName = intent.getStringExtra("com.garvevik.punching.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        String result = "com.garvevik.punching.AudioCacheSaver.broadcast.ERROR";
        if (map != null) {
            try {
                map.save(getFileStreamPath(fileName));
                result = "com.garvevik.punching.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        stopForeground(true);

        Intent message = new Intent(result);
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra("com.garvevik.punching.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(message);
    }
}
