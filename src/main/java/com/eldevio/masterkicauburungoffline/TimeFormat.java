package com.eldevio.masterkicauburungoffline;

import java.util.Locale;

/**
 * Formats a time in milliseconds, as the player reports it, as m:ss.
 */
final class TimeFormat {

    private TimeFormat() {
    }

    /**
     * For example 125000 ms gives "2:05"; minutes do not roll into hours, so 3725000 gives
     * "62:05". Locale.US keeps the digits ASCII.
     */
    static String format(int time) {
        int seconds = time / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
