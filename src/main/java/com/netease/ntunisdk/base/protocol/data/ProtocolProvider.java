package com.netease.ntunisdk.base.protocol.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.base.utils.FileUtil;
import com.netease.ntunisdk.base.utils.NetUtil;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the current protocol id and version, each uid's accepted "id-version" pair and the
 * downloaded protocol text. The prefs live in one private SharedPreferences file and the text in
 * app files.
 */
public class ProtocolProvider {

    private static final String TAG = "UniSDK-protocol-provider";

    private static final String PROTOCOL_HOST_DEFAULT = "http://protocol-update.example/html/latest_default.json";

    private static final String PREFERENCES_NAME = "UniSDK_protocol";
    private static final String PREFERENCES_KEY_PROTOCOL_ID = "protocol_id";
    private static final String PREFERENCES_KEY_VERSION = "version";

    // start with this is the file save the protocol text which update from server
    private static final String PROTOCOL_FILE_PREFIX = "unisdk_protocol_";
    // the default protocol text file name
    public static final String PROTOCOL_DEFAULT_FILE_NAME = "unisdk_protocol_default_txt";

    /**
     * request the latest protocol from the server and save it when it differs from the local one
     *
     * @param context the app context
     */
    public static void checkLatestProtocol(Context context) {
        final String requestUrl = getRequestUrl(context);

        UniSdkUtils.i(TAG, "latest protocol requestUrl = " + requestUrl);

        String result = NetUtil.doGet(requestUrl);

        UniSdkUtils.i(TAG, "latest protocol result = " + result);

        // A failed or empty response leaves the stored id, version and text as they were.
        if (TextUtils.isEmpty(result)) {
            return;
        }

        JSONObject data;
        try {
            data = new JSONObject(result);
        } catch (JSONException je) {
            UniSdkUtils.e(TAG, "jsonException >> " + je.getMessage());
            return;
        }

        JSONObject versionInfo = data.optJSONObject("VersionId");
        if (versionInfo == null) {
            return;
        }

        // The protocol id comes from the nested VersionId object and the version from the
        // top-level Id. optInt yields 0 when either is missing.
        int serverProtocolId = versionInfo.optInt("Id");
        UniSdkUtils.i(TAG, "server protocolId = " + serverProtocolId);
        int serverVersion = data.optInt("Id");
        UniSdkUtils.i(TAG, "server version = " + serverVersion);

        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        int localProtocolId = preferences.getInt(PREFERENCES_KEY_PROTOCOL_ID, 0);
        UniSdkUtils.i(TAG, "localProtocolId = " + localProtocolId);
        int localVersion = preferences.getInt(PREFERENCES_KEY_VERSION, 0);
        UniSdkUtils.i(TAG, "localVersion = " + localVersion);

        boolean needUpdateProtocol = false;
        // A different protocol id forces an update even if the server version is lower. The same
        // id updates only on a strictly higher version. With local 3/5, server 4/1 updates, 3/6
        // updates, and 3/5 or 3/4 does not.
        if (serverProtocolId != localProtocolId) {
            needUpdateProtocol = true;
        } else if (serverVersion > localVersion) {
            needUpdateProtocol = true;
        }

        if (needUpdateProtocol) {
            String pFileUrl = data.optString("FullTextUrl");
            UniSdkUtils.i(TAG, "fullTextUrl = " + pFileUrl);

            if (TextUtils.isEmpty(pFileUrl)) {
                return;
            }

            String pContent = NetUtil.doGet(pFileUrl);
            if (TextUtils.isEmpty(pContent)) {
                return;
            }

            // Each id/version pair gets its own file name. getProtocolText rebuilds the same path
            // from the stored pair, so both must use this method.
            String savePath = getProtocolTextSavePath(context, serverProtocolId, serverVersion);
            UniSdkUtils.i(TAG, "latest protocol path = " + savePath);

            //save the content to the file
            if (FileUtil.writeFile(savePath, pContent, false)) {
                UniSdkUtils.i(TAG, "save protocol info");

                //save the latest protocol id and version
                SharedPreferences.Editor edit = preferences.edit();
                // The pair is stored only after writeFile reports success. If the download or
                // write fails, the old pair stays and the old text keeps being shown.
                edit.putInt(PREFERENCES_KEY_PROTOCOL_ID, serverProtocolId);
                edit.putInt(PREFERENCES_KEY_VERSION, serverVersion);
                edit.commit();
            }
        }
    }

