package com.garvevik.punching;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads a file over HTTP into TO_PATH, one at a time, reporting its progress as local
 * broadcasts. A CANCEL is taken at once and stops the download of its uri.
 */
public class FileDownloader extends IntentService {

    /**
     * The time of the latest cancel of each uri. A download started before it is stopped.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Taken here on the main thread, since onHandleIntent would see it only after the
        // download it cancels. onHandleIntent ignores the queued intent.
        if (intent != null && "com.garvevik.punching.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String uri = intent.getStringExtra("com.garvevik.punching.extra.FROM_URI");
            if (uri != null) {
                cancelTimes.put(uri, intent.getLongExtra("com.garvevik.punching.extra.TIMESTAMP", System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || "com.garvevik.punching.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra("com.garvevik.punching.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.garvevik.punching.extra.TO_PATH");
        String cacheFileName = intent.getStringExtra("com.garvevik.punching.extra.AUDIO_CACHE_FILENAME");
        long timestamp = intent.getLongExtra("com.garvevik.punching.extra.TIMESTAMP", System.currentTimeMillis());
        File target = new File(toPath);

        if (isCancelled(fromUri, timestamp)) {
            broadcast("CANCELLED", fromUri, cacheFileName);
            return;
        }
        if (!target.exists() || intent.getBooleanExtra("com.garvevik.punching.extra.OVERWRITE", false)) {
            Intent downloading = broadcastIntent("DOWNLOADING", fromUri, cacheFileName);
            downloading.putExtra("com.garvevik.punching.extra.TO_PATH", toPath);
            broadcastManager.sendBroadcast(downloading);
            try {
                if (!download(intent, fromUri, target, cacheFileName, timestamp)) {
                    target.delete();
                    broadcast("CANCELLED", fromUri, cacheFileName);
                    return;
                }
            } catch (IOException e) {
                target.delete();
                Intent error = broadcastIntent("ERROR", fromUri, cacheFileName);
                error.putExtra("com.garvevik.punching.extra.ERROR_MESSAGE", String.valueOf(e.getMessage()));
                broadcastManager.sendBroadcast(error);
                return;
            }
        }
        Intent downloaded = broadcastIntent("DOWNLOADED", fromUri, cacheFileName);
        downloaded.putExtra("com.garvevik.punching.extra.TO_PATH", toPath);
        downloaded.putExtra("com.garvevik.punching.extra.AUTOPLAY",
                intent.getBooleanExtra("com.garvevik.punching.extra.AUTOPLAY", false));
        PendingIntent autoplayIntent = intent.getParcelableExtra("com.garvevik.punching.extra.AUTOPLAY_INTENT");
        if (autoplayIntent != null) {
            downloaded.putExtra("com.garvevik.punching.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        broadcastManager.sendBroadcast(downloaded);
    }

    /**
     * @return {@code false} when the download was cancelled.
     */
    private boolean download(Intent intent, String fromUri, File target, String cacheFileName, long timestamp) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra("com.garvevik.punching.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + fromUri);
            }
            String contentType = connection.getContentType();
            String mimeType = contentType != null ? contentType.split(";")[0].trim().toLowerCase(Locale.US) : "";
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.garvevik.punching.extra.UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                throw new IOException("Unacceptable MIME type " + mimeType + " for " + fromUri);
            }
            long total = connection.getContentLength();
            File dir = target.getParentFile();
            if (dir != null) {
                dir.mkdirs();
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[16384];
                long done = 0;
                int n;
                while ((n = in.read(buffer)) > 0) {
                    if (isCancelled(fromUri, timestamp)) {
                        return false;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    Intent progress = broadcastIntent("PROGRESS", fromUri, cacheFileName);
                    progress.putExtra("com.garvevik.punching.extra.PROGRESS_BYTES", done);
                    progress.putExtra("com.garvevik.punching.extra.TOTAL_BYTES", total);
                    progress.putExtra("com.garvevik.punching.extra.TO_PATH", target.getPath());
                    broadcastManager.sendBroadcast(progress);
                }
            } finally {
                out.close();
                in.close();
            }
            return !isCancelled(fromUri, timestamp);
        } finally {
            connection.disconnect();
        }
    }

    private boolean isCancelled(String uri, long timestamp) {
        Long cancelTime = uri != null ? cancelTimes.get(uri) : null;
        return cancelTime != null && cancelTime >= timestamp;
    }

    private Intent broadcastIntent(String name, String fromUri, String cacheFileName) {
        Intent message = new Intent("com.garvevik.punching.FileDownloader.broadcast." + name);
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra("com.garvevik.punching.extra.FROM_URI", fromUri);
        message.putExtra("com.garvevik.punching.extra.AUDIO_CACHE_FILENAME", cacheFileName);
        return message;
    }

    private void broadcast(String name, String fromUri, String cacheFileName) {
        broadcastManager.sendBroadcast(broadcastIntent(name, fromUri, cacheFileName));
    }
}
