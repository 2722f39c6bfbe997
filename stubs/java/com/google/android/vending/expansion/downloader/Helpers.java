/*
 * Stand-in for the Play expansion file downloader library, which can't be had here: progress text from the download's numbers.
 */
package com.google.android.vending.expansion.downloader;

import java.util.Locale;

public class Helpers {
    private static final float MEGABYTE = 1024f * 1024f;

    /**
     * For example 5 MiB of 20 MiB gives "5.00MB / 20.00MB (25%)"; nothing to download gives "".
     */
    public static String getDownloadProgressStringNotification(long overallProgress, long overallTotal) {
        if (overallTotal <= 0) {
            return "";
        }
        return String.format(Locale.US, "%.2fMB / %.2fMB (%d%%)", overallProgress / MEGABYTE, overallTotal / MEGABYTE,
                overallProgress * 100 / overallTotal);
    }
}
