package com.netease.ntunisdk.base.protocol;

/**
 * Told when the check for the latest protocol has ended.
 */
public interface ProtocolInitListener {
    /**
     * Called once the check ends. No result is passed.
     */
    void onFinish();
}
