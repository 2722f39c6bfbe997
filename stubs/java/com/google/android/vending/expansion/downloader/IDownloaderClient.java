/*
 * Stand-in for the Play expansion file downloader library, which can't be had here: the client that hears the download's state and progress.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderClient {
    int STATE_FAILED_UNLICENSED = 15;

    void onServiceConnected(Messenger m);
    void onDownloadStateChanged(int newState);
    void onDownloadProgress(DownloadProgressInfo progress);
}
