/*
 * Stands in for a device's launcher: the start command's main. It runs DeviceLaunch (AppGlue
 * installed from the project's manifest and resources, in Robolectric) through JUnit; AppGlue's
 * onDestroy ends the process with code 0, so returning here means the launch failed.
 */
package com.raltevik.crt.ext.host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public class DeviceLauncher {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(DeviceLaunch.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.err.println("DeviceLauncher: the launch ended without AppGlue's exit");
        System.exit(1);
    }
}
