/*
 * Stand-in for the VK Android SDK's VKError: why a request or an authorization failed.
 */
package com.vk.sdk.api;

public class VKError {
    /** The API answered with an error; asking again gives the same answer. */
    public static final int API_ERROR = -101;
    /** Authorization gave no token. */
    public static final int ACCESS_DENIED = -102;
    /** The API could not be reached or its answer was not JSON. */
    public static final int HTTP_FAILED = -103;

    public final int errorCode;
    public final String errorMessage;
    /** The request that failed; null for an authorization error. */
    public VKRequest request;

    public VKError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    @Override
    public String toString() {
        return "VKError(" + errorCode + ", " + errorMessage + ")";
    }
}
