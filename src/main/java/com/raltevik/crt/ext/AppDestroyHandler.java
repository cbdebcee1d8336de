package com.raltevik.crt.ext;

/**
 * Callback invoked when the app is destroyed.
 */
public interface AppDestroyHandler {
    /**
     * Called once the app is being destroyed; takes no arguments.
     */
    void onDestroy();
};
