// Stand-in for the store's licence server, which the expansion downloader library asks which
// expansion files an app version may fetch (no such server can be reached here). It has no
// licences to grant: it refuses every app.
package com.google.android.vending.expansion.downloader.impl;

import android.util.Log;

class LicenceServer
{
    private static final String TAG = "LicenceServer";

    static boolean isLicensed(String packageName, int versionCode)
    {
        Log.i(TAG, "licence check: " + packageName + " version " + versionCode + " - not licensed");
        return false;
    }
}
