package com.garvevik.punching;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the tasks that look up a track's info off the main thread.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * The artist, album and year that retriever holds, or null when it has none of them.
     */
    static TrackTags readTags(MediaMetadataRetriever retriever) {
        TrackTags tags = new TrackTags();
        tags.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        tags.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        tags.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return tags.artist == null && tags.album == null && tags.year == null ? null : tags;
    }
}
