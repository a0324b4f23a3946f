/*
 * Turns a byte count into a short label; for example 1536 gives 1536 / 1024f = 1.5, shown as "1.5
 * KB", and Locale.US keeps the decimal point a dot.
 */
package com.jalrira.stalkerg.ap2;

import java.util.Locale;

/**
 * Formats a file size for display: bytes below 1024, else KB or MB with one decimal.
 */
public class FileSizeFormatter {
    public static String formatSize(int bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        if (bytes < 1024 * 1024) {
            return String.format(Locale.US, "%.1f KB", bytes / 1024f);
        }
        return String.format(Locale.US, "%.1f MB", bytes / (1024f * 1024f));
    }
}
