/*
 * Builds a download progress line from a percent and a byte total, scaling the total to MB, KB or
 * bytes.
 */
package com.prirovio.murattal.util;

import java.util.Locale;

public class ProgressFormat {
    /**
     * The download progress line, such as "45% of 1.2 MB".
     */
    public static String format(int percent, int totalBytes) {
        String total;
        if (totalBytes >= 1024 * 1024) {
            total = String.format(Locale.US, "%.1f MB", totalBytes / (1024.0 * 1024.0));
        } else if (totalBytes >= 1024) {
            // Example: 40000 bytes gives 40000 / 1024 = 39.06, printed "39.1 KB".
            total = String.format(Locale.US, "%.1f KB", totalBytes / 1024.0);
        } else {
            total = totalBytes + " B";
        }
        return percent + "% of " + total;
    }
}
