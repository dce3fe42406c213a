package com.garvevik.punching;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote file.
 */
class RemoteTrackInfoTask extends TrackInfoTask.TagsTask<String> {

    RemoteTrackInfoTask(TrackTagsListener listener) {
        super(listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String uri) {
        retriever.setDataSource(uri, new HashMap<String, String>());
    }
}
