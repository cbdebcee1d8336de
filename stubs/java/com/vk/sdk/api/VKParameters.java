/*
 * Stand-in for the VK Android SDK's VKParameters: the named arguments of an API method.
 */
package com.vk.sdk.api;

import java.util.HashMap;
import java.util.Map;

public class VKParameters extends HashMap<String, Object> {
    public VKParameters() {
    }

    public VKParameters(Map<String, Object> parameters) {
        super(parameters);
    }
}
