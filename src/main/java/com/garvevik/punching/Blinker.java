package com.garvevik.punching;

/**
 * Holds the runnable that toggles a view on each blink.
 */
final class Blinker {

    private final Runnable toggle;

    Blinker(Runnable toggle) {
        this.toggle = toggle;
    }
}
