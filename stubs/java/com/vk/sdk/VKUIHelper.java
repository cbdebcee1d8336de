/*
 * Stand-in for the VK Android SDK's VKUIHelper: keeps the activity on top, which VKSdk reads its
 * stored token through and VKCaptchaDialog shows on.
 */
package com.vk.sdk;

import android.app.Activity;
import android.content.Intent;

public class VKUIHelper {
    private static Activity sTopActivity;

    public static Activity getTopActivity() {
        return sTopActivity;
    }

    public static void onCreate(Activity activity) {
        sTopActivity = activity;
    }

    public static void onResume(Activity activity) {
        sTopActivity = activity;
    }

    public static void onDestroy(Activity activity) {
        if (sTopActivity == activity) {
            sTopActivity = null;
        }
    }

    /** No activity of this stand-in is started for a result, so there is nothing to take up. */
    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }
}
