/*
 * Drives the user-agreement flow for one Activity. init warns when the default agreement asset is
 * absent and, if the network is up, checks for the latest agreement on a background thread.
 * showProtocol decides per uid whether to display, loads the text off the UI thread, then builds
 * and shows the dialog on the UI thread. Both methods use the Activity passed to the constructor.
 */
package com.netease.ntunisdk.base.protocol;

import android.app.Activity;
import android.widget.Toast;

import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.base.protocol.data.ProtocolProvider;
import com.netease.ntunisdk.base.protocol.view.ProtocolDialog;
import com.netease.ntunisdk.base.utils.FileUtil;

public class ProtocolManager {

    private final static String TAG = "UniSDK-protocol-manager";

    private Activity mActivity;

    public ProtocolManager(Activity activity) {
        this.mActivity = activity;
    }
    
    /**
     * 初始化，会从网络拉取最新的协议信息文本到本地缓存存起来
     * */
    public void init() {
        if(!FileUtil.isAssetsFileExist(mActivity, "unisdk_protocol_default_txt")) {
            Toast.makeText(mActivity, "没有拷贝默认协议文本(unisdk_protocol_default_txt)到assets",
                    Toast.LENGTH_LONG).show();
        }
        // Without a network the background check is skipped, and nothing here retries it.
        if(UniSdkUtils.isNetworkAvailable(mActivity)){
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ProtocolProvider.checkLatestProtocol(mActivity);
                }
            }).start();
        }
    }
    
    /**
     * uid对应用户，单个协议文本展示
     * */
    public void showProtocol(final String uid, final boolean force) {
        UniSdkUtils.i(TAG, "showProtocol >> uid = " + uid);

        // When force is true the per-uid check is skipped, so the dialog always opens; force is
        // also passed on to the dialog.
        boolean needShowProtocolByUid = force; // 强制展示时不再检查
        if (!needShowProtocolByUid) {
            needShowProtocolByUid = ProtocolProvider.checkNeedShowProtocolByUid(mActivity, uid);
        }
        if (!needShowProtocolByUid) {
            UniSdkUtils.i(TAG, "no need showCompactView ");
        } else { // 展示
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The text is read on the worker thread, and the dialog is built only back on
                    // the UI thread because views must be touched there.
                    final String currText = ProtocolProvider.getProtocolText(mActivity);
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ProtocolDialog dialog = new ProtocolDialog(mActivity, uid);
                            dialog.show(currText, force);
                        }
                    });
                }
            }).start();
        }
    }
    
}
