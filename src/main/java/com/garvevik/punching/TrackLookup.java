package com.garvevik.punching;

final class TrackLookup {

    private TrackLookup() {
    }

    interface Listener {
        void onTrackFound(StreamInfo info);

        /**
         * @param code -1 when the status page can't be read, -3 when it is no status line.
         */
        void onError(String url, int code);
    }
}
