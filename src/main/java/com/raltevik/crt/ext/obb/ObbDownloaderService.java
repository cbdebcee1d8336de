/*
 * Configures the library's DownloaderService with the app's licensing key from resources, a salt
 * built from the package name, and ObbAlarmReceiver as its alarm receiver. It publishes itself
 * through a static field so ObbDownloaderActivity can stop it directly. Once destroyed, it drops
 * byte-progress updates and cancels its notification.
 */
package com.raltevik.crt.ext.obb;

import android.app.NotificationManager;
import android.content.Context;

import com.raltevik.crt.ext.AppDialog;
import com.google.android.vending.expansion.downloader.impl.DownloadNotification;
import com.google.android.vending.expansion.downloader.impl.DownloaderService;

import java.lang.reflect.Field;

public class ObbDownloaderService extends DownloaderService
{
    /**
     * Assigned in onCreate so the activity can stop the service directly; cleared in onDestroy.
     */
    public  static ObbDownloaderService instance = null;
    /**
     * Set in onDestroy and read in notifyUpdateBytes; volatile makes the write visible to whatever
     * thread calls that method.
     */
    private volatile boolean _destroyed = false;

    private void _clearNotifications()
    {
        // Cancel the downloader's notification; its id is a private field of DownloadNotification.
        int notId;
        try {
            // Reflection reads the private id; if that fails, the error is logged and the
            // notification is left in place.
            Field field  = DownloadNotification.class.getDeclaredField("NOTIFICATION_ID");
            field.setAccessible(true);
            notId = field.getInt(null);
        } catch(Exception e) {
            e.printStackTrace();
            return;
        }

        NotificationManager notificationManager =
            (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notId);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        _destroyed = true;
        _clearNotifications();
        instance = null;
    }

    @Override
    public String getPublicKey()
    {
        String publicKey = AppDialog.getResourceString("google_play_public_key");
        // A null or empty key fails at once with a message naming the missing resource.
        if (publicKey == null || publicKey.isEmpty()) {
            throw new RuntimeException("Missing required 'google_play_public_key' value!");
        }
        return publicKey;
    }

    @Override
    public byte[] getSALT()
    {
        String packageName = getPackageName();
        // The salt is the package name's bytes in the default charset, so it is the same for every
        // install of the package.
        byte[] salt = packageName.getBytes();
        return salt;
    }

    @Override
    public String getAlarmReceiverClassName()
    {
        return ObbAlarmReceiver.class.getName();
    }

    @Override
    public void notifyUpdateBytes(long totalBytesSoFar)
    {
        // Progress reported after destruction is dropped instead of reaching the superclass.
        if( _destroyed == false )
            super.notifyUpdateBytes(totalBytesSoFar);
    }
}
