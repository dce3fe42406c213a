package com.garvevik.punching;

final class DownloadSettings {

    private DownloadSettings() {
    }

    /**
     * Downloads are allowed while the network is available.
     */
    static boolean isDownloadAllowed() {
        return NetworkChecker.isAvailable();
    }
}
