/*
 * Runs ApkUpdater.checkAndDownload on the shared single-thread TaskExecutor, so it waits behind
 * any other queued update task. It then posts the result code to a main-thread handler for the
 * callback.
 */
package com.netease.ntunisdk.base.update.apk;

import android.os.Handler;
import android.os.Looper;

import com.netease.ntunisdk.base.update.common.TaskExecutor;
import com.netease.ntunisdk.base.update.common.UpdateCallback;

/**
 * Runs the apk update check off the main thread and hands its result to the callback on the
 * main thread.
 */
class ApkUpdateThread implements Runnable {

    /** 更新文件存储目录 */
    private final String mStoreParentPath;
    private final UpdateCallback mCallback;
    /**
     * Bound to the main looper, so the callback runs on the UI thread whatever thread executes
     * run.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    static void startApkThread(String storeParentPath, UpdateCallback callback) {
        TaskExecutor.execute(new ApkUpdateThread(storeParentPath, callback));
    }

    private ApkUpdateThread(String storeParentPath, UpdateCallback callback) {
        mStoreParentPath = storeParentPath;
        mCallback = callback;
    }

    @Override
    public void run() {
        final int result = ApkUpdater.checkAndDownload(mStoreParentPath);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Passes no Bundle; the result code is the whole answer.
                mCallback.onReceiveResult(result, null);
            }
        });
    }
}
