// Stand-in for the UC game SDK (cn.uc.gamesdk.sa.UCGameSdk), which cannot be had here. init
// answers its callback (type 0) with 0 when app_id and app_key are given, else -1, and opens the
// UC pay SDK stand-in, whose listener (type 1) gets the pay init answer (type 100); lifeCycle
// logs the activity's state; exit shows a confirm dialog whose confirm answers 10.
package cn.uc.gamesdk.sa;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import cn.uc.gamesdk.sa.iface.open.ActivityLifeCycle;
import cn.uc.gamesdk.sa.iface.open.UCCallbackListener;
import cn.uc.paysdk.SDKCore;
import cn.uc.paysdk.face.commons.Response;
import cn.uc.paysdk.face.commons.SDKCallbackListener;

public class UCGameSdk {
    private static final String TAG = "UCGameSdk";

    public static final int CALLBACK_INIT = 0;
    public static final int CALLBACK_PAY = 1;
    public static final int INIT_SUCCESS = 0;
    public static final int INIT_PARAMS_ERROR = -1;
    public static final int EXIT_CONFIRM = 10;
    public static final int EXIT_CANCEL = -1;

    private static UCGameSdk sDefault = null;

    private final Map<Integer, Object> mCallbacks = new HashMap<Integer, Object>();

    public static synchronized UCGameSdk defaultSdk() {
        if (sDefault == null) {
            sDefault = new UCGameSdk();
        }
        return sDefault;
    }

    /**
     * type 0: a UCCallbackListener&lt;String&gt; for init; type 1: an SDKCallbackListener for pay.
     */
    public void setCallback(int type, Object listener) {
        mCallbacks.put(type, listener);
    }

    public void init(Activity activity, Bundle params) {
        final String appId = params.getString("app_id");
        final String appKey = params.getString("app_key");
        Log.i(TAG, "init app_id=" + appId);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @SuppressWarnings("unchecked")
            @Override
            public void run() {
                UCCallbackListener<String> initListener = (UCCallbackListener<String>) mCallbacks.get(CALLBACK_INIT);
                if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey)) {
                    if (initListener != null) {
                        initListener.callback(INIT_PARAMS_ERROR, "app_id and app_key are needed");
                    }
                    return;
                }
                SDKCore.open();
                if (initListener != null) {
                    initListener.callback(INIT_SUCCESS, "init success");
                }
                SDKCallbackListener payListener = (SDKCallbackListener) mCallbacks.get(CALLBACK_PAY);
                if (payListener != null) {
                    payListener.onSuccessful(Response.LISTENER_TYPE_INIT, new Response(Response.LISTENER_TYPE_INIT, "{}"));
                }
            }
        });
    }

    public void lifeCycle(Activity activity, ActivityLifeCycle cycle) {
        Log.i(TAG, "lifeCycle " + cycle);
    }

    public void exit(Activity activity, final UCCallbackListener<String> listener) {
        new AlertDialog.Builder(activity)
                .setMessage("Exit the game?")
                .setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.callback(EXIT_CONFIRM, "exit");
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.callback(EXIT_CANCEL, "cancel");
                    }
                })
                .show();
    }
}
