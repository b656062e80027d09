package com.fennetro.quran.FaresAbbad;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Text for playback times and download progress.
 */
public final class FormatUtils {
    // Progress values are counted in KiB, so files up to 2 TiB fit an int.
    private static final int PROGRESS_SHIFT = 10;

    private FormatUtils() {
    }

    /**
     * "m:ss" below an hour, "h:mm:ss" from an hour on; e.g. 65000 gives "1:05" and 3725000
     * gives "1:02:05". Negative values count as 0.
     */
    public static String formatTime(final int milliseconds) {
        // Whole seconds only: 1999 ms shows as "0:01".
        return formatSeconds(Math.max(milliseconds, 0) / 1000L);
    }

    /**
     * The same layout as formatTime, for a length given in whole seconds.
     */
    public static String formatDuration(final int seconds) {
        return formatSeconds(Math.max(seconds, 0));
    }

    /**
     * Fills a "%1$s of %2$s" style format with the two sizes, e.g. "1.2 MB of 5.0 MB".
     */
    public static String formatDownloadProgress(final Context context, final long bytes, final long total, final String format) {
        // The format must take two %s arguments; sizes use the context's locale and units.
        return String.format(format, Formatter.formatShortFileSize(context, bytes), Formatter.formatShortFileSize(context, total));
    }

    /**
     * Fills a "%1$s" style format with the size, for downloads of unknown length.
     */
    public static String formatDownloadedSize(final Context context, final long bytes, final String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes));
    }

    /**
     * Scales a byte count to a ProgressBar value. The scale is fixed, so a current and a maximum
     * converted with it keep their ratio.
     */
    public static int toProgressValue(final long bytes) {
        // Zero and negative counts give 0.
        if (bytes <= 0) {
            return 0;
        }
        // Example: 5 MiB (5242880 bytes) gives 5120. Beyond Integer.MAX_VALUE KiB the value is
        // clamped and ratios no longer hold.
        return (int) Math.min(bytes >> PROGRESS_SHIFT, Integer.MAX_VALUE);
    }

    private static String formatSeconds(final long totalSeconds) {
        // Example: 3725 s gives 1 h, 2 min, 5 s.
        final long hours = totalSeconds / 3600;
        final long minutes = (totalSeconds % 3600) / 60;
        final long seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        // Minutes are not padded below an hour: 65 s gives "1:05".
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
