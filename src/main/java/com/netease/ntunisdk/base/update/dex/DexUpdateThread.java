/*
 * Runs DexUpdater.checkAndDownload on the list of update file paths through TaskExecutor, then
 * hands the result code to the callback five seconds after it finishes. The result travels as the
 * message's what field to UpdateHandler, which calls the callback only if it has not been garbage
 * collected.
 */
package com.netease.ntunisdk.base.update.dex;

import android.os.Handler;
import android.os.Message;

import com.netease.ntunisdk.base.update.common.TaskExecutor;
import com.netease.ntunisdk.base.update.common.UpdateCallback;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

class DexUpdateThread implements Runnable {

	/**
	 * 更新文件存储路径列表
	 */
	private List<File> mJarFilePath;
	private UpdateHandler mHandler;

	static void startDexThread(List<File> fl, UpdateCallback callback) {
		TaskExecutor.execute(new DexUpdateThread(fl, callback));
	}

	private DexUpdateThread(List<File> fl, UpdateCallback callback) {
		// The no-argument Handler binds to the Looper of the thread calling startDexThread, so the
		// callback runs on that thread, which must have a Looper.
		mHandler = new UpdateHandler(callback);
		mJarFilePath = fl;
	}

	@Override
	public void run() {
		int result = DexUpdater.checkAndDownload(mJarFilePath);
		// 延迟5秒回调检测结果
		mHandler.sendEmptyMessageDelayed(result, 5000);
	}

	private static class UpdateHandler extends Handler {

		private final WeakReference<UpdateCallback> ref;

		public UpdateHandler(UpdateCallback callback) {
			ref = new WeakReference<UpdateCallback>(callback);
		}

		@Override
		public void handleMessage(Message msg) {
			int result = msg.what;
			UpdateCallback update = ref.get();
			if (update != null) {
				update.onReceiveResult(result, null);
			}
		}

	}

}
