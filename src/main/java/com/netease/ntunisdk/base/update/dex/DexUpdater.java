package com.netease.ntunisdk.base.update.dex;

import android.util.Log;

import com.netease.ntunisdk.base.update.common.CommonUpdater;
import com.netease.ntunisdk.base.utils.HashUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.json.JSONObject;

/**
 * Dex side of the update check: dex.config names, per file name, the size, hash_type and
 * hash_value of the latest dex; a listed file that differs is downloaded next to it as
 * name_tmp (resumed if partial), checked and renamed over it.
 * CommonUpdater.initSp must have run before, as ApkUpdater.initSp does for the apk side.
 */
class DexUpdater {
    private static final String TAG = "DexUpdater";

    /**
     * The config is fetched from this base plus "dex.config", and each file from the download base
     * plus its name.
     */
    private static final String DEFAULT_GET_VERSION_URL = "https://update.gameupdate.example/g0/";
    private static final String DEFAULT_DOWNLOAD_URL = "https://dl.gameupdate.example/";

    /** 没有更新 */
    static final int RESULT_VALUE_NO_UPDATE = 0;
    /** 已下载新的dex,下次加载时生效 */
    static final int RESULT_VALUE_UPDATED = 1;

    static int checkAndDownload(List<File> fl) {
        // Stays NO_UPDATE unless at least one file is replaced.
        int result = RESULT_VALUE_NO_UPDATE;
        JSONObject jObj = CommonUpdater.getVersion(DEFAULT_GET_VERSION_URL + "dex.config");
        if (null == jObj) {
            // No config, from either a network or a JSON failure, means no file is touched.
            Log.w(TAG, "empty remoteJsonObj");
            return result;
        }
        for (File f : fl) {
            // Files the config does not list are left as they are.
            JSONObject item = jObj.optJSONObject(f.getName());
            if (null == item) {
                continue;
            }
            // Missing fields read as 0 or an empty string. Such an entry never passes the hash
            // check.
            long size = item.optLong("size");
            String hashType = item.optString("hash_type").toUpperCase();
            String hashValue = item.optString("hash_value");
            // The size is compared first, so a size mismatch skips hashing the file.
            if (f.isFile() && f.length() == size
                    && hashValue.equalsIgnoreCase(HashUtil.calculateHash(hashType, f.getPath()))) {
                continue; // 已是最新
            }
            // Downloaded beside the target, so f stays untouched until the new file has passed the
            // checks.
            File tmp = new File(f.getParent(), f.getName() + "_tmp");
            boolean complete;
            try {
                // cont is true, so a partial _tmp left by an earlier run of the same url is
                // resumed.
                complete = CommonUpdater.download(DEFAULT_DOWNLOAD_URL + f.getName(), tmp.getPath(), true);
            } catch (IOException e) {
                Log.e(TAG, "" + e); // 保留临时文件以便续传
                continue;
            }
            if (complete && tmp.length() == size
                    && hashValue.equalsIgnoreCase(HashUtil.calculateHash(hashType, tmp.getPath()))
                    && tmp.renameTo(f)) {
                // Takes effect at the next load, as RESULT_VALUE_UPDATED says.
                result = RESULT_VALUE_UPDATED;
            } else if (complete) {
                Log.e(TAG, "bad download of " + f.getName());
                tmp.delete();
            }
        }
        return result;
    }
}
