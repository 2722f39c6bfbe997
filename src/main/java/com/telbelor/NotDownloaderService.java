package com.telbelor;

import com.google.android.vending.expansion.downloader.DownloaderService;

/**
 * The game's expansion file downloader service, handed to the downloader by NeActivity.
 */
public class NotDownloaderService extends DownloaderService {
}
