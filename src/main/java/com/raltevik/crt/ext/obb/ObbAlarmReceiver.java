package com.raltevik.crt.ext.obb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

/**
 * Gets the alarm the downloader service sets when it has to try again later, and starts the
 * service again if the main expansion file is still missing.
 */
public class ObbAlarmReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        PendingIntent pendingIntent = intent.getParcelableExtra(DownloaderClientMarshaller.EXTRA_PENDING_INTENT);
        try {
            // Starts ObbDownloaderService only when the library finds the download still required.
            // A NameNotFoundException for the app's own package is only printed.
            DownloaderClientMarshaller.startDownloadServiceIfRequired(context, pendingIntent, ObbDownloaderService.class);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
