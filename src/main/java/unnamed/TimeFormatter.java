/*
 * Converts milliseconds, given as a decimal string, to a clock-style duration. A non-numeric
 * string makes parseLong throw NumberFormatException.
 */
package unnamed;

import java.util.Locale;

/** Milliseconds as "mm:ss", or "h:mm:ss" from one hour on. */
public class TimeFormatter {

    public static String format(String millis) {
        // For example, 3725000 ms is 3725 s, which is 1 h, 2 min and 5 s, giving "1:02:05".
        // Leftover milliseconds are truncated.
        long totalSeconds = Long.parseLong(millis) / 1000;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }
}
