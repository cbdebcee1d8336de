/*
 * Stand-in for the VK Android SDK's VKRequest: calls one VK API method over HTTP on a thread of
 * its own. The method is posted form-encoded, with the session's access_token, to
 * <vk.api.url><method>, where the system property vk.api.url defaults to
 * http://localhost:8080/method/. An answer with an "error" object is VKError.API_ERROR.
 */
package com.vk.sdk.api;

import android.util.Log;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each executeWithListener call runs _execute on a new thread, so onComplete and onError are
 * called on that thread rather than the caller's. A failure stores this request in the VKError,
 * which lets an error handler call repeat() to send the same request to the same listener.
 */
public class VKRequest {
    private static final String TAG = "VKRequest";

    public static abstract class VKRequestListener {
        public void onComplete(VKResponse response) {
        }

        public void onError(VKError error) {
        }
    }

    public final String methodName;
    private final VKParameters _parameters;
    private VKRequestListener _listener;

    public VKRequest(String methodName, VKParameters parameters) {
        this.methodName = methodName;
        _parameters = parameters;
    }

    public void executeWithListener(VKRequestListener listener) {
        _listener = listener;
        new Thread(new Runnable() {
            @Override
            public void run() {
                _execute();
            }
        }, "VKRequest " + methodName).start();
    }

    /** Sends the request again to the same listener. */
    public void repeat() {
        executeWithListener(_listener);
    }

    private void _execute() {
        JSONObject json;
        try {
            json = new JSONObject(_call());
        } catch (IOException | JSONException e) {
            Log.w(TAG, methodName + ": " + e);
            _fail(new VKError(VKError.HTTP_FAILED, e.toString()));
            return;
        }
        JSONObject error = json.optJSONObject("error");
        if (error != null) {
            _fail(new VKError(VKError.API_ERROR, error.optString("error_msg")));
        } else {
            _listener.onComplete(new VKResponse(this, json));
        }
    }

    private void _fail(VKError error) {
        error.request = this;
        _listener.onError(error);
    }

    private String _call() throws IOException {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, Object> parameter : _parameters.entrySet()) {
            _append(body, parameter.getKey(), String.valueOf(parameter.getValue()));
        }
        VKAccessToken token = VKSdk.getAccessToken();
        if (token != null) {
            _append(body, "access_token", token.accessToken);
        }

        URL url = new URL(System.getProperty("vk.api.url", "http://localhost:8080/method/") + methodName);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();

            InputStream in = connection.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                answer.write(buffer, 0, n);
            }
            in.close();
            return answer.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    private static void _append(StringBuilder body, String key, String value) throws IOException {
        if (body.length() > 0) {
            body.append('&');
        }
        body.append(URLEncoder.encode(key, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
    }
}
