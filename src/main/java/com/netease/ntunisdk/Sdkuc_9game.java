/*
 * Connects a generic UniSDK base class to the UC game SDK and its payment SDK. init registers an
 * init callback and the shared pay listener, then starts the SDK with the APPID and APP_KEY
 * properties. login fills in fixed credentials and reports success at once. checkOrder saves the
 * order in mOrder, builds a pay Intent from properties and that order, and hands it to
 * SDKCore.pay. mPayListener then parses the result and reports the same mOrder through
 * checkOrderDone as success or failure. The lifecycle and exit methods pass Activity events on to
 * UCGameSdk.
 */
package com.netease.ntunisdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import cn.uc.gamesdk.sa.UCGameSdk;
import cn.uc.gamesdk.sa.iface.open.ActivityLifeCycle;
import cn.uc.gamesdk.sa.iface.open.UCCallbackListener;
import cn.uc.paysdk.SDKCore;
import cn.uc.paysdk.face.commons.Response;
import cn.uc.paysdk.face.commons.SDKCallbackListener;
import cn.uc.paysdk.face.commons.SDKError;

import com.netease.ntunisdk.base.ConstProp;
import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.UniSdkUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * uc_9game 渠道 SDK 接入
 */
public class Sdkuc_9game extends SdkBase {
    //log tag
    private static final String TAG = "UniSDK uc_9game";
    //SDK 版本号
    private static final String SDK_VERSION = "3.7.1";
    //渠道名称，要和其他模块的字符串保持一致，不要出现大小写拼写错误
    private static final String CHANNEL_NAME = "uc_9game";

    /**
     * The order being paid, set by checkOrder and read by getPayIntent, mPayListener and
     * handlePayError. A newer checkOrder replaces it, so a late callback reports against whichever
     * order was saved last.
     */
    private OrderInfo mOrder; // 当前支付的订单

    /**
     * 构造函数
     */
    public Sdkuc_9game(Context ctx) {
        super(ctx);
    }

    /**
     * 渠道 SDK 初始化
     *
     */

    @Override
    public void init(final OnFinishInitListener initListener) {

        // Both callbacks are registered before init is called, so the SDK's init result and any
        // pay events it raises can reach a listener.
        UniSdkUtils.i(TAG, "begin init ... ");

        // 渠道提供退出框
        setFeature("FEATURE_EXIT_VIEW", true);

        //设置初始化回调
        UCGameSdk.defaultSdk().setCallback(UCGameSdk.CALLBACK_INIT,
                new UCCallbackListener<String>() {
                    @Override
                    public void callback(int statuscode, String msg) {
                        UniSdkUtils.i(TAG, String.format("init callback >> statuscode=%d,msg=%s ", statuscode, msg));
                        // Only INIT_SUCCESS maps to 0. Every other status code reports 1 to the
                        // framework.
                        if (statuscode == UCGameSdk.INIT_SUCCESS) {
                            initListener.finishInit(0);
                        } else {
                            initListener.finishInit(1);
                        }
                    }
                });
        //设置 支付回调

        UCGameSdk.defaultSdk().setCallback(UCGameSdk.CALLBACK_PAY, mPayListener);

        // 获取 app_id/app_key 参数并初始化
        try {
            // The SDK receives app_id and app_key from the APPID and APP_KEY properties.
            Bundle bundle = new Bundle();

            bundle.putString("app_id", getPropStr("APPID"));
            bundle.putString("app_key", getPropStr("APP_KEY"));

            // The cast throws if myCtx is not an Activity. That exception, like any thrown by
            // init, is caught below and reported as init failure code 1.
            UCGameSdk.defaultSdk().init((Activity) myCtx, bundle);

        } catch (Exception e) {
            UniSdkUtils.e(TAG, "init exception : " + e.getMessage());
            initListener.finishInit(1);
        }


    }


    /**
     * 登陆
     *
     */
    @Override
    public void login() {
        UniSdkUtils.i(TAG, "begin login ... ");

        // These are fixed values, so every login reports uid "0" and session "sid" without
        // contacting the channel.
        setPropStr("UIN", "0");
        setPropStr("SESSION", "sid");

        // The login state is set before loginDone, so hasLogin and the getters below already see a
        // logged-in user when listeners are notified.
        setLoginStat(ConstProp.E_LS_LOGIN_OK);

        int nErrCode = 0;  //0:success
        loginDone(nErrCode);
    }

    //============================================================
    // 登录信息
    //============================================================

    /**
     * 获取session，未登录时返回 "not_login"
     */
    @Override
    public String getLoginSession() {

        // Before login the session is the literal "not_login", while getLoginUid returns an empty
        // string in the same case.
        if (!hasLogin()) return "not_login";
        return getPropStr("SESSION");
    }

    /**
     * 获取用户的唯一标识，未登录时返回空串
     */
    @Override
    public String getLoginUid() {

        if (!hasLogin()) return "";
        return getPropStr("UIN");
    }

    //============================================================
    // 支付相关
    //============================================================

