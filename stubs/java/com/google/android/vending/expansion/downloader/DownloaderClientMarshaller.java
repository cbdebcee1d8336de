// Stand-in for the expansion downloader library's client marshaller (the library is not served
// here): starts the downloader service when the main expansion file is missing, and carries the
// service's callbacks to the client through a Messenger.
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.io.File;

public class DownloaderClientMarshaller
{
    private static final String TAG = "DownloaderClientMarshaller";

    public static final int NO_DOWNLOAD_REQUIRED = 0;
    /** The service was started to ask the licence server which files to fetch. */
    public static final int LVL_CHECK_REQUIRED   = 1;

    /** The extra of the service's start intent holding the client's PendingIntent. */
    public static final String EXTRA_PENDING_INTENT = "EPI";

    private static final int MSG_STATE_CHANGED = 1;
    private static final int MSG_PROGRESS      = 2;

    /**
     * Starts serviceClass unless the main expansion file for the installed version is already in
     * place; the service shows notificationClient from its notification.
     */
    public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
                                                     Class<?> serviceClass) throws PackageManager.NameNotFoundException
    {
        int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        String mainFile = Helpers.generateSaveFileName(context, Helpers.getExpansionAPKFileName(context, true, versionCode));
        if (new File(mainFile).exists()) return NO_DOWNLOAD_REQUIRED;

        // The files to fetch come only from a licence check, and none is kept between runs.
        Intent intent = new Intent(context, serviceClass);
        intent.putExtra(EXTRA_PENDING_INTENT, notificationClient);
        context.startService(intent);
        // The library can also answer DOWNLOAD_REQUIRED when its own database already lists the
        // files. This stub never does: a missing main file always means a licence check.
        return LVL_CHECK_REQUIRED;
    }

    /** The client's end: binds to serviceClass and hands the service's messages to client. */
    public static IStub CreateStub(final IDownloaderClient client, final Class<?> serviceClass)
    {
        return new IStub() {
            private final Messenger _messenger = new Messenger(new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case MSG_STATE_CHANGED:
                            client.onDownloadStateChanged(msg.arg1);
                            break;
                        case MSG_PROGRESS:
                            Bundle b = msg.getData();
                            client.onDownloadProgress(new DownloadProgressInfo(b.getLong("total"),
                                b.getLong("progress"), b.getLong("timeRemaining"), b.getFloat("speed")));
                            break;
                    }
                }
            });

            private final ServiceConnection _connection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    client.onServiceConnected(new Messenger(service));
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                }
            };

            @Override
            public void connect(Context context) {
                // Flags 0: binding does not create the service; it runs only while started.
                context.bindService(new Intent(context, serviceClass), _connection, 0);
            }

            @Override
            public void disconnect(Context context) {
                context.unbindService(_connection);
            }

            @Override
            public Messenger getMessenger() {
                return _messenger;
            }
        };
    }

    /** The service's end: each call becomes a message to the client's messenger. */
    public static IDownloaderClient CreateProxy(final Messenger messenger)
    {
        return new IDownloaderClient() {
            private void _send(Message msg) {
                try {
                    messenger.send(msg);
                } catch (RemoteException e) {
                    Log.e(TAG, "client is gone", e);
                }
            }

            @Override
            public void onServiceConnected(Messenger m) {
                // Reported to the client by its own stub, never sent by the service.
            }

            @Override
            public void onDownloadStateChanged(int newState) {
                _send(Message.obtain(null, MSG_STATE_CHANGED, newState, 0));
            }

            @Override
            public void onDownloadProgress(DownloadProgressInfo progress) {
                Message msg = Message.obtain(null, MSG_PROGRESS);
                Bundle b = msg.getData();
                b.putLong("total", progress.mOverallTotal);
                b.putLong("progress", progress.mOverallProgress);
                b.putLong("timeRemaining", progress.mTimeRemaining);
                b.putFloat("speed", progress.mCurrentSpeed);
                _send(msg);
            }
        };
    }
}
