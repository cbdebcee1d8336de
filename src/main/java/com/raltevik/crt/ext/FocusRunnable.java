/*
 * Runnable that passes the AppGlue's _isFocused flag, read when it runs, to native
 * onWindowFocusChanged1, with a log line before and after.
 */
package com.raltevik.crt.ext;

import android.util.Log;

class FocusRunnable implements Runnable {
    final AppGlue glue;
    FocusRunnable(AppGlue glue) {
        this.glue = glue;
    }
    @Override
    public void run() {
        Log.i(AppGlue.TAG, "_onFocuse 5");
        AppGlue.onWindowFocusChanged1(glue._isFocused);
        Log.i(AppGlue.TAG, "_onFocuse 6");
    }
}
