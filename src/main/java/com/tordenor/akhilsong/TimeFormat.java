package com.tordenor.akhilsong;

import java.util.Locale;

/**
 * Formats track times for the music controls.
 */
public final class TimeFormat {

    private TimeFormat() {
    }

    /**
     * @param ms A time in milliseconds.
     * @return m:ss, or h:mm:ss from one hour on.
     */
    public static String format(int ms) {
        // Integer division drops the milliseconds: 3725000 gives 3725 s, "1:02:05"; 59999 gives
        // "0:59". Locale.US keeps ASCII digits.
        int seconds = ms / 1000;
        int hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
