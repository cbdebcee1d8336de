/*
 * AppRunner.Handler bound to an AppGlue: allowing the run calls _onCreate to load the native
 * module, and a veto finishes the activity.
 */
package com.raltevik.crt.ext;

import android.util.Log;

class GlueRunnerHandler implements AppRunner.Handler {
    final AppGlue glue;

    GlueRunnerHandler(AppGlue glue) {
        this.glue = glue;
    }

    @Override
    public void onAllow() {
        Log.i(AppGlue.TAG, "run allowed - starting");
        glue._onCreate();
    }

    @Override
    public void onVeto() {
        Log.i(AppGlue.TAG, "run veto - finishing");
        glue.finish();
    }
}