    /**
     * 保存当前订单并调起渠道支付
     */
    @Override
    public void checkOrder(OrderInfo orderInfo) {
        UniSdkUtils.i(TAG, "begin checkOrder ... ");

        // The order must be stored first, because getPayIntent reads mOrder for the amount,
        // product name and order id.
        mOrder = orderInfo;

        Intent intent = getPayIntent();

        if (intent == null) {
            handlePayError("must set paycode");
        } else {
            try {
                // mPayListener receives the result. A failed cast or a throwing pay call is
                // reported as an order failure through handlePayError.
                SDKCore.pay((Activity) myCtx, intent, mPayListener);
            } catch (Exception e) {
                handlePayError("pay exception >> " + e.getMessage());
            }
        }

    }

    /**
     * The same listener is registered in init and passed to each pay call. It therefore handles
     * both payment-init and payment-result responses.
     */
    private SDKCallbackListener mPayListener = new SDKCallbackListener() {
        @Override
        public void onErrorResponse(SDKError error) {
            // A null SDKError still fails the order, using the fallback text "pay error".
            String data = "pay error";
            if (error != null) {
                data = error.getMessage();
            }
            // 支付出错
            handlePayError(data);
        }

        @Override
        public void onSuccessful(int paramsType, Response response) {

            // A null response counts as a failure, so checkOrderDone is still called for the
            // pending order.
            if (response == null) {
                handlePayError("response is null");
                return;
            }

            final int type = response.getType();

            // Dispatch uses the response's own type, not paramsType. Init responses are only
            // logged, and unknown types are ignored.
            switch (type) {
                case Response.LISTENER_TYPE_INIT:
                    // 初始化支付
                     UniSdkUtils.i(TAG, "pay init success");
                    break;
                case Response.LISTENER_TYPE_PAY:
                {
                    // 支付结果
                    response.setMessage("00");

                    // A pay result with no saved order cannot be reported. handlePayError would
                    // also do nothing, because it skips a null mOrder.
                    if (mOrder == null) {
                        handlePayError("mOrder is null");
                        return;
                    }

                    // 反馈结果
                    final String data = response.getData();

                    if (TextUtils.isEmpty(data)) {
                        handlePayError("response.getData() is null");
                        return;
                    }

                    try {
                        JSONObject dataObj = new JSONObject(data);
                        // getString throws JSONException when ORDER_STATUS is absent. That case is
                        // caught below and treated as a failed payment.
                        String orderStatus = dataObj.getString("ORDER_STATUS");
                        UniSdkUtils.i(TAG, "pay back ,orderStatus =" + orderStatus);
                        // Only the exact string "00" is success. Any other value, such as "99",
                        // marks the order failed with reason "pay fail".
                        if ("00".equals(orderStatus)) //success
                        {
                            mOrder.setOrderStatus(2); //success
                            checkOrderDone(mOrder);
                        } else {
                            handlePayError("pay fail");
                        }
                    } catch (JSONException e) {
                        String err = "jsonException :" + e.getMessage();
                        handlePayError(err);
                    }

                    break;
                }
                default:
                    break;
            }

        }
    };

    /**
     * Builds the pay Intent from the saved order and channel properties. The caller must set
     * mOrder first, or the price lookup throws.
     */
    private Intent getPayIntent() {
        final Intent intent = new Intent();

        final String appName = getPropStr("GAME_NAME");
        UniSdkUtils.i(TAG, "appName = " + appName);
        intent.putExtra("app_name", appName);

        // 价格 = 单价 * 数量
        final String amount = String.valueOf(mOrder.getProductCurrentPrice() * mOrder.getCount());
        // The amount is the unit price times the count, turned into text with String.valueOf. For
        // example, price 6 and count 3 give 18 before conversion.
        UniSdkUtils.i(TAG, "amount = " + amount);
        intent.putExtra("order_amount", amount);

        final String productName = mOrder.getProductName();
        UniSdkUtils.i(TAG, "productName = " + productName);
        intent.putExtra("product_name", productName);

        final String cpOrderId = mOrder.getOrderId();
        UniSdkUtils.i(TAG, "cpOrderId = " + cpOrderId);
        // cp_order_id is added only when the order has a non-empty id. Otherwise the extra is
        // simply left out.
        if (!TextUtils.isEmpty(cpOrderId)) {
            intent.putExtra("cp_order_id", cpOrderId);
        }

        final String notifyUrl = getPropStr("PAY_CB_URL");
        UniSdkUtils.i(TAG, "notifyUrl = " + notifyUrl);
        // notify_url is sent only when PAY_CB_URL is configured and non-empty.
        if (!TextUtils.isEmpty(notifyUrl)) {
            intent.putExtra("notify_url", notifyUrl);
        }

        return intent;
    }

    /**
     * 登出，此渠道不处理
     *
     */
    @Override
    public void logout() {
    }

    /**
     * 打开渠道用户中心，此渠道不处理
     */
    @Override
    public void openManager() {
    }

    //============================================================
    // 渠道 其他信息
    //============================================================

