// Stand-in for the expansion downloader library's downloader service (the library is not served
// here). Started for a missing main expansion file, it asks the licence server (a stand-in that
// refuses every app) which files to fetch; without a network it waits for an alarm to the
// subclass's receiver. Clients bind to it and talk to it through Messengers.
package com.google.android.vending.expansion.downloader.impl;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.Messenger;
import android.os.SystemClock;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;

public abstract class DownloaderService extends Service implements IDownloaderService
{
    private static final long RETRY_DELAY_MS = 60 * 1000;

    private Messenger            _messenger;
    private DownloadNotification _notification;
    private PendingIntent        _clientIntent;

    // Size of the files a granted licence names; the licence server here grants none.
    private long                 _totalLength;
    private long                 _bytesSoFar;
    private long                 _lastUpdateTime;

    /** The key that would check a granted licence answer; the licence server here grants none. */
    public abstract String getPublicKey();

    /** The salt that would protect a kept licence answer; the licence server here grants none. */
    public abstract byte[] getSALT();

    /** The receiver the retry alarm is sent to; it starts this service again. */
    public abstract String getAlarmReceiverClassName();

    @Override
    public void onCreate()
    {
        super.onCreate();
        _messenger    = DownloaderServiceMarshaller.CreateStub(this);
        _notification = new DownloadNotification(this);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return _messenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        _clientIntent = intent.getParcelableExtra(DownloaderClientMarshaller.EXTRA_PENDING_INTENT);
        _notification.setClientIntent(_clientIntent);
        _checkLicence();
        return START_NOT_STICKY;
    }

    private void _checkLicence()
    {
        NetworkInfo network = ((ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            _notification.onDownloadStateChanged(IDownloaderClient.STATE_PAUSED_NETWORK_UNAVAILABLE);
            _scheduleAlarm();
            return;
        }

        _notification.onDownloadStateChanged(IDownloaderClient.STATE_FETCHING_URL);
        int versionCode;
        try {
            versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
        // Only a granted licence names files to fetch, so a refusal ends the download.
        if (!LicenceServer.isLicensed(getPackageName(), versionCode))
            _notification.onDownloadStateChanged(IDownloaderClient.STATE_FAILED_UNLICENSED);
    }

    private void _scheduleAlarm()
    {
        Intent intent = new Intent().setClassName(this, getAlarmReceiverClassName());
        intent.putExtra(DownloaderClientMarshaller.EXTRA_PENDING_INTENT, _clientIntent);
        PendingIntent alarm = PendingIntent.getBroadcast(this, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + RETRY_DELAY_MS, alarm);
    }

    /**
     * Reports the bytes fetched so far, with the speed since the last report and the time left at
     * that speed.
     */
    public void notifyUpdateBytes(long totalBytesSoFar)
    {
        long  now   = SystemClock.uptimeMillis();
        float speed = (float)(totalBytesSoFar - _bytesSoFar) / (now - _lastUpdateTime);
        _bytesSoFar     = totalBytesSoFar;
        _lastUpdateTime = now;
        _notification.onDownloadProgress(new DownloadProgressInfo(_totalLength, totalBytesSoFar,
            (long)((_totalLength - totalBytesSoFar) / speed), speed));
    }

    @Override
    public void requestAbortDownload()
    {
        _notification.onDownloadStateChanged(IDownloaderClient.STATE_FAILED_CANCELED);
        stopSelf();
    }

    @Override
    public void requestPauseDownload()
    {
        _notification.onDownloadStateChanged(IDownloaderClient.STATE_PAUSED_BY_REQUEST);
    }

    @Override
    public void requestContinueDownload()
    {
        _checkLicence();
    }

    // The flags only steer downloads, and only a granted licence starts one.
    @Override
    public void setDownloadFlags(int flags)
    {
    }

    @Override
    public void onClientUpdated(Messenger clientMessenger)
    {
        _notification.setMessenger(clientMessenger);
    }
}
