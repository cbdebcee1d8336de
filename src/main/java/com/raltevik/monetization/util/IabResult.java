package com.raltevik.monetization.util;

/**
 * Outcome of a billing operation: the service's response code (0 is success; the helper's own
 * failures are negative) and a message saying what happened.
 */
public class IabResult {
    /**
     * Only RESPONSE_OK counts as success; every other code, including the helper's own negative
     * ones, is a failure.
     */
    private final int mResponse;
    private final String mMessage;

    IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public boolean isSuccess() {
        return mResponse == IabHelper.RESPONSE_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + mMessage + " (response: " + mResponse + ")";
    }
}
