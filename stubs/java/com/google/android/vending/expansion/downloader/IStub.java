// Stand-in for the expansion downloader library's client stub interface (the library is not
// served here): the client's end of the connection to the downloader service.
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Messenger;

public interface IStub
{
    /** Binds to the downloader service; the client then gets onServiceConnected. */
    void connect(Context context);

    void disconnect(Context context);

    /** The messenger the service sends the client's callbacks to. */
    Messenger getMessenger();
}
