// Stand-in for the UC pay SDK (cn.uc.paysdk.SDKCore), which cannot be had here. The UC game SDK
// stand-in opens it at init; exitSDK closes it. pay answers on the main thread: unpaid (an error
// answer) unless a test's own call to answerNextPay gave the next pay a result to answer with.
package cn.uc.paysdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import cn.uc.paysdk.face.commons.Response;
import cn.uc.paysdk.face.commons.SDKCallbackListener;
import cn.uc.paysdk.face.commons.SDKError;

import org.json.JSONException;
import org.json.JSONObject;

public class SDKCore {
    private static final String TAG = "SDKCore";

    private static boolean sOpen = false;
    private static String sNextOrderStatus = null;

    /** Opened by the UC game SDK's init. */
    public static void open() {
        sOpen = true;
    }

    /**
     * For tests only: the next pay answers a pay result (type 101) with this ORDER_STATUS ("00" is
     * paid) instead of unpaid.
     */
    public static void answerNextPay(String orderStatus) {
        sNextOrderStatus = orderStatus;
    }

    public static void pay(Activity activity, Intent intent, final SDKCallbackListener listener) {
        final String amount = intent.getStringExtra("order_amount");
        final String cpOrderId = intent.getStringExtra("cp_order_id");
        Log.i(TAG, "pay " + intent.getStringExtra("product_name") + " amount=" + amount);
        final String status = sNextOrderStatus;
        sNextOrderStatus = null;
        final boolean open = sOpen;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!open) {
                    listener.onErrorResponse(new SDKError("pay sdk not initialised"));
                } else if (TextUtils.isEmpty(amount)) {
                    listener.onErrorResponse(new SDKError("order_amount missing"));
                } else if (status == null) {
                    listener.onErrorResponse(new SDKError("not paid"));
                } else {
                    try {
                        JSONObject data = new JSONObject();
                        data.put("ORDER_STATUS", status);
                        data.put("ORDER_AMOUNT", amount);
                        data.put("CP_ORDER_ID", cpOrderId == null ? "" : cpOrderId);
                        listener.onSuccessful(Response.LISTENER_TYPE_PAY,
                                new Response(Response.LISTENER_TYPE_PAY, data.toString()));
                    } catch (JSONException e) {
                        listener.onErrorResponse(new SDKError(e.getMessage()));
                    }
                }
            }
        });
    }

    public static void exitSDK(Activity activity) {
        Log.i(TAG, "exitSDK");
        sOpen = false;
    }
}
