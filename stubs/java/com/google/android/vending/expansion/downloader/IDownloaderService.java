/*
 * Stand-in for the Play expansion file downloader library, which can't be had here: the downloader service as its client sees it.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderService {
    void onClientUpdated(Messenger clientMessenger);
}
