/*
 * Feeds an asset to the MediaMetadataRetriever that the inherited tag-reading task supplies, and
 * passes the listener given at construction up to that task.
 */
package com.garvevik.punching;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset.
 */
class AssetTrackInfoTask extends TrackInfoTask.TagsTask<AssetFileDescriptor> {

    AssetTrackInfoTask(TrackTagsListener listener) {
        super(listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor descriptor) throws IOException {
        // The descriptor is closed in finally whether or not setDataSource throws, so callers
        // never close it themselves.
        try {
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
        } finally {
            descriptor.close();
        }
    }
}
