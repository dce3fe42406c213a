/*
 * Copies a sound on a background worker, one intent at a time, and makes it a system default.
 * onHandleIntent reads an audio item, a folder and a ringtone type from the intent and calls
 * copySound. copySound writes the sound into shared storage and returns its MediaStore uri. That
 * uri becomes the default for the type. The outcome goes back as a local broadcast: RINGTONE_SET
 * on success, or ERROR carrying the exception's message.
 */
package com.garvevik.punching;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a sound into the public folder for its type, adds it to the MediaStore as that kind of
 * sound and makes it the default ringtone, notification sound or alarm sound.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        // The name passed to the superclass names the worker thread that runs onHandleIntent.
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The system may deliver a null intent; nothing is done then and no broadcast is sent.
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra("com.garvevik.punching.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.garvevik.punching.SetRingtoneService.AUDIO_FOLDER");
        // Without the type extra the sound becomes the default ringtone.
        int type = intent.getIntExtra("com.garvevik.punching.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result;
        // Any exception, whether from a missing item, the copy or writing the setting, becomes an
        // ERROR broadcast instead of ending the worker.
        try {
            RingtoneManager.setActualDefaultRingtoneUri(this, type, copySound(item, folder, type));
            result = new Intent("com.garvevik.punching.SetRingtoneService.RINGTONE_SET");
        } catch (Exception e) {
            result = new Intent("com.garvevik.punching.SetRingtoneService.ERROR");
            // String.valueOf turns a null message into the text "null", so the extra is always
            // set.
            result.putExtra("com.garvevik.punching.SetRingtoneService.ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }
        // A receiver's filter must list CATEGORY_DEFAULT to match this broadcast.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Copies the item's sound (an asset relative to folder, or a remote file) into the public
     * folder for type and adds it to the MediaStore.
     * @return The sound's MediaStore uri.
     */
    private Uri copySound(AudioItem item, String folder, int type) throws IOException {
        // Any type other than ringtone or notification lands in the alarms folder.
        String directory = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_ALARMS;
        // The file keeps the item's last path segment, so "sounds/jab.mp3" is stored as "jab.mp3";
        // its extension also drives the guessed MIME type.
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        // For the three named types exactly one of these flags is true, and the sound is never
        // flagged as music.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();
        Uri uri;
        OutputStream out;
        // From Android 10 the MediaStore creates the file itself; earlier versions write it
        // directly under the public directory.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The MediaStore places the file in the folder and hands out a stream to fill it.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            out = uri != null ? resolver.openOutputStream(uri) : null;
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            File file = new File(dir, name);
            // On these versions the DATA column ties the row to the file's absolute path.
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            out = new FileOutputStream(file);
            uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
        }
        // The thrown message reaches the caller in the ERROR broadcast, for example "The media
        // store did not take jab.mp3".
        if (uri == null || out == null) {
            throw new IOException("The media store did not take " + name);
        }

        InputStream in;
        if (item.isAsset()) {
            String filename = item.uri;
            // With folder "sounds" and uri "jab.mp3" the asset read is "sounds/jab.mp3"; a null or
            // empty folder uses the uri alone as the asset path.
            if (folder != null && !"".equals(folder)) {
                filename = folder + "/" + filename;
            }
            in = getAssets().open(filename);
        } else {
            in = new URL(item.uri).openStream();
        }
        try {
            byte[] buffer = new byte[8192];
            int n;
            // Copies up to 8 KB per pass until read returns -1 at the end of the input.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } finally {
            // Both streams are closed whether or not the copy throws.
            in.close();
            out.close();
        }
        return uri;
    }
}
