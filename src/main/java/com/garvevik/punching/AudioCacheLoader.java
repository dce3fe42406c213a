/*
 * Handles one intent per call on the IntentService worker thread. It loads the JSON cache file
 * named by the FILENAME extra and registers the resulting map with AudioCacheService. It then
 * reports LOADED, FILE_NOT_FOUND or ERROR as a local broadcast that carries the same file name
 * back.
 */
package com.garvevik.punching;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file from the app's files dir into a new map and registers it under the file's
 * name for AudioCacheService.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra("com.garvevik.punching.extra.FILENAME");
        String result;
        try {
            // The map is capped at the default cache size, so loading drops the oldest entries
            // past that cap and deletes their files.
            AudioCacheMap map = AudioCacheMap.load(getFileStreamPath(fileName), AudioCacheService.defaultCacheSize());
            AudioCacheService.registerCache(fileName, map);
            result = "com.garvevik.punching.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            result = "com.garvevik.punching.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "com.garvevik.punching.AudioCacheLoader.broadcast.ERROR";
        }

        Intent message = new Intent(result);
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra("com.garvevik.punching.extra.FILENAME", fileName);
        // MERGE_AND_DELETE is only echoed to the receiver; nothing here merges or deletes.
        message.putExtra("com.garvevik.punching.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.garvevik.punching.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(message);
    }
}
