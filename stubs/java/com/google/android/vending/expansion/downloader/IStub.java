/*
 * Stand-in for the Play expansion file downloader library, which can't be had here: the client's end of the connection to the downloader service.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Messenger;

public interface IStub {
    Messenger getMessenger();
    void connect(Context context);
    void disconnect(Context context);
}
