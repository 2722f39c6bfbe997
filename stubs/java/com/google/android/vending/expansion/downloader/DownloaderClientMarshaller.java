/*
 * Stand-in for the Play expansion file downloader library, which can't be had here: starts the downloader service while the expected expansion file (main.<versionCode>.<package>.obb in the app's OBB folder) is missing, and connects a client to it. The service is created and bound in this process, without the system's binding.
 */
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import java.io.File;

/**
 * The client end built here forwards only download-state messages, so onDownloadProgress is never
 * called, unlike the library's client stub, which also passes progress on. connect builds the
 * service through its no-argument constructor and never runs the service's onCreate, and
 * disconnect only stops forwarding, without any unbinding.
 */
public class DownloaderClientMarshaller {
    public static final int NO_DOWNLOAD_REQUIRED = 0;
    public static final int DOWNLOAD_REQUIRED = 2;

    public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient, Class<?> serviceClass)
            throws PackageManager.NameNotFoundException {
        int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        File expected = new File(context.getObbDir(), "main." + versionCode + "." + context.getPackageName() + ".obb");
        if (expected.exists()) {
            return NO_DOWNLOAD_REQUIRED;
        }
        Intent intent = new Intent(context, serviceClass);
        intent.putExtra("EPI", notificationClient);
        context.startService(intent);
        return DOWNLOAD_REQUIRED;
    }

    public static IStub CreateStub(final IDownloaderClient client, final Class<?> serviceClass) {
        return new IStub() {
            private boolean connected = false;
            private final Handler handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if (!connected) {
                        return;
                    }
                    if (msg.what == DownloaderService.MSG_ONDOWNLOADSTATE_CHANGED) {
                        client.onDownloadStateChanged(msg.arg1);
                    }
                }
            };
            private final Messenger messenger = new Messenger(handler);

            public Messenger getMessenger() {
                return messenger;
            }

            public void connect(Context context) {
                if (connected) {
                    return;
                }
                final DownloaderService service;
                try {
                    service = (DownloaderService) serviceClass.getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
                connected = true;
                final Messenger serviceMessenger = new Messenger(service.onBind(new Intent(context, serviceClass)));
                handler.post(new Runnable() {
                    public void run() {
                        if (connected) {
                            client.onServiceConnected(serviceMessenger);
                        }
                    }
                });
            }

            public void disconnect(Context context) {
                connected = false;
            }
        };
    }
}
