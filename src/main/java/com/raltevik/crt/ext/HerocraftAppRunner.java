package com.raltevik.crt.ext;

import android.app.Activity;

/**
 * The runner RunnerInitTask picks for app_runner "HerocraftAppRunner"; it behaves as CreatAppRunner.
 */
public class HerocraftAppRunner extends CreatAppRunner {
    /**
     * Adds nothing to the constructor but passing the activity on.
     */
    public HerocraftAppRunner(Activity activity) {
        super(activity);
    }
}
