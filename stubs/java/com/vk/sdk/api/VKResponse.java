/*
 * Stand-in for the VK Android SDK's VKResponse: the JSON answer of one API method.
 */
package com.vk.sdk.api;

import org.json.JSONObject;

public class VKResponse {
    public final VKRequest request;
    public final JSONObject json;

    VKResponse(VKRequest request, JSONObject json) {
        this.request = request;
        this.json = json;
    }
}
