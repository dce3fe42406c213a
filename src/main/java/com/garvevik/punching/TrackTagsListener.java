package com.garvevik.punching;

interface TrackTagsListener {
    /**
     * @param tags The file's tags, or null when it has none.
     */
    void onTagsRead(TrackTags tags);
}
