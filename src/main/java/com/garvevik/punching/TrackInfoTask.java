package com.garvevik.punching;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the tasks that look up a track's info off the main thread.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Reads the artist, album and year of a file with the device's tag reader.
     */
    abstract static class TagsTask<Params> extends TrackInfoTask<Params, TrackTags> {

        private final TrackTagsListener listener;

        TagsTask(TrackTagsListener listener) {
            this.listener = listener;
        }

        abstract void setDataSource(MediaMetadataRetriever retriever, Params source) throws IOException;

        /**
         * @return The tags, or null when the file has none or can't be read.
         */
        @Override
        protected TrackTags doInBackground(Params... sources) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                setDataSource(retriever, sources[0]);
                TrackTags tags = new TrackTags();
                tags.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                tags.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                tags.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
                return tags.artist == null && tags.album == null && tags.year == null ? null : tags;
            } catch (IOException | RuntimeException e) {
                return null;
            } finally {
                try {
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onPostExecute(TrackTags tags) {
            listener.onTagsRead(tags);
        }
    }
}
