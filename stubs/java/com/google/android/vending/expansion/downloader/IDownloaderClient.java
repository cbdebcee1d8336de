// Stand-in for the expansion downloader library's client interface (the library is not served
// here): the download states and the callbacks a download UI gets from the downloader service.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderClient
{
    // The values start at 1, so no state equals the 0 that a client's state field starts with.
    int STATE_IDLE                                          = 1;
    int STATE_FETCHING_URL                                  = 2;
    int STATE_CONNECTING                                    = 3;
    int STATE_DOWNLOADING                                   = 4;
    int STATE_COMPLETED                                     = 5;
    int STATE_PAUSED_NETWORK_UNAVAILABLE                    = 6;
    int STATE_PAUSED_BY_REQUEST                             = 7;
    int STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION = 8;
    int STATE_PAUSED_NEED_CELLULAR_PERMISSION               = 9;
    int STATE_PAUSED_ROAMING                                = 10;
    int STATE_PAUSED_SDCARD_UNAVAILABLE                     = 11;
    int STATE_FAILED_UNLICENSED                             = 12;
    int STATE_FAILED_FETCHING_URL                           = 13;
    int STATE_FAILED_CANCELED                               = 14;
    int STATE_FAILED                                        = 15;

    /** The service's messenger, once the client's stub has bound to the service. */
    void onServiceConnected(Messenger messenger);

    void onDownloadStateChanged(int newState);

    void onDownloadProgress(DownloadProgressInfo progress);
}
