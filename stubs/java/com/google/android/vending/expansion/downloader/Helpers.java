// Stand-in for the expansion downloader library's helpers (the library is not served here):
// expansion file names and places, and the texts a download UI shows.
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

import com.raltevik.crt.ext.R;

import java.io.File;

public class Helpers
{
    /** e.g. "main.3.com.example.app.obb" */
    public static String getExpansionAPKFileName(Context c, boolean mainFile, int versionCode)
    {
        return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
    }

    /** The path of fileName in the app's obb folder, "<shared storage>/Android/obb/<package>". */
    public static String generateSaveFileName(Context c, String fileName)
    {
        File obbDir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + c.getPackageName());
        return new File(obbDir, fileName).getPath();
    }

    public static int getDownloaderStringResourceIDFromState(int state)
    {
        switch (state) {
            case IDownloaderClient.STATE_IDLE:                       return R.string.state_idle;
            case IDownloaderClient.STATE_FETCHING_URL:               return R.string.state_fetching_url;
            case IDownloaderClient.STATE_CONNECTING:                 return R.string.state_connecting;
            case IDownloaderClient.STATE_DOWNLOADING:                return R.string.state_downloading;
            case IDownloaderClient.STATE_COMPLETED:                  return R.string.state_completed;
            case IDownloaderClient.STATE_PAUSED_NETWORK_UNAVAILABLE: return R.string.state_paused_network_unavailable;
            case IDownloaderClient.STATE_PAUSED_BY_REQUEST:          return R.string.state_paused_by_request;
            // Both cellular states wait for Wi-Fi, or for the user to allow the cellular network.
            case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
                                                                     return R.string.state_paused_wifi_disabled;
            case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
                                                                     return R.string.state_paused_wifi_unavailable;
            case IDownloaderClient.STATE_PAUSED_ROAMING:             return R.string.state_paused_roaming;
            case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:  return R.string.state_paused_sdcard_unavailable;
            case IDownloaderClient.STATE_FAILED_UNLICENSED:          return R.string.state_failed_unlicensed;
            case IDownloaderClient.STATE_FAILED_FETCHING_URL:        return R.string.state_failed_fetching_url;
            case IDownloaderClient.STATE_FAILED_CANCELED:            return R.string.state_failed_cancelled;
            case IDownloaderClient.STATE_FAILED:                     return R.string.state_failed;
            default:                                                 return R.string.state_unknown;
        }
    }

    /** Kilobytes per second from bytes per millisecond, e.g. 2.048 gives "2.00". */
    public static String getSpeedString(float bytesPerMillisecond)
    {
        return String.format("%.2f", bytesPerMillisecond * 1000 / 1024);
    }

    /** "m:ss", or "h:mm:ss" from one hour on, e.g. 3725000 gives "1:02:05". */
    public static String getTimeRemaining(long durationInMilliseconds)
    {
        long seconds = durationInMilliseconds / 1000;
        if (seconds >= 3600)
            return String.format("%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        return String.format("%d:%02d", seconds / 60, seconds % 60);
    }

    /** Megabytes done of the total, e.g. "1.50 MB / 3.00 MB". */
    public static String getDownloadProgressString(long overallProgress, long overallTotal)
    {
        return String.format("%.2f MB / %.2f MB", overallProgress / 1048576f, overallTotal / 1048576f);
    }
}
