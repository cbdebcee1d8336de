// Stand-in for the expansion downloader library's service interface (the library is not served
// here): the requests a download UI sends to the downloader service.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderService
{
    /** Download flag: the user allows downloading over a cellular network. */
    int FLAGS_DOWNLOAD_OVER_CELLULAR = 1;

    void requestAbortDownload();

    void requestPauseDownload();

    void requestContinueDownload();

    void setDownloadFlags(int flags);

    /** Registers the client's messenger; the service sends its state and progress there. */
    void onClientUpdated(Messenger clientMessenger);
}
