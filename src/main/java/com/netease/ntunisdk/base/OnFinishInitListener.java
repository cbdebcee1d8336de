package com.netease.ntunisdk.base;

/**
 * Told once the channel SDK has finished its init, with the channel's result code.
 */
public interface OnFinishInitListener {
    /**
     * code is the channel's own result code, passed on unchanged.
     */
    void finishInit(int code);
}
