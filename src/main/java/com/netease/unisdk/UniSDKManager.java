package com.netease.unisdk;

import android.app.Activity;

import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.UniSdkUtils;

/**
 * The game's entry to the channel SDK: init at launch and the pay entry.
 */
public class UniSDKManager {
    private static final String TAG = "UniSDK UniSDKManager";

    /**
     * Created on the first getInst.
     */
    private static UniSDKManager sInst = null;

    /**
     * Set when an order goes to the channel's pay view, which covers (pauses) the activity;
     * AppGlue.onResume reads and clears it.
     */
    public static boolean PauseFromCheckOrder = false;

    public static UniSDKManager getInst() {
        if (sInst == null) {
            sInst = new UniSDKManager();
        }
        return sInst;
    }

    /**
     * Creates the channel SDK for the activity, runs its create step, then its init, which ends in
     * the listener's finishInit.
     */
    public void init(Activity activity, OnFinishInitListener listener) {
        UniSdkUtils.i(TAG, "init");
        SdkBase sdk = SdkMgr.init(activity);
        // Runs with a null bundle before init, so the channel sees its create step first.
        sdk.sdkOnCreate(null);
        // The channel's init result arrives through listener.finishInit.
        sdk.init(listener);
    }

    /**
     * The game's pay entry: makes the order of the product and hands it to the channel.
     */
    public void checkOrder(int productId) {
        OrderInfo order = OrderManager.getInstance().createOrder(productId);
        UniSdkUtils.i(TAG, "checkOrder " + order);
        // Set before the channel call, so the flag is already up when the pay view pauses the
        // activity.
        PauseFromCheckOrder = true;
        // init has to have run first, since SdkMgr.getInst is null before it.
        SdkMgr.getInst().checkOrder(order);
    }

    public void handleOnStop() {
        UniSdkUtils.i(TAG, "handleOnStop, order check pending: " + PauseFromCheckOrder);
    }

    /**
     * Called by AppGlue.onResume only when the pause came from an order check.
     */
    public void handleOnResume() {
        UniSdkUtils.i(TAG, "handleOnResume after order check");
    }

    public void uploadUserInfo() {
        // Needs init to have run first, like checkOrder.
        SdkMgr.getInst().upLoadUserInfo();
    }
}
