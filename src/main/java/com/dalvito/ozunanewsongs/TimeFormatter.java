/*
 * Turns a millisecond count into a clock string for the controls.
 */
package com.dalvito.ozunanewsongs;

/**
 * Formats playback times for the player controls.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Returns the time as "m:ss", or "h:mm:ss" from one hour on. Negative times give "0:00".
     */
    public static String format(int millisecs) {
        // Truncates to whole seconds, so 61999 becomes 61 and prints "1:01"; 3725000 becomes 3725
        // and prints "1:02:05".
        int seconds = Math.max(millisecs, 0) / 1000;
        int hours = seconds / 3600;
        // The modulo keeps minutes below 60 once the hours are split off.
        int minutes = seconds / 60 % 60;
        seconds = seconds % 60;
        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format("%d:%02d", minutes, seconds);
    }
}
