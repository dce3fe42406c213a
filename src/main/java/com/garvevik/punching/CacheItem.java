package com.garvevik.punching;

/**
 * One entry of the audio cache: its download status and the file that holds it.
 */
public class CacheItem {

    public enum Status {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        READY,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    /** True while the downloaded file is kept in the cache. */
    public boolean pinned;
    public Status status = Status.NONE;
    public String filename;
    public int progress;

    static CacheItem empty() {
        return EMPTY;
    }
}
