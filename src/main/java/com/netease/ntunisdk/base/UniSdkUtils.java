/*
 * Wraps android.util.Log for the UniSDK tags and answers device questions: whether the active
 * network is connected, whether it is Wi-Fi, and the app's package name and version code. Both
 * network checks share activeNetwork.
 */
package com.netease.ntunisdk.base;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

/**
 * Logging and device-state helpers shared by the UniSDK classes.
 */
public class UniSdkUtils {
    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = activeNetwork(context);
        // False both when there is no active network and when the active one is not yet connected.
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnect(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static String getAppPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * Lets NameNotFoundException from the package manager reach the caller instead of returning a
     * default.
     */
    public static int getAppVersionCode(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when the connectivity service is unavailable, so both callers report no network
        // instead of failing.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }
}
