/*
 * Fetches notice text over HTTP on the caller's thread. When the text is non-empty and init was
 * given an activity, it shows the text in an OK dialog posted to that activity's UI thread. init
 * must run before download2.
 */
package com.netease.unisdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;

import com.netease.ntunisdk.base.utils.NetUtil;

/**
 * 公告管理器：下载公告文本，有公告时在活动上弹框显示
 *
 */
public class NoticeManager {

	private static String TAG = "NoticeManager";

	private static Context mContext = null;

	/**
	 * 初始化
	 *
	 * @param context 显示公告的活动
	 */
	public static void init(Context context) {
		mContext = context;
		Log.i(TAG, "---------------NoticeManager is init------------------");
	}

	/**
	 * 下载公告并显示，在下载线程中调用
	 *
	 * @param url 公告地址
	 */
	public static void download2(String url) {
		String body = NetUtil.doGet(url);
		if (body == null) {
			Log.e(TAG, "notice download failed: " + url);
			return;
		}
		// Surrounding whitespace is dropped, so a body of only blanks shows no dialog.
		final String notice = body.trim();
		Log.i(TAG, "notice: " + notice);
		if (notice.length() == 0 || !(mContext instanceof Activity)) {
			return;
		}
		final Activity activity = (Activity) mContext;
		// The dialog is built on the UI thread because download2 runs on a download thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(activity)
						.setMessage(notice)
						.setPositiveButton(android.R.string.ok, null)
						.show();
			}
		});
	}
}
