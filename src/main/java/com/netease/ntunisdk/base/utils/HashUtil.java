package com.netease.ntunisdk.base.utils;

import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * File digests for the update checks.
 */
public class HashUtil {
    private static final String TAG = "UniSDK-HashUtil";

    /**
     * @param type a MessageDigest algorithm name, e.g. MD5 or SHA1
     * @return the lower-case hex digest of the file, or null when the file or the type is unusable
     */
    public static String calculateHash(String type, String path) {
        InputStream in = null;
        try {
            // An unknown type fails here, before the file is opened.
            MessageDigest md = MessageDigest.getInstance(type);
            in = new FileInputStream(path);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                md.update(buf, 0, n);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest()) {
                // The & 0xff keeps a negative byte to two digits: -1 prints as "ff", not
                // "ffffffff".
                sb.append(String.format("%02x", b & 0xff));
            }
            // Two hex digits per byte: 32 characters for MD5, 40 for SHA1.
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "unknown hash type " + type);
            return null;
        } catch (IOException e) {
            Log.e(TAG, "calculateHash " + path + ": " + e);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.e(TAG, "" + e);
                }
            }
        }
    }
}
