/*
 * Decides whether a newer APK is available and downloads it, keeping its settings in a private
 * SharedPreferences file. initSp must run before any other method, because every getter and setter
 * uses the preferences and editor it creates. checkAndDownload reads the saved package name and
 * version, fetches the remote JSON config through getVersion, and picks the last entry whose
 * target version is above the installed one. It then reuses a matching file already on disk or
 * downloads and verifies a new one, records the entry with mark, and returns 0,
 * RESULT_VALUE_USER_INSTALL or RESULT_VALUE_FORCE_INSTALL.
 */
package com.netease.ntunisdk.base.update.apk;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.netease.ntunisdk.base.update.common.CommonUpdater;
import com.netease.ntunisdk.base.utils.HashUtil;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ApkUpdater {
    /**
     * One editor is shared by every setter, so puts made with commit=false stay pending until a
     * later call commits, and the getters do not see them before then.
     */
    private static SharedPreferences sPreferences;
    private static SharedPreferences.Editor sEditor;

    private static final String SP_NAME = "unisdk_apk_info";

    private static final String TAG = "ApkUpdater";

    private static final String DEFAULT_GET_VERSION_URL = "https://update.gameupdate.example/g0/";
    /** 默认下载路径 */
    private static final String DEFAULT_DOWNLOAD_URL = "https://dl.gameupdate.example/";

    /** 更新检测地址 */
    private static final String CHECK_URL = "check_url";
    /** 应用包名 */
    private static final String PKG_NAME = "package_name";
    /** 应用当前版本号 */
    private static final String APP_VER = "app_ver";
    /** 更新文件大小 */
    private static final String SIZE = "size";
    /** 更新文件校验方式 */
    private static final String HASH_TYPE = "hash_type";
    /** 更新文件校验值 */
    private static final String HASH_VALUE = "hash_value";
    /** 是否强制更新 */
    private static final String MUST = "must";
    /** 是否增量更新 */
    private static final String DIFF = "diff";
    /** 更新文件名(不含路径) */
    private static final String APK_NAME = "apk_name";
    /** 是否断点续传 */
    private static final String CONT = "cont";

    /**
     * Only the first call binds the preferences and initializes CommonUpdater; later calls, even
     * with another Context, do nothing.
     */
    static synchronized void initSp(Context ctx) {
        if (null == sPreferences) {
            sPreferences = ctx.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
            sEditor = sPreferences.edit();
            CommonUpdater.initSp(ctx);
        }
    }

    static void setSpInt(String key, int value, boolean commit) {
        sEditor.putInt(key, value);
        if (commit) {
            sEditor.commit();
        }
    }

    static void setSpLong(String key, long value, boolean commit) {
        sEditor.putLong(key, value);
        if (commit) {
            sEditor.commit();
        }
    }

    static void setSpString(String key, String value, boolean commit) {
        sEditor.putString(key, value);
        if (commit) {
            sEditor.commit();
        }
    }

    static int getSpInt(String key, int defValue) {
        return sPreferences.getInt(key, defValue);
    }

    static long getSpLong(String key, long defValue) {
        return sPreferences.getLong(key, defValue);
    }

    static String getSpString(String key, String defValue) {
        return sPreferences.getString(key, defValue);
    }

    /**
     * Joins the saved download_url, or the default base when none is saved, with the APK name,
     * adding a slash only if one is missing. For example, base "files" or "files/" with name
     * "app.apk" both give "files/app.apk".
     */
    static boolean download(String apkName, String filePath, boolean cont) throws IOException {
        StringBuilder sb = new StringBuilder();
        String downloadUrl = sPreferences.getString("download_url", null);
        if (null == downloadUrl) {
            downloadUrl = DEFAULT_DOWNLOAD_URL;
        }
        sb.append(downloadUrl);
        if (!downloadUrl.endsWith("/")) {
            sb.append("/");
        }
        sb.append(apkName);
        return CommonUpdater.download(sb.toString(), filePath, cont);
    }

    /**
     * Builds the config address the same way, appending "apk.config" to the saved check_url or the
     * default. The result may be null, which checkAndDownload treats as no update.
     */
    static JSONObject getVersion() throws IOException {
        StringBuilder sb = new StringBuilder();
        String url = sPreferences.getString(CHECK_URL, null);
        if (null == url) {
            url = DEFAULT_GET_VERSION_URL;
        }
        sb.append(url);
        if (!url.endsWith("/")) {
            sb.append("/");
        }
        sb.append("apk.config");
        return CommonUpdater.getVersion(sb.toString());
    }

    /**
     * Returns 0 when nothing is to be installed, including on any JSON or I/O error; otherwise it
     * returns 1 or 2, depending on the chosen entry's must field.
     */
    static int checkAndDownload(String storeParentPath) {

        int userInstallRet = 0;
        long apkSize = 0;
        int must = 0;
        int diff = 0;
        String apkName = "";
        String hashValue = "";
        String hashType = "";
        File hasExistSameVerFilePath = null;

        String pkgName = getSpString(PKG_NAME, "");
        int appVer = getSpInt(APP_VER, -1);

        // Resume is on only when the stored value is exactly 1.
        boolean cont = (1 == getSpInt(CONT, 0)) ? true : false;

        // -1 is the getter default, so this catches a version that was never saved.
        if (-1 == appVer) { // 版本信息未找到
            Log.e(TAG, "versionCode not found.");
            return userInstallRet;
        }

        String appVerStr = String.valueOf(appVer);
        JSONObject jObj = null;
        try {
            jObj = getVersion();
        } catch (IOException e) {
            Log.w(TAG, "" + e);
            return userInstallRet;
        }

        boolean needDownload = false;
        boolean hasDownloaded = false;

        if (null == jObj) { // 用于存储apk的配置未找到
            Log.w(TAG, "empty remoteJsonObj");
            return userInstallRet;
        } else {
            try {
                // getJSONArray throws when the package key is missing; that lands in the catch
                // below and returns 0.
                JSONArray jArr = jObj.getJSONArray(pkgName);
                boolean isJArrEmpty = jArr == null || jArr.length() == 0;
                // 遍历全部条目,以最后一个匹配项为准
                for (int i = 0; !isJArrEmpty && i < jArr.length(); ++i) {
                    JSONObject itemObj = jArr.getJSONObject(i);
                    boolean hasAny = itemObj.has("any");
                    boolean hasVer = itemObj.has(appVerStr);

                    if (hasAny) { // 如果该条目更新lastest,则只要本地版本低于更新信息里的版本,就需要下载
                        // For example, with installed version 100, {"any":105} matches and
                        // {"any":100} does not.
                        hasAny = itemObj.getInt("any") > appVer;
                    }
                    if (hasVer) { // 需要更高的版本
                        // A key equal to the installed version string matches when its value is
                        // higher, e.g. {"100":105} for version 100.
                        hasVer = itemObj.getInt(appVerStr) > appVer;
                    }

                    if (hasAny || hasVer) {
                        apkSize = itemObj.getLong(SIZE);
                        must = itemObj.getInt(MUST);
                        diff = itemObj.getInt(DIFF);
                        apkName = itemObj.getString(APK_NAME);
                        // A name that is absolute or contains a .. segment ends the whole check
                        // with 0, which keeps files under storeParentPath.
                        if (!isRelativeName(apkName)) {
                            Log.e(TAG, "invalid apk name: " + apkName);
                            return userInstallRet;
                        }
                        hashValue = itemObj.getString(HASH_VALUE);
                        hashType = itemObj.getString(HASH_TYPE);
                        hasExistSameVerFilePath = new File(storeParentPath, apkName);

                        // The && chain stops early, so the hash is computed only for an existing
                        // file whose length equals the positive expected size. The hash type is
                        // upper-cased, and the hash comparison ignores case.
                        boolean hasExistSameApk = hasExistSameVerFilePath.exists()
                                && hasExistSameVerFilePath.isFile()
                                && apkSize == hasExistSameVerFilePath.length() && apkSize > 0
                                && hashValue.equalsIgnoreCase(HashUtil.calculateHash(hashType.toUpperCase(),
                                hasExistSameVerFilePath.getPath()));

                        // 之前已经下载过目标apk
                        hasDownloaded = hasExistSameApk;

                        if (!hasDownloaded) { // 如果之前没有下载过目标apk
                            // Only full packages (diff 0) with a non-empty name are downloaded; an
                            // entry whose file is already present leaves needDownload as it was.
                            needDownload = !TextUtils.isEmpty(apkName);

                            if (!needDownload || 0 != diff) { // 仅支持全量更新
                                needDownload = false;
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, "" + e);
                return userInstallRet;
            }
        }

        // A verified file already on disk skips the download; its entry is recorded again so the
        // install dialog reads the right apk_name.
        if (hasDownloaded) {
            mark(apkSize, must, apkName, hashValue, hashType);
            userInstallRet = (0 == must) ? RESULT_VALUE_USER_INSTALL
                    : RESULT_VALUE_FORCE_INSTALL;
        } else if (needDownload) { // 之前没有下载过目标apk,需要下载

            // Downloads into the name plus "_tmp" in the same directory, e.g. "game.apk_tmp", so
            // the final name appears only after verification.
            String targetPathName = hasExistSameVerFilePath.getName();
            // temp apk File
            File hasExistSameVerTmpFilePath = new File(
                    hasExistSameVerFilePath.getParent(), targetPathName + "_tmp");

            boolean flag = false;

            try {
                flag = download(apkName, hasExistSameVerTmpFilePath.getPath(), cont);
            } catch (IOException e) {
                Log.e(TAG, "" + e);
                return userInstallRet;
            }

            String tempHash = HashUtil.calculateHash(hashType.toUpperCase(),
                    hasExistSameVerTmpFilePath.getPath());

            // The download counts as verified only when it reported success and the temp file is
            // non-empty, exactly apkSize bytes long and hash-matching.
            boolean hasDownloadedTmp = flag && 0 < hasExistSameVerTmpFilePath.length()
                    && hasExistSameVerTmpFilePath.length() == apkSize
                    && hashValue.equalsIgnoreCase(tempHash);

            if (hasDownloadedTmp) { // 下载成功
                mark(apkSize, must, apkName, hashValue, hashType);

                flag = hasExistSameVerTmpFilePath
                        .renameTo(hasExistSameVerFilePath);
            } else { // 下载失败,续传时保留临时文件
                flag = false;
                if (!cont) {
                    hasExistSameVerTmpFilePath.delete();
                }
            }
            // The result is 1 or 2 only if verification and the rename both succeeded.
            userInstallRet = flag ? ((0 == must) ? RESULT_VALUE_USER_INSTALL
                    : RESULT_VALUE_FORCE_INSTALL) : 0;

        }

        return userInstallRet;
    }

    /**
     * Splits on both / and \, so "sub/app.apk" passes while "/data/app.apk" and "a\..\app.apk"
     * fail.
     */
    private static boolean isRelativeName(String name) {
        if (new File(name).isAbsolute()) {
            return false;
        }
        for (String part : name.split("[/\\\\]")) {
            if ("..".equals(part)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Saves the chosen entry's five fields with a single commit on the last put; installAppDialog
     * later reads apk_name from here.
     */
    private static void mark(long apkSize, int must, String apkName, String hashValue,
                             String hashType) {
        ApkUpdater.setSpLong(SIZE, apkSize, false);
        ApkUpdater.setSpInt(MUST, must, false);
        ApkUpdater.setSpString(APK_NAME, apkName, false);
        ApkUpdater.setSpString(HASH_VALUE, hashValue, false);
        ApkUpdater.setSpString(HASH_TYPE, hashType, true);
    }

    /** 必须安装最新版本 */
    static final int RESULT_VALUE_FORCE_INSTALL = 2;
    /** 发起安装请求 */
    static final int RESULT_VALUE_USER_INSTALL = 1;
}
