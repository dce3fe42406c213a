package com.garvevik.punching;

/**
 * A live stream server's status.
 */
public class StreamInfo {

    private static final StreamInfo EMPTY = new StreamInfo();

    public int status;
    public int currentListeners;
    public int listenerLimit;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    String title;

    /**
     * The one instance that stands for no info; compared by identity.
     */
    static StreamInfo empty() {
        return EMPTY;
    }

    public String getTitle() {
        return title != null ? title : "";
    }
}
