/*
 * Stand-in for the Play expansion file downloader library, which can't be had here: the downloader service. Its download is gated by a licence server, which can't be reached: the check always refuses, so a client that connects hears STATE_FAILED_UNLICENSED and nothing is downloaded.
 */
package com.google.android.vending.expansion.downloader;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

public abstract class DownloaderService extends Service {
    static final int MSG_REQUEST_CLIENT_UPDATE = 1;
    static final int MSG_ONDOWNLOADSTATE_CHANGED = 10;

    private static final String TAG = "DownloaderService";

    private final Messenger serviceMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_REQUEST_CLIENT_UPDATE && msg.replyTo != null) {
                reportState(msg.replyTo, checkLicence());
            }
        }
    });

    /**
     * The licence server refuses every request.
     */
    private int checkLicence() {
        Log.w(TAG, "licence check refused");
        return IDownloaderClient.STATE_FAILED_UNLICENSED;
    }

    private static void reportState(Messenger client, int state) {
        try {
            client.send(Message.obtain(null, MSG_ONDOWNLOADSTATE_CHANGED, state, 0));
        } catch (RemoteException e) {
            Log.e(TAG, "reportState: " + e);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return serviceMessenger.getBinder();
    }
}
