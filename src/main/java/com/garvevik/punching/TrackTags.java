package com.garvevik.punching;

/**
 * The tags of an audio file.
 */
public class TrackTags {
    public String artist;
    public String album;
    public String year;
}
