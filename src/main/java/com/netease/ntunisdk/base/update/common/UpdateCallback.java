package com.netease.ntunisdk.base.update.common;

import android.os.Bundle;

/**
 * Receives an update check's result code on the main thread.
 */
public interface UpdateCallback {
    /**
     * b may be null; ApkUpdateThread always passes null.
     */
    void onReceiveResult(int result, Bundle b);
}