    /**
     * 渠道名称，要和其他模块的字符串保持一致，不要出现大小写拼写错误
     */
    @Override
    public String getChannel() {
        return CHANNEL_NAME;
    }

    /**
     * 渠道 SDK 版本号
     */
    @Override
    public String getSDKVersion() {
        return SDK_VERSION;
    }

    /**
     * UniSDK 版本号
     */
    @Override
    protected String getUniSDKVersion() {
        // This returns the same constant as getSDKVersion, so both versions report one value.
        return SDK_VERSION;
    }

    //============================================================
    // 统计相关/角色等级
    //============================================================

    /**
     * 更新角色信息，此渠道不处理
     */
    @Override
    public void upLoadUserInfo() {
    }

    /**
     * 退出时通知渠道 SDK 销毁并关闭支付 SDK
     */
    @Override
    public void exit() {
        // Without a context nothing is sent to either SDK, and only the base-class exit runs.
        if (myCtx != null) {
            UniSdkUtils.i(TAG, "exit ...");

            if (myCtx instanceof Activity) {
                UniSdkUtils.i(TAG, "ondestroy ...");
                UCGameSdk.defaultSdk().lifeCycle((Activity) myCtx, ActivityLifeCycle.LIFE_ON_DESTROY);
            }


            SDKCore.exitSDK((Activity) myCtx);

        }
        // The base exit runs on every path, after the channel teardown.
        super.exit();
    }


    /**
     * 打开渠道退出框，无 Context 时返回 false
     */
    @Override
    public boolean openExitView() {
        UniSdkUtils.i(TAG, "begin openExitView ... ");
        // Returning false reports that no channel exit dialog was shown.
        if (myCtx == null) {
            return false;
        } else {
            UCGameSdk.defaultSdk().exit((Activity) myCtx, new UCCallbackListener<String>() {

                @Override
                public void callback(int statuscode, String data) {
                    // Only EXIT_CONFIRM leads to exitDone. If the user cancels, or any other
                    // status arrives, the game keeps running and nothing is reported.
                    UniSdkUtils.i(TAG, String.format("exit callback >> statuscode = %d,data = %s", statuscode, data));
                    //sdk退出框确认退出
                    if (UCGameSdk.EXIT_CONFIRM == statuscode) {

                        exitDone();
                    }
                }
            });
            // True is returned as soon as the dialog is requested, before the user answers. The
            // answer arrives only through the callback above.
            return true;
        }
    }

    //============================================================
    // 支付失败处理
    //============================================================

    private void handlePayError(String errorMsg) {
        // The error is always logged. The order is updated and reported only when one is saved,
        // with status 3 and the message as its reason.
        UniSdkUtils.e(TAG, errorMsg);

        if (mOrder != null) {
            mOrder.setOrderStatus(3); //failed
            mOrder.setOrderErrReason(errorMsg);
            checkOrderDone(mOrder);
        }
    }

    //=======================================================================================
    // uc Act lifeCycle
    //=======================================================================================

    @Override
    public void sdkOnCreate(Bundle savedInstanceState) {
        // Each lifecycle hook forwards its event only when myCtx is an Activity. Other contexts
        // make it do nothing.
        if (myCtx != null && myCtx instanceof Activity) {

            UCGameSdk.defaultSdk().lifeCycle((Activity) myCtx, ActivityLifeCycle.LIFE_ON_CREATE);
        }
    }

    @Override
    public void sdkOnStart() {
        if (myCtx != null && myCtx instanceof Activity) {

            UCGameSdk.defaultSdk().lifeCycle((Activity) myCtx, ActivityLifeCycle.LIFE_ON_START);
        }
    }


    @Override
    public void sdkOnRestart() {
        if (myCtx != null && myCtx instanceof Activity) {

            UCGameSdk.defaultSdk().lifeCycle((Activity) myCtx, ActivityLifeCycle.LIFE_ON_RESTART);
        }
    }

    @Override
    public void sdkOnResume() {
        if (myCtx != null && myCtx instanceof Activity) {

            UCGameSdk.defaultSdk().lifeCycle((Activity) myCtx, ActivityLifeCycle.LIFE_ON_RESUME);
        }
    }

    @Override
    public void sdkOnPause() {
        if (myCtx != null && myCtx instanceof Activity) {

            UCGameSdk.defaultSdk().lifeCycle((Activity) myCtx, ActivityLifeCycle.LIFE_ON_PAUSE);
        }
    }

    @Override
    public void sdkOnStop() {
        if (myCtx != null && myCtx instanceof Activity) {

            UCGameSdk.defaultSdk().lifeCycle((Activity) myCtx, ActivityLifeCycle.LIFE_ON_STOP);
        }
    }

    @Override
    public void sdkOnNewIntent(Intent intent) {
        if (myCtx != null && myCtx instanceof Activity) {

            // Only the new-intent event is forwarded. The intent argument itself is not passed to
            // the SDK.
            UCGameSdk.defaultSdk().lifeCycle((Activity) myCtx, ActivityLifeCycle.LIFE_ON_NEW_INTENT);
        }
    }
}
