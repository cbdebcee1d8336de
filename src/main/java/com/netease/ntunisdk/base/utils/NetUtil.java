/*
 * Performs a plain GET with 15-second connect and read timeouts and returns the body text only for
 * a 200 answer. Any other status or IO failure is logged and becomes null, and a created
 * connection is disconnected on every path.
 */
package com.netease.ntunisdk.base.utils;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP helpers of the UniSDK.
 */
public class NetUtil {
    private static final String TAG = "UniSDK-NetUtil";
    private static final int TIMEOUT_MS = 15000;

    /**
     * @return the response body (UTF-8) of a GET answered with 200, or null on any failure
     */
    public static String doGet(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            int code = conn.getResponseCode();
            // Any other code, including another 2xx such as 204, gives null.
            if (code != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "doGet " + url + ": HTTP " + code);
                return null;
            }
            InputStream in = conn.getInputStream();
            try {
                // Decoded as UTF-8 regardless of the response's declared charset.
                return FileUtil.readAll(in, "UTF-8");
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "doGet " + url + ": " + e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
