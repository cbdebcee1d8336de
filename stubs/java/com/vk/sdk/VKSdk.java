/*
 * Stand-in for the VK Android SDK's VKSdk: the session of the signed-in user. A token that an
 * earlier sign-in stored (see VKAccessToken) wakes the session; VK's sign-in service cannot be
 * reached from here, so authorize always ends in access denied.
 */
package com.vk.sdk;

import android.util.Log;

import com.vk.sdk.api.VKError;

public class VKSdk {
    private static final String TAG = "VKSdk";

    private static VKSdkListener sListener;
    private static String sAppId;
    private static VKAccessToken sAccessToken;

    public static void initialize(VKSdkListener listener, String appId) {
        sListener = listener;
        sAppId = appId;
        sAccessToken = null;
    }

    public static VKAccessToken getAccessToken() {
        return sAccessToken;
    }

    /** Takes up the stored token; false when there is none or it has expired. */
    public static boolean wakeUpSession() {
        VKAccessToken token = VKAccessToken.load(VKUIHelper.getTopActivity());
        if (token == null) {
            return false;
        }
        if (token.isExpired()) {
            sListener.onTokenExpired(token);
            return false;
        }
        sAccessToken = token;
        sListener.onAcceptUserToken(token);
        return true;
    }

    public static void authorize(String[] scope, boolean revokeAccess, boolean forceOAuth) {
        Log.w(TAG, "authorize: no VK sign-in service for app " + sAppId);
        sListener.onAccessDenied(new VKError(VKError.ACCESS_DENIED, "access denied: no sign-in service"));
    }
}
