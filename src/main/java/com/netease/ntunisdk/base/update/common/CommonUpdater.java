package com.netease.ntunisdk.base.update.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import com.netease.ntunisdk.base.utils.NetUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTP side shared by the apk and dex updaters: the version config and the file downloads.
 */
public class CommonUpdater {
    private static final String TAG = "CommonUpdater";

    /** remembers, per partial file path, the address it was being downloaded from */
    private static final String SP_NAME = "unisdk_update_common";
    /**
     * Both the connect and the read time out after 15 s.
     */
    private static final int TIMEOUT_MS = 15000;

    /**
     * Null until initSp has run, and download needs it set.
     */
    private static SharedPreferences sPreferences;

    /**
     * Synchronized so that two first calls make one instance. Later calls keep the preferences of
     * the first context.
     */
    public static synchronized void initSp(Context ctx) {
        if (null == sPreferences) {
            sPreferences = ctx.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        }
    }

    /**
     * @return the JSON object at url, or null when it cannot be read or is not one
     */
    public static JSONObject getVersion(String url) {
        String body = NetUtil.doGet(url);
        if (null == body) {
            return null;
        }
        try {
            return new JSONObject(body);
        } catch (JSONException e) {
            Log.e(TAG, "bad config at " + url + ": " + e);
            return null;
        }
    }

    /**
     * Downloads url into path. With cont, a partial file left at path by an earlier download of
     * the same url is resumed from its end; otherwise the file is written from the start.
     *
     * @return true when the whole body was received
     */
    public static boolean download(String url, String path, boolean cont) throws IOException {
        File file = new File(path);
        long start = 0;
        // Resumes only when the partial file came from this same url. A file left by another url
        // is written over from the start.
        if (cont && file.isFile() && url.equals(sPreferences.getString(path, null))) {
            start = file.length();
        }
        // Recorded before the request, so an interrupted download can be resumed later. commit
        // writes it synchronously.
        sPreferences.edit().putString(path, url).commit();

        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(TIMEOUT_MS);
        conn.setReadTimeout(TIMEOUT_MS);
        try {
            if (start > 0) {
                // Asks for the rest of the file: 4096 bytes already kept gives "bytes=4096-".
                conn.setRequestProperty("Range", "bytes=" + start + "-");
            }
            int code = conn.getResponseCode();
            boolean append;
            // 206 is accepted only when a range was asked for. A 200 means the server sent the
            // whole file, so it is rewritten from the start.
            if (code == HttpURLConnection.HTTP_PARTIAL && start > 0) {
                append = true;
            } else if (code == HttpURLConnection.HTTP_OK) {
                append = false;
            } else {
                Log.e(TAG, "HTTP " + code + " for " + url);
                // Other codes leave the partial file and its url record in place for a later try.
                return false;
            }
            Log.d(TAG, "download " + url + (append ? " from " + start : ""));
            // -1 when the server gives no length.
            long expected = conn.getContentLengthLong();
            // Appending adds to the bytes already kept; otherwise the file is truncated first.
            OutputStream out = new FileOutputStream(file, append);
            long received;
            try {
                received = copy(conn.getInputStream(), out);
            } finally {
                out.close();
            }
            // expected is this response's length only, so when appending it is the remaining
            // bytes. With no length given, any body that ends counts as complete.
            boolean complete = expected < 0 || received == expected;
            if (complete) {
                // A finished file loses its url record, so a later cont call does not resume it.
                sPreferences.edit().remove(path).commit();
            }
            // A short body keeps the record, so the next cont call resumes from the new end.
            return complete;
        } finally {
            // Runs on every return, the HTTP error path included.
            conn.disconnect();
        }
    }

    private static long copy(InputStream in, OutputStream out) throws IOException {
        long total = 0;
        try {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
                total += n;
            }
        } finally {
            // Closes the input as well, so the caller only closes the output.
            in.close();
        }
        return total;
    }
}
