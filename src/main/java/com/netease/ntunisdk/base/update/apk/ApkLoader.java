/*
 * Starts a background APK update check and, when it reports a downloaded update, asks the user to
 * install it. startCheck saves the check URL, download URL, package name, version code and resume
 * flag through ApkUpdater. Then, only on Wi-Fi and when no task is running, it hands the storage
 * root and sUpdateCallback to ApkUpdateThread. The callback passes the result code to
 * dealWithResult, which shows the install dialog for codes 1 and 2 and clears the running flag for
 * every code.
 */
package com.netease.ntunisdk.base.update.apk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.base.update.common.UpdateCallback;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 *
 * apk加载类<br/>
 * 外部调用api,用于检测更新和下载更新,下载完成后弹窗提示安装,重要版本不可取消
 *
 */
public class ApkLoader {
    private static final String TAG = "ApkLoader";
    /**
     * Guards against starting a second check; it is set when a task is started and cleared in
     * dealWithResult whatever the result.
     */
    private static boolean sHasTaskRunning = false;
    /**
     * External storage root: the directory handed to the update task for downloads, and the
     * directory the install intent reads the APK from.
     */
    private static final File PARENT_PATH = Environment
            .getExternalStorageDirectory();
    /**
     * Weak so a pending check does not keep the caller's Context alive; if that Context has been
     * collected, no dialog is shown.
     */
    private static WeakReference<Context> sCtxRef;

    private static UpdateCallback sUpdateCallback = new UpdateCallback() {
        @Override
        public void onReceiveResult(int result, Bundle b) {
            dealWithResult(result);
        }
    };

    private static void dealWithResult(int result) {
        switch (result) {
            case ApkUpdater.RESULT_VALUE_USER_INSTALL: // 最新版已经下载到本地,用户同意后安装
            case ApkUpdater.RESULT_VALUE_FORCE_INSTALL: // 最新版已经下载到本地,必须安装
                Log.d(TAG, "the latest is downloaded to local");
                if (sCtxRef.get() != null) {
                    installAppDialog(sCtxRef.get(),
                            result == ApkUpdater.RESULT_VALUE_FORCE_INSTALL);
                }
                break;
            default: // 不需要更新
                Log.d(TAG, "need not to download");
                break;
        }
        sHasTaskRunning = false;
    }

    /**
     * A forced update gets a non-cancelable dialog with no Cancel button, so Install is the only
     * way to dismiss it. Install opens the APK named by the apk_name preference under the storage
     * root, and FLAG_ACTIVITY_NEW_TASK lets it start from a non-Activity Context.
     */
    private static void installAppDialog(final Context context, boolean must) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(must ? "你有一个重要的版本需要更新" : "你有一个版本需要更新");
        builder.setPositiveButton("安装", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                File apkFile = new File(PARENT_PATH, ApkUpdater.getSpString("apk_name", ""));
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(apkFile),
                        "application/vnd.android.package-archive");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });
        if (must) {
            builder.setCancelable(false);
        } else {
            builder.setNegativeButton("取消", null);
        }
        builder.create().show();
    }

    /**
     *
     * 开启apk更新检测
     *
     * @param downloadUrl
     *            下载apk的url
     */
    public static void startCheck(Context context, String url,
                                  String downloadUrl) {
        // Must come first, because the ApkUpdater setters below use the editor it creates.
        ApkUpdater.initSp(context);

        String pkgName = UniSdkUtils.getAppPackageName(context);
        int appVer = 0;
        try {
            appVer = UniSdkUtils.getAppVersionCode(context);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "" + e);
        }

        ApkUpdater.setSpString("package_name", pkgName, false);
        ApkUpdater.setSpInt("app_ver", appVer, false);
        ApkUpdater.setSpString("check_url", url, false);
        ApkUpdater.setSpInt("cont", 1, false);
        // The four puts above pass commit=false and stay pending in the shared editor; this commit
        // writes all five together.
        ApkUpdater.setSpString("download_url", downloadUrl, true);

        // 移动网络下不下载
        if (!UniSdkUtils.isWifiConnect(context)) {
            Log.w(TAG, "apk loader only available under wifi connection.");
            return;
        }

        if (!sHasTaskRunning) {
            sCtxRef = new WeakReference<Context>(context);
            ApkUpdateThread.startApkThread(PARENT_PATH.getPath(),
                    sUpdateCallback);
            sHasTaskRunning = true;
        }
    }
}
