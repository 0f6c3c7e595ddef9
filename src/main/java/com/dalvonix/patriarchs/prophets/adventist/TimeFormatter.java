package com.dalvonix.patriarchs.prophets.adventist;

import android.content.Context;
import android.text.format.Formatter;

/**
 * Formats playback times and download sizes for display.
 */
final class TimeFormatter {
    private TimeFormatter() {
    }

    /** "m:ss", or "h:mm:ss" from an hour on. */
    static String formatTime(long milliseconds) {
        return formatDuration((int) (milliseconds / 1000));
    }

    static String formatDuration(int seconds) {
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        return hours > 0 ? String.format("%d:%02d:%02d", hours, minutes, seconds % 60)
                : String.format("%d:%02d", minutes, seconds % 60);
    }

    /** The format string takes the sizes done and in all, for example "1.2 MB of 3.4 MB". */
    static String formatProgress(Context context, long bytes, long totalBytes, String format) {
        return String.format(format, Formatter.formatFileSize(context, bytes), Formatter.formatFileSize(context, totalBytes));
    }

    static String formatBytes(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatFileSize(context, bytes));
    }

    /** A byte count in kilobytes, small enough for a ProgressBar. */
    static int scaleBytes(long bytes) {
        return (int) (bytes / 1024);
    }
}
