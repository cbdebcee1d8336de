/*
 * Exercises the channel SDK under Robolectric through Launch, UniSDKManager and SdkMgr, checking
 * results by reading ShadowLog lines per tag and the fields of the order. logs,
 * initOnPlainActivity and pay are static so ManagersTest can reuse them. Each test starts from
 * cleared logs, so a log assertion sees only its own test's lines.
 */
package com.netease.unisdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import cn.uc.paysdk.SDKCore;

import com.netease.ntunisdk.Sdkuc_9game;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.raltevik.crt.ext.AppGlue;
import com.raltevik.crt.ext.Launch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** Channel SDK jobs: init at launch, login, pay, exit view, lifecycle; operator by IMSI. */
@RunWith(RobolectricTestRunner.class)
public class ChannelSdkTest {
    @Before
    public void clearLogs() {
        ShadowLog.clear();
    }

    static String logs(String tag) {
        StringBuilder sb = new StringBuilder();
        // Each message ends with a newline, so the lifecycle test can compare the exact joined
        // string.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            sb.append(item.msg).append('\n');
        }
        return sb.toString();
    }

    static Activity initOnPlainActivity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A one-element array lets the lambda store the result; -1 means the callback has not run,
        // and the wait ends once it reports 0.
        final int[] code = {-1};
        UniSDKManager.getInst().init(activity, c -> code[0] = c);
        Launch.idleUntil(() -> code[0] == 0, 5000);
        return activity;
    }

    @Test
    public void launchInitsChannelThenManagersThenPlatformDetection() {
        AppGlue glue = Launch.start(null).get();
        assertTrue(SdkMgr.getInst() instanceof Sdkuc_9game);
        assertTrue(logs("UCGameSdk").contains("init app_id=000000"));
        assertTrue(logs("UniSDK uc_9game").contains("statuscode=0"));
        assertNotNull(DeviceManager.getInstance());
        assertNotNull(ServerListManager.getInstance());
        assertSame(glue, ReflectionHelpers.getStaticField(NoticeManager.class, "mContext"));
        assertNotNull(ReflectionHelpers.getField(glue, "_appRunner"));

        // an init error code still finishes init
        SdkBase sdk = SdkMgr.getInst();
        // An empty APP_KEY makes init report code 1, yet the callback still fires instead of
        // hanging.
        sdk.setPropStr("APP_KEY", "");
        final int[] code = {-1};
        sdk.init(c -> code[0] = c);
        Launch.idleUntil(() -> code[0] != -1, 5000);
        assertEquals(1, code[0]);
    }

    @Test
    public void login() {
        initOnPlainActivity();
        SdkBase sdk = SdkMgr.getInst();
        assertFalse(sdk.hasLogin());
        assertEquals("not_login", sdk.getLoginSession());
        assertEquals("", sdk.getLoginUid());
        sdk.login();
        assertTrue(sdk.hasLogin());
        assertEquals("sid", sdk.getLoginSession());
        assertEquals("0", sdk.getLoginUid());
    }

    /**
     * checkOrder sets PauseFromCheckOrder at once; the order is read from SdkMgr's private mOrder
     * and polled for up to 5 seconds until its status leaves 0.
     */
    static OrderInfo pay(int pid) {
        UniSDKManager.getInst().checkOrder(pid);
        assertTrue(UniSDKManager.PauseFromCheckOrder);
        OrderInfo order = ReflectionHelpers.getField(SdkMgr.getInst(), "mOrder");
        Launch.idleUntil(() -> order.getOrderStatus() != 0, 5000);
        return order;
    }

    @Test
    public void payUnpaidUnlessTheStandInIsToldToSell() {
        ActivityController<AppGlue> controller = Launch.start(null);
        OrderInfo order = pay(2);
        // Product 2 has price 6 and count 1, and without SDKCore.answerNextPay the order ends with
        // status 3 and "not paid".
        assertEquals("购买60橡果", order.getProductName());
        assertEquals(6f, order.getProductCurrentPrice(), 0f);
        assertEquals(1, order.getCount());
        assertEquals(3, order.getOrderStatus());
        assertEquals("not paid", order.getOrderErrReason());
        // Pausing and resuming the activity clears PauseFromCheckOrder.
        controller.pause().resume();
        assertFalse(UniSDKManager.PauseFromCheckOrder);

        SDKCore.answerNextPay("00");
        // Answer "00" gives status 2, and product 4 is charged with amount 30.0 as logged.
        assertEquals(2, pay(4).getOrderStatus());
        assertTrue(logs("SDKCore").contains("amount=30.0"));

        // any other ORDER_STATUS is a failed order
        SDKCore.answerNextPay("01");
        order = pay(5);
        assertEquals(3, order.getOrderStatus());
        assertEquals("pay fail", order.getOrderErrReason());
    }

    @Test
    public void exitViewConfirmLeavesSdkAndClosesActivity() {
        Activity activity = initOnPlainActivity();
        assertTrue(SdkMgr.getInst().openExitView());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button sends the destroy lifecycle event, exits the pay SDK and finishes
        // the activity.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(logs("UCGameSdk").contains("lifeCycle LIFE_ON_DESTROY"));
        assertTrue(logs("SDKCore").contains("exitSDK"));
        assertTrue(activity.isFinishing());
        // the pay SDK is closed: a pay now fails
        assertEquals("pay sdk not initialised", pay(1).getOrderErrReason());
    }

    @Test
    public void lifecycleReachesUcSdk() {
        ActivityController<AppGlue> controller = Launch.start(null);
        ShadowLog.clear();
        // restart is followed by start in the Android lifecycle, so six events are expected in
        // this order.
        controller.pause().stop().restart().resume().newIntent(new Intent());
        assertEquals("lifeCycle LIFE_ON_PAUSE\nlifeCycle LIFE_ON_STOP\nlifeCycle LIFE_ON_RESTART\n"
                + "lifeCycle LIFE_ON_START\nlifeCycle LIFE_ON_RESUME\nlifeCycle LIFE_ON_NEW_INTENT\n",
                logs("UCGameSdk"));
    }

    @Test
    public void channelByImsiPrefix() {
        Activity activity = initOnPlainActivity();
        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // The first five digits decide the channel: 46000 and 46007 give mm_10086, 46001 gives
        // wo_app, 46003 and 46011 give play_telecom, and any other prefix or a null IMSI gives
        // CHANNEL_UNKNOW.
        String[][] cases = {{"460001234567890", "mm_10086"}, {"460071234567890", "mm_10086"},
                {"460011234567890", "wo_app"}, {"460031234567890", "play_telecom"},
                {"460111234567890", "play_telecom"}, {"310260000000000", "CHANNEL_UNKNOW"},
                {null, "CHANNEL_UNKNOW"}};
        for (String[] c : cases) {
            shadowOf(tm).setSubscriberId(c[0]);
            // The IMSI is the assertion message, so a failure names the case that broke.
            assertEquals(c[0], c[1], SdkMgr.getInst().getChannelByImsi());
        }
    }
}
