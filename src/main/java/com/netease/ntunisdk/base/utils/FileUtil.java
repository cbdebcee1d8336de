/*
 * Reads and writes text files and assets, closing each stream in a finally through close. Failures
 * are logged and returned as false or null rather than thrown. readAll is shared with NetUtil and
 * drains any stream into a string in the given charset.
 */
package com.netease.ntunisdk.base.utils;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File and assets helpers of the UniSDK.
 */
public class FileUtil {
    private static final String TAG = "UniSDK-FileUtil";

    public static boolean isAssetsFileExist(Context context, String fileName) {
        try {
            // Opening and at once closing the asset is the existence test; any IOException, not
            // only a missing file, reads as false.
            context.getAssets().open(fileName).close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * @return true when the whole content was written
     */
    public static boolean writeFile(String path, String content, boolean append) {
        OutputStream out = null;
        try {
            // With append false an existing file is truncated; a missing file is created.
            out = new FileOutputStream(path, append);
            // Always writes UTF-8 bytes, whatever charset a later readFile is given.
            out.write(content.getBytes("UTF-8"));
            return true;
        } catch (IOException e) {
            Log.e(TAG, "writeFile " + path + ": " + e);
            return false;
        } finally {
            close(out);
        }
    }

    /**
     * @return the file's text, or null when it cannot be read
     */
    public static String readFile(String path, String charset) {
        InputStream in = null;
        try {
            in = new FileInputStream(path);
            // The charset is applied only after the whole file is read. An unknown charset name
            // throws UnsupportedEncodingException, which is an IOException, so the result is null.
            return readAll(in, charset);
        } catch (IOException e) {
            Log.e(TAG, "readFile " + path + ": " + e);
            return null;
        } finally {
            close(in);
        }
    }

    /**
     * @return the asset's text (UTF-8), or null when it cannot be read
     */
    public static String readAssetsFileAsString(Context context, String fileName) {
        InputStream in = null;
        try {
            in = context.getAssets().open(fileName);
            return readAll(in, "UTF-8");
        } catch (IOException e) {
            Log.e(TAG, "readAssetsFileAsString " + fileName + ": " + e);
            return null;
        } finally {
            close(in);
        }
    }

    /**
     * Leaves the stream open for the caller to close. Bytes are gathered first and decoded once,
     * so a multi-byte character split across two 4096-byte reads still decodes correctly.
     */
    static String readAll(InputStream in, String charset) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            bos.write(buf, 0, n);
        }
        return bos.toString(charset);
    }

    /**
     * A failed close is logged and swallowed, so it cannot replace the method's result.
     */
    private static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                Log.e(TAG, "" + e);
            }
        }
    }
}
