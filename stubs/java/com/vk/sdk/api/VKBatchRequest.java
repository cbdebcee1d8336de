/*
 * Stand-in for the VK Android SDK's VKBatchRequest: runs its requests one after another and
 * answers once for all of them. A failed request is handed to onError; repeating it (through
 * VKError.request) goes on with the rest of the batch.
 */
package com.vk.sdk.api;

public class VKBatchRequest {
    public static abstract class VKBatchRequestListener {
        public void onComplete(VKResponse[] responses) {
        }

        public void onError(VKError error) {
        }
    }

    private final VKRequest[] _requests;
    private VKResponse[] _responses;
    private VKBatchRequestListener _listener;

    public VKBatchRequest(VKRequest... requests) {
        _requests = requests;
    }

    public void executeWithListener(VKBatchRequestListener listener) {
        _listener = listener;
        _responses = new VKResponse[_requests.length];
        _execute(0);
    }

    private void _execute(final int index) {
        if (index == _requests.length) {
            _listener.onComplete(_responses);
            return;
        }
        _requests[index].executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                _responses[index] = response;
                _execute(index + 1);
            }

            @Override
            public void onError(VKError error) {
                _listener.onError(error);
            }
        });
    }
}
