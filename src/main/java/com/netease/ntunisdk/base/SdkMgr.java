package com.netease.ntunisdk.base;

import android.content.Context;

import com.netease.ntunisdk.Sdkuc_9game;

/**
 * Holds the channel SDK made for the activity; getInst() is null until init has run.
 */
public class SdkMgr {
    private static final String TAG = "UniSDK SdkMgr";

    /**
     * Replaced on each init, and null before the first.
     */
    private static SdkBase sInst = null;

    /**
     * Creates the build's channel SDK (uc_9game, the one channel in the code) for the context.
     */
    public static SdkBase init(Context ctx) {
        // Every call makes a new instance, and it replaces the one getInst returns.
        sInst = new Sdkuc_9game(ctx);
        UniSdkUtils.i(TAG, "channel sdk created: " + sInst.getChannel());
        return sInst;
    }

    public static SdkBase getInst() {
        return sInst;
    }
}
