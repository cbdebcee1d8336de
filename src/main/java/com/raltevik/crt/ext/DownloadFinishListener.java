package com.raltevik.crt.ext;

import android.util.Log;

import com.netease.unisdk.ServerListManager;

class DownloadFinishListener implements ServerListManager.OnDownloadFinish {

    /**
     * Listener for the server list download; it holds the activity it signals.
     */
    DownloadFinishListener(AppGlue glue) {
        this.glue = glue;
    }

    @Override
    public void onFinish() {
        Log.i(AppGlue.TAG, " ServerListManager.init() finished ");
        // platform detection is started on the next onResume, once: a later download's finish
        // leaves it alone
        if (glue.m_nInitPlatFlag == 0) glue.m_nInitPlatFlag = 1;
    }

    final AppGlue glue;
}
