/*
 * Runnable that chooses an AppRunner from the app_runner resource string, stores it in the
 * AppGlue's _appRunner field and starts it. Its allow callback calls _onCreate to load the native
 * module, and a veto finishes the activity.
 */
package com.raltevik.crt.ext;

import android.app.Activity;
import android.util.Log;

import com.raltevik.crt.ext.obb.ObbAppRunner;

class RunnerInitTask implements Runnable {
    final AppGlue glue;
    final Activity activity;

    RunnerInitTask(AppGlue glue, Activity activity) {
        this.glue = glue;
        this.activity = activity;
    }

    @Override
    public void run() {
        Log.i(AppGlue.TAG, " ServerListManager.init() finished ");
        // This is an exact string match: any other value, including one that differs only in case,
        // falls back to CreatAppRunner.
        String appRunnerName = AppDialog.getResourceString("app_runner");
        if (appRunnerName.equals("HerocraftAppRunner")) {
            glue._appRunner = new HerocraftAppRunner(activity);
        } else if (appRunnerName.equals("ObbAppRunner")) {
            glue._appRunner = new ObbAppRunner(glue);
        } else {
            glue._appRunner = new CreatAppRunner(activity);
        }
        glue._appRunner.start(new AppRunner.Handler() {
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
        });
    }
}
