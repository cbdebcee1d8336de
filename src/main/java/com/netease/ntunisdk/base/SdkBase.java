package com.netease.ntunisdk.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * Base of a channel SDK: the channel settings, the login state, the order and exit results, and
 * the activity lifecycle handed on to the channel's sdkOnXxx.
 */
public abstract class SdkBase {
    private static final String TAG = "UniSDK Base";

    /** The channel settings asset: one KEY=value a line. */
    private static final String SETTINGS_ASSET = "unisdk_channel.properties";

    /**
     * The context given at construction. exitDone finishes it only when it is an Activity.
     */
    protected Context myCtx;

    /**
     * Channel settings read from SETTINGS_ASSET. Stays empty when the asset is missing or
     * unreadable, so getPropStr then returns null.
     */
    private final Properties mProps = new Properties();
    /**
     * Starts logged out. Only setLoginStat and exit change it.
     */
    private int mLoginStat = ConstProp.E_LS_NOT_LOGIN;

    public SdkBase(Context ctx) {
        myCtx = ctx;
        try {
            // A missing asset or a malformed line is only logged. The SDK is still built, just
            // with no settings.
            InputStream in = ctx.getAssets().open(SETTINGS_ASSET);
            try {
                // Read through a UTF-8 Reader, because Properties.load(InputStream) would take the
                // bytes as ISO-8859-1.
                mProps.load(new InputStreamReader(in, "UTF-8"));
            } finally {
                // Closed even when the load throws.
                in.close();
            }
        } catch (Exception e) {
            UniSdkUtils.e(TAG, "load " + SETTINGS_ASSET + " error: " + e.getMessage());
        }
    }

    /**
     * The channel reports the end of init through initListener.finishInit.
     */
    public abstract void init(OnFinishInitListener initListener);

    public abstract void login();

    public abstract void logout();

    public abstract void openManager();

    public abstract String getLoginSession();

    public abstract String getLoginUid();

    public abstract void checkOrder(OrderInfo orderInfo);

    public abstract String getChannel();

    public abstract String getSDKVersion();

    protected abstract String getUniSDKVersion();

    public abstract void upLoadUserInfo();

    public abstract boolean openExitView();

    public String getPropStr(String key) {
        // Null for a key that is neither in the asset nor set.
        return mProps.getProperty(key);
    }

    public void setPropStr(String key, String value) {
        // Changes only the in-memory settings; the asset is not rewritten.
        mProps.setProperty(key, value);
    }

    /**
     * Told which optional features the channel has; nothing in this build asks for them.
     */
    public void setFeature(String feature, boolean on) {
        UniSdkUtils.i(TAG, "setFeature " + feature + "=" + on);
    }

    public void setLoginStat(int stat) {
        mLoginStat = stat;
    }

    public boolean hasLogin() {
        // Only E_LS_LOGIN_OK counts; any other stat reads as logged out.
        return mLoginStat == ConstProp.E_LS_LOGIN_OK;
    }

    /**
     * Told by the channel when a login ends, 0 on success.
     */
    protected void loginDone(int code) {
        // Only logs. A channel that needs more on login overrides this.
        UniSdkUtils.i(TAG, "loginDone code=" + code + ", uid=" + getLoginUid());
    }

    /**
     * Told by the channel when an order has its result (status and reason set on it).
     */
    protected void checkOrderDone(OrderInfo orderInfo) {
        UniSdkUtils.i(TAG, "checkOrderDone " + orderInfo);
    }

    /**
     * Told by the channel when the player confirmed its exit view: leaves the SDK and closes the
     * activity.
     */
    protected void exitDone() {
        UniSdkUtils.i(TAG, "exitDone");
        // exit runs first, so the login state is cleared even when myCtx is not an Activity and
        // nothing gets finished.
        exit();
        if (myCtx instanceof Activity) {
            ((Activity) myCtx).finish();
        }
    }

    /**
     * Leaves the SDK; the login ends with it.
     */
    public void exit() {
        UniSdkUtils.i(TAG, "exit");
        // A subclass overriding exit has to call super to keep this reset.
        setLoginStat(ConstProp.E_LS_NOT_LOGIN);
    }

    /**
     * The channel of the SIM's operator, from the IMSI prefix (MCC 460 and the operator's MNC):
     * China Mobile "mm_10086", China Unicom "wo_app", China Telecom "play_telecom", else
     * ConstProp.CHANNEL_UNKNOW.
     */
    public String getChannelByImsi() {
        String imsi = null;
        try {
            // Any failure here, such as no telephony service or a missing phone-state permission,
            // is logged and treated as no SIM.
            TelephonyManager tm = (TelephonyManager) myCtx.getSystemService(Context.TELEPHONY_SERVICE);
            imsi = tm.getSubscriberId();
        } catch (Exception e) {
            UniSdkUtils.e(TAG, "getSubscriberId error: " + e.getMessage());
        }
        // A null IMSI (no SIM, or a failed read) falls through to CHANNEL_UNKNOW.
        if (imsi != null) {
            // Only the first five digits are compared; an IMSI of another country never matches.
            if (imsi.startsWith("46000") || imsi.startsWith("46002") || imsi.startsWith("46004")
                    || imsi.startsWith("46007") || imsi.startsWith("46008")) {
                return "mm_10086";
            } else if (imsi.startsWith("46001") || imsi.startsWith("46006") || imsi.startsWith("46009")) {
                return "wo_app";
            } else if (imsi.startsWith("46003") || imsi.startsWith("46005") || imsi.startsWith("46011")) {
                return "play_telecom";
            }
        }
        return ConstProp.CHANNEL_UNKNOW;
    }

    public void handleOnStart() {
        // Each handleOnXxx only forwards to sdkOnXxx. The activity calls the former; a channel
        // overrides the latter.
        sdkOnStart();
    }

    public void handleOnRestart() {
        sdkOnRestart();
    }

    public void handleOnResume() {
        sdkOnResume();
    }

    public void handleOnPause() {
        sdkOnPause();
    }

    public void handleOnStop() {
        sdkOnStop();
    }

    public void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        sdkOnActivityResult(requestCode, resultCode, data);
    }

    public void handleOnConfigurationChanged(Configuration newConfig) {
        sdkOnConfigurationChanged(newConfig);
    }

    public void handleOnNewIntent(Intent intent) {
        sdkOnNewIntent(intent);
    }

    public void handleOnSaveInstanceState(Bundle outState) {
        sdkOnSaveInstanceState(outState);
    }

    // A channel overrides the lifecycle calls its SDK needs.

    public void sdkOnCreate(Bundle savedInstanceState) {
    }

    public void sdkOnStart() {
    }

    public void sdkOnRestart() {
    }

    public void sdkOnResume() {
    }

    public void sdkOnPause() {
    }

    public void sdkOnStop() {
    }

    public void sdkOnActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void sdkOnConfigurationChanged(Configuration newConfig) {
    }

    public void sdkOnNewIntent(Intent intent) {
    }

    public void sdkOnSaveInstanceState(Bundle outState) {
    }
}
