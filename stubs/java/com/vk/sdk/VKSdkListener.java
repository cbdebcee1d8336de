/*
 * Stand-in for the VK Android SDK's VKSdkListener (the VK SDK of this API is not served): the
 * callbacks VKSdk makes about the user's session.
 */
package com.vk.sdk;

import com.vk.sdk.api.VKError;

public abstract class VKSdkListener {
    /** A request needs a captcha answered before it can go on. */
    public abstract void onCaptchaError(VKError captchaError);

    /** The stored token is past its expiry time. */
    public abstract void onTokenExpired(VKAccessToken expiredToken);

    /** Authorization did not give a token. */
    public abstract void onAccessDenied(VKError authorizationError);

    /** Authorization gave a new token. */
    public abstract void onReceiveNewToken(VKAccessToken newToken);

    /** A stored token was taken up by wakeUpSession. */
    public abstract void onAcceptUserToken(VKAccessToken token);

    /** A token replaced the one in use. */
    public abstract void onRenewAccessToken(VKAccessToken token);
}
