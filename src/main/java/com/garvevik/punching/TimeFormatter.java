/*
 * Formats milliseconds as minutes and zero-padded seconds, dropping leftover milliseconds, so
 * 65999 also gives "1:05".
 */
package com.garvevik.punching;

import java.util.Locale;

final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Milliseconds as "m:ss", for example 65000 gives "1:05".
     */
    static String format(int milliseconds) {
        int seconds = milliseconds / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
