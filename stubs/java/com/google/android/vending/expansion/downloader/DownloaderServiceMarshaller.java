// Stand-in for the expansion downloader library's service marshaller (the library is not served
// here): carries a client's requests to the downloader service through a Messenger.
package com.google.android.vending.expansion.downloader;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

public class DownloaderServiceMarshaller
{
    private static final String TAG = "DownloaderServiceMarshaller";

    private static final int MSG_ABORT          = 1;
    private static final int MSG_PAUSE          = 2;
    private static final int MSG_CONTINUE       = 3;
    private static final int MSG_SET_FLAGS      = 4;
    private static final int MSG_CLIENT_UPDATED = 5;

    /** The client's end: each call becomes a message to the service's messenger. */
    public static IDownloaderService CreateProxy(final Messenger messenger)
    {
        return new IDownloaderService() {
            private void _send(int what, int arg1, Messenger replyTo) {
                Message msg = Message.obtain(null, what, arg1, 0);
                msg.replyTo = replyTo;
                try {
                    messenger.send(msg);
                } catch (RemoteException e) {
                    Log.e(TAG, "service is gone", e);
                }
            }

            @Override public void requestAbortDownload()          { _send(MSG_ABORT, 0, null); }
            @Override public void requestPauseDownload()          { _send(MSG_PAUSE, 0, null); }
            @Override public void requestContinueDownload()       { _send(MSG_CONTINUE, 0, null); }
            @Override public void setDownloadFlags(int flags)     { _send(MSG_SET_FLAGS, flags, null); }
            @Override public void onClientUpdated(Messenger m)    { _send(MSG_CLIENT_UPDATED, 0, m); }
        };
    }

    /** The service's end: the messenger its onBind returns, handing each request to service. */
    public static Messenger CreateStub(final IDownloaderService service)
    {
        return new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_ABORT:          service.requestAbortDownload(); break;
                    case MSG_PAUSE:          service.requestPauseDownload(); break;
                    case MSG_CONTINUE:       service.requestContinueDownload(); break;
                    case MSG_SET_FLAGS:      service.setDownloadFlags(msg.arg1); break;
                    case MSG_CLIENT_UPDATED: service.onClientUpdated(msg.replyTo); break;
                }
            }
        });
    }
}
