package com.garvevik.punching;

/**
 * Implemented by what follows the status of cache entries.
 */
public interface CacheStatusListener {

    interface StatusCallback {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
