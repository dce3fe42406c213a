package com.garvevik.punching;

/**
 * The player that the soundboard screen binds.
 */
public class SoundboardService extends AudioService {
}
