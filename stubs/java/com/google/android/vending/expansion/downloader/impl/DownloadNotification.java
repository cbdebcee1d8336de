// Stand-in for the expansion downloader library's download notification (the library is not
// served here): passes the service's state and progress on to the connected client and shows
// them in a notification that opens the client.
package com.google.android.vending.expansion.downloader.impl;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Messenger;

import com.raltevik.crt.ext.R;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

public class DownloadNotification
{
    private static final int    NOTIFICATION_ID = 0x0bb;
    private static final String CHANNEL_ID      = "expansion_download";

    private final Context             _context;
    private final NotificationManager _manager;
    private PendingIntent             _clientIntent;
    private IDownloaderClient         _client;
    private int                       _state;

    DownloadNotification(Context context)
    {
        _context = context;
        _manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        _manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, _appLabel(),
            NotificationManager.IMPORTANCE_LOW));
    }

    void setClientIntent(PendingIntent clientIntent)
    {
        _clientIntent = clientIntent;
    }

    /** A client that connects while a download runs gets the current state at once. */
    void setMessenger(Messenger clientMessenger)
    {
        _client = DownloaderClientMarshaller.CreateProxy(clientMessenger);
        _client.onDownloadStateChanged(_state);
    }

    void onDownloadStateChanged(int newState)
    {
        _state = newState;
        if (_client != null) _client.onDownloadStateChanged(newState);
        _manager.notify(NOTIFICATION_ID,
            _builder(_context.getString(Helpers.getDownloaderStringResourceIDFromState(newState))).build());
    }

    void onDownloadProgress(DownloadProgressInfo progress)
    {
        if (_client != null) _client.onDownloadProgress(progress);
        String text = _context.getString(R.string.time_remaining_notification,
            Helpers.getTimeRemaining(progress.mTimeRemaining));
        // Shifted by 8 like the client's progress bar, so sizes over 2 GB fit an int.
        _manager.notify(NOTIFICATION_ID, _builder(text).setProgress((int)(progress.mOverallTotal >> 8),
            (int)(progress.mOverallProgress >> 8), false).build());
    }

    private CharSequence _appLabel()
    {
        return _context.getApplicationInfo().loadLabel(_context.getPackageManager());
    }

    private Notification.Builder _builder(String text)
    {
        return new Notification.Builder(_context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(_appLabel())
            .setContentText(text)
            .setContentIntent(_clientIntent);
    }
}
