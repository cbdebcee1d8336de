/*
 * Stand-in for the VK Android SDK's VKAccessToken: a sign-in's token as VKSdk keeps it in the
 * shared preferences file "vk_sdk" (keys access_token, user_id, and expires_at in milliseconds
 * since 1970, 0 or absent for a token that does not expire).
 */
package com.vk.sdk;

import android.content.Context;
import android.content.SharedPreferences;

public class VKAccessToken {
    static final String PREFERENCES = "vk_sdk";

    public final String accessToken;
    public final String userId;
    public final long expiresAt;

    VKAccessToken(String accessToken, String userId, long expiresAt) {
        this.accessToken = accessToken;
        this.userId = userId;
        this.expiresAt = expiresAt;
    }

    /** The stored token, or null when no sign-in left one. */
    static VKAccessToken load(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String accessToken = preferences.getString("access_token", null);
        if (accessToken == null) {
            return null;
        }
        return new VKAccessToken(accessToken, preferences.getString("user_id", null), preferences.getLong("expires_at", 0));
    }

    boolean isExpired() {
        return expiresAt != 0 && expiresAt < System.currentTimeMillis();
    }
}