    /**
     * get the protocol get url
     * @param context the app context
     */
    private static String getRequestUrl(Context context) {
        // The COMPACT_URL property overrides the default request URL whenever it is non-empty.
        String compactUrl = SdkMgr.getInst().getPropStr("COMPACT_URL");
        String reqUrl = PROTOCOL_HOST_DEFAULT;
        if (!TextUtils.isEmpty(compactUrl)) {
            reqUrl = compactUrl;
        }
        return reqUrl;
    }

    /**
     * check need to show the user the protocol,
     * checked by the uid compare with the confirm uid save in the SharedPreferences
     * @param context the app context
     * @param uid the login uid
     * @return true not confirm the latest protocol, false otherwise
     */
    public static boolean checkNeedShowProtocolByUid(Context context, String uid) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        boolean show = true;
        // The uid itself is the preference key. Its value is the "id-version" pair the user last
        // accepted.
        String uInfo = sp.getString(uid, null);
        if (uInfo != null) {
            UniSdkUtils.i(TAG, "checkProtocolByUid >> uInfo = " + uInfo);
            int pId = sp.getInt(PREFERENCES_KEY_PROTOCOL_ID, 0);
            int ver = sp.getInt(PREFERENCES_KEY_VERSION, 0);
            // The dialog shows again whenever the stored pair changes after acceptance. With "4-1"
            // accepted and current id 4 version 2, this returns true.
            if (uInfo.equals(pId + "-" + ver)) {
                show = false;
            }
        }
        return show;
    }

    /**
     * update the confirm uid info in SharedPreferences
     * @param context the app context
     * @param uid the login uid
     */
    public static void saveConfirmByUid(Context context, String uid) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        int pId = sp.getInt(PREFERENCES_KEY_PROTOCOL_ID, 0);
        int ver = sp.getInt(PREFERENCES_KEY_VERSION, 0);
        // This must match the format compared in checkNeedShowProtocolByUid. Before any update is
        // stored it records "0-0".
        String uInfo = pId + "-" + ver;
        UniSdkUtils.i(TAG, "saveConfirmByUid >> uInfo = " + uInfo);
        sp.edit().putString(uid, uInfo).commit();
    }

    /**
     * get the latest protocol text content
     *
     * @param context the app context
     * @return the latest protocol text content
     */
    public static String getProtocolText(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        int pId = sp.getInt(PREFERENCES_KEY_PROTOCOL_ID, 0);
        int ver = sp.getInt(PREFERENCES_KEY_VERSION, 0);
        String textFilePath = getProtocolTextSavePath(context, pId, ver);
        UniSdkUtils.i(TAG, "textFilePath = " + textFilePath);

        File textFile = new File(textFilePath);
        String content;
        // With no file for the current pair (for example before any successful update), the
        // bundled asset text is used.
        if (textFile.exists()) {
            content = FileUtil.readFile(textFilePath, "UTF-8");
        } else {
            UniSdkUtils.i(TAG, "read default");
            content = FileUtil.readAssetsFileAsString(context, PROTOCOL_DEFAULT_FILE_NAME);
        }
        return content;
    }

    private static String getProtocolTextSavePath(Context context, int protocolId, int version) {
        return context.getFilesDir().getAbsolutePath() + PROTOCOL_FILE_PREFIX
                + protocolId + "_" + version;
    }
}
