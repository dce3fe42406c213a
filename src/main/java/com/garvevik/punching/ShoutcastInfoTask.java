/*
 * Fetches and parses a live stream server's status page on an AsyncTask worker and reports to a
 * TrackLookup.Listener on the main thread. doInBackground stores the stream url and an error code
 * in fields, and onPostExecute reads them afterwards. On success the listener gets the parsed
 * info. Otherwise it gets onError with the url and code, followed by onTrackFound with the shared
 * empty info.
 */
package com.garvevik.punching;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream server's status page, /7.html on the stream's host and port. Its body is
 * one line: current listeners, stream status, peak listeners, max listeners, unique listeners,
 * bitrate and song title.
 */
class ShoutcastInfoTask extends TrackInfoTask<String, StreamInfo> {

    private final TrackLookup.Listener listener;
    private String url;
    /**
     * Stays 0 on success; -1 when the page can't be read, -3 when its body doesn't parse.
     */
    private int errorCode;

    ShoutcastInfoTask(TrackLookup.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamInfo doInBackground(String... uris) {
        url = uris[0];
        String body;
        try {
            URL stream = new URL(url);
            // Keeps the stream's protocol, host and port but swaps the path; a URL without a port
            // gives -1, which the URL constructor takes as the protocol's default port.
            URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) statusPage.openConnection();
            // Connecting and reading each give up after ten seconds, and the timeout ends up as
            // error -1.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Shoutcast servers send the status page to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
                in.close();
                body = out.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            errorCode = -1;
            return null;
        }
        StreamInfo info = parse(body);
        if (info == null) {
            errorCode = -3;
        }
        return info;
    }

    /**
     * @return The status line's info, or null when body is no status line.
     */
    static StreamInfo parse(String body) {
        // Tags are stripped, and the split stops at seven fields so commas in the title survive:
        // "<body>3,1,10,50,7,128,Song, Part 2</body>" gives bitrate 128 and title "Song, Part 2".
        String[] fields = body.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            StreamInfo info = new StreamInfo();
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            // listenerLimit takes the same value as maxListeners, 50 in the example above.
            info.listenerLimit = info.maxListeners;
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.title = fields[6].trim();
            return info;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        if (info != null) {
            listener.onTrackFound(info);
        } else {
            listener.onError(url, errorCode);
            // After onError the listener still gets a result, the shared empty instance, which it
            // can tell apart by identity.
            listener.onTrackFound(StreamInfo.empty());
        }
    }
}
